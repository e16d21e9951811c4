/*
 * Tests packed R-trees built directly from entry files. build writes 3000 random boxes, each side
 * starting in [0, 1000) and up to 20 wide, then packs them. assertSearch checks search against a
 * scan of those boxes that applies the same tolerance and resolution rules as MBR. Other tests
 * reopen a tree from its file, count entries and nodes per level, shrink the node cache, and
 * expect null for bad dimension counts or page sizes.
 */
package oracle.spatial.shape.rtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oracle.spatial.shape.MBR;
import oracle.spatial.shape.bms.RecordOutputStream;

public class RtreeTest
{
	private static final int NUM_BOXES = 3000;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private double[][][] boxes;

	/** Writes NUM_BOXES random boxes (IDs 1..n) to an entry file and packs an R-tree from it. */
	private Rtree build(int dims) throws IOException
	{
		String base = folder.getRoot() + "/idx";
		// The entry file sits beside the index base; the build is expected to delete it.
		String entryFile = base + "entries";
		Random random = new Random(dims);
		boxes = new double[NUM_BOXES + 1][dims][];

		// The sort dimension is 0 here; output streams do not use it.
		RecordOutputStream out = RtreeMetaData.createShapeMetaData(0, dims).createRecordOutputStream(entryFile);
		out.writeHeader();
		for(int id = 1; id <= NUM_BOXES; id++)
		{
			for(int d = 0; d < dims; d++)
			{
				double min = random.nextDouble() * 1000;
				boxes[id][d] = new double[] {min, min + random.nextDouble() * 20};
			}
			out.write(RtreeEntry.createShapeRtreeEntry(id, new MBR(boxes[id])));
		}
		out.close();

		Rtree rt = Rtree.createPackedRtree(base, entryFile, NUM_BOXES, dims, 512);
		assertFalse(new File(entryFile).exists());

		return rt;
	}

	/** Checks search against a scan of the boxes; returns the number found. */
	private int assertSearch(Rtree rt, double[][] roi, double[] resolution, double tol) throws IOException
	{
		// In the scan, a tolerance of -1 is checked as 1E-24, the value search is expected to
		// apply.
		double t = tol == -1 ? 1E-24 : tol;
		TreeSet<Integer> expected = new TreeSet<Integer>();

		for(int id = 1; id <= NUM_BOXES; id++)
		{
			boolean meets = true;
			// A box is left out only when it meets the window and is narrower than the resolution
			// in every window dimension; with a null resolution, nothing is left out.
			boolean small = resolution != null;
			for(int d = 0; d < roi.length; d++)
			{
				double[] b = boxes[id][d];
				meets &= b[0] <= roi[d][1] + t && b[1] >= roi[d][0] - t;
				// A box whose extent equals the resolution is kept, as in MBR.withinResolution.
				small = small && b[1] - b[0] < resolution[d];
			}
			if(meets && !small)
				expected.add(id);
		}

		ArrayList<Integer> found = new ArrayList<Integer>();
		assertTrue(rt.search(roi, resolution, tol, found));
		// Comparing sizes catches duplicate IDs that the set comparison would hide.
		assertEquals(expected.size(), found.size());
		assertEquals(expected, new TreeSet<Integer>(found));

		return found.size();
	}

	private void assertSearches(Rtree rt, int dims) throws IOException
	{
		double[][] roi = new double[dims][];
		for(int d = 0; d < dims; d++)
			roi[d] = new double[] {200, 600};

		// The window is [200, 600] in each dimension.
		int all = assertSearch(rt, roi, null, -1);
		assertTrue(all > 0);
		// Tolerance 50 widens the window, so more boxes meet it.
		assertTrue(assertSearch(rt, roi, null, 50) > all);
		// Resolution 15 drops boxes narrower than 15 in every dimension, so fewer are found; three
		// values serve both 2-D and 3-D windows.
		assertTrue(assertSearch(rt, roi, new double[] {15, 15, 15}, -1) < all);
	}

	@Test
	public void packedTreeAnswersWindowQueriesIn2DAnd3D() throws IOException
	{
		for(int dims = 2; dims <= 3; dims++)
		{
			Rtree rt = build(dims);
			assertTrue(new File(rt.getRtreeFileName()).exists());
			assertSearches(rt, dims);
			rt.close();
		}
	}

	@Test
	public void openReadsHeaderBackAndDestroyRemovesFile() throws IOException
	{
		Rtree built = build(3);
		built.close();

		// Reopening is expected to read the dimension count, page size and entries per node back
		// from the .oix file.
		Rtree rt = Rtree.open(folder.getRoot() + "/idx", true);
		assertEquals(3, rt.getNumDimensions());
		assertEquals(512, rt.getPageSize());
		assertEquals(built.getNumEntriesPerNode(), rt.getNumEntriesPerNode());
		assertSearches(rt, 3);

		assertTrue(rt.close());
		// Searches are still expected to succeed after close returns true.
		assertSearches(rt, 3);

		assertTrue(rt.destroy());
		assertFalse(new File(rt.getRtreeFileName()).exists());

		try (FileOutputStream out = new FileOutputStream(folder.getRoot() + "/bad.oix"))
		{
			// 512 zero bytes are expected to make open throw IOException rather than return null.
			out.write(new byte[512]);
		}
		assertThrows(IOException.class, () -> Rtree.open(folder.getRoot() + "/bad", true));
	}

	@Test
	public void entriesAndNodesAddUpPerLevel() throws IOException
	{
		Rtree rt = build(2);
		int[] entries = new int[10];
		int[] nodes = new int[10];
		rt.calculateEntryNodeNum(entries, nodes);

		// Level 0 counts the leaf entries, one per box.
		assertEquals(NUM_BOXES, entries[0]);
		int top = 0;
		for(int level = 1; nodes[level] > 0; level++)
		{
			// Each node on one level is one entry on the level above.
			assertEquals(nodes[level - 1], entries[level]);
			top = level;
		}
		assertTrue(top >= 2);
		// The top level holds a single node, the root, and 3000 boxes in 512-byte pages need at
		// least three levels.
		assertEquals(1, nodes[top]);
	}

	@Test
	public void smallNodeCacheGivesSameResults() throws IOException
	{
		Rtree rt = build(2);
		// Results with a two-node cache must still match the scan.
		assertTrue(rt.setNodeCacheSize(2));
		assertSearches(rt, 2);
	}

	@Test
	public void badDimensionOrPageSizeGivesNull()
	{
		String base = folder.getRoot() + "/bad";
		// Dimension counts of 1 and 4 give null.
		assertNull(Rtree.createPackedRtree(base, base + "entries", 0, 1, 512));
		assertNull(Rtree.createPackedRtree(base, base + "entries", 0, 4, 512));
		// A 64-byte page gives null, like the too-small page in ShapeFileTest.
		assertNull(Rtree.createPackedRtree(base, base + "entries", 0, 2, 64));
	}
}
