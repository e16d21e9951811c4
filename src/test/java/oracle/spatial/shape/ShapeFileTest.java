/*
 * Tests shapefile reading and shape-index building end to end. writeShapefile writes 500 Polygon
 * or PolygonZ records with random boxes, a null record at ID 7 and an .shx index, and keeps each
 * box in boxes. assertSearch compares an Rtree window search with a brute-force scan of those
 * boxes. Other tests cover observer messages, the files left in the folder, null for a missing
 * shapefile or a too-small page, the byte offsets getMBR uses for Z types, and MBR's touching and
 * resolution rules.
 */
package oracle.spatial.shape;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oracle.spatial.shape.rtree.Rtree;

public class ShapeFileTest
{
	private static final int NUM_SHAPES = 500;

	private static final int NULL_ID = 7;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Index 0 is unused, so boxes[id] lines up with the 1-based shape IDs.
	 */
	private double[][][] boxes = new double[NUM_SHAPES + 1][][];

	/** Content of a one-ring Polygon (5) or PolygonZ (15) record over box (x, y, z). */
	private static byte[] polygon(int type, double[][] box)
	{
		// The size is a 44-byte type, box and counts header, one 4-byte part index and four
		// 16-byte points; PolygonZ adds a 16-byte z range and four 8-byte z values, for 112 or 160
		// bytes.
		ByteBuffer buf = ByteBuffer.allocate(44 + 4 + 4 * 16 + (type == 15 ? 16 + 4 * 8 : 0)).order(ByteOrder.LITTLE_ENDIAN);
		// The box is written in shapefile order: xmin, ymin, xmax, ymax.
		buf.putInt(type).putDouble(box[0][0]).putDouble(box[1][0]).putDouble(box[0][1]).putDouble(box[1][1]);
		// One part, four points, and the part starts at point 0.
		buf.putInt(1).putInt(4).putInt(0);
		for(int p = 0; p < 4; p++)
			buf.putDouble(box[0][p / 2]).putDouble(box[1][p % 2]);
		if(type == 15)
		{
			buf.putDouble(box[2][0]).putDouble(box[2][1]);
			for(int p = 0; p < 4; p++)
				buf.putDouble(box[2][p % 2]);
		}
		return buf.array();
	}

	/** Writes base.shp and base.shx (headers left blank) with random boxes and a null record. */
	private String writeShapefile(int type) throws IOException
	{
		String base = folder.getRoot() + "/shapes";
		Random random = new Random(type);
		// 300 bytes per record is more than the largest record (8 + 160), and only the used part
		// of the buffer is written.
		ByteBuffer shp = ByteBuffer.allocate(100 + NUM_SHAPES * 300);
		ByteBuffer shx = ByteBuffer.allocate(100 + NUM_SHAPES * 8);
		shp.position(100);
		// Headers stay zero; ShapeFile skips the 100 header bytes without reading them.
		shx.position(100);

		for(int id = 1; id <= NUM_SHAPES; id++)
		{
			boxes[id] = new double[3][];
			for(int d = 0; d < 3; d++)
			{
				// Each side starts in [0, 100) and spans at most 5, so every box lies within [0,
				// 105], which the first window covers.
				double min = random.nextDouble() * 100;
				boxes[id][d] = new double[] {min, min + random.nextDouble() * 5};
			}
			// ID 7 gets four zero bytes, shape type 0, for which getMBR returns null; its box is
			// still drawn, and assertSearch excludes it.
			byte[] content = id == NULL_ID ? new byte[4] : polygon(type, boxes[id]);
			// Offset and length are in 16-bit words and big-endian (ByteBuffer's default); the
			// offset points at the record's own header.
			shx.putInt(shp.position() / 2).putInt(content.length / 2);
			// The record header holds the record number and the content length in words, followed
			// by the content.
			shp.putInt(id).putInt(content.length / 2).put(content);
		}

		try (FileOutputStream out = new FileOutputStream(base + ".shp"))
		{
			out.write(shp.array(), 0, shp.position());
		}
		try (FileOutputStream out = new FileOutputStream(base + ".shx"))
		{
			out.write(shx.array());
		}
		return base;
	}

	private void assertSearch(Rtree rt, double[][] roi) throws IOException
	{
		TreeSet<Integer> expected = new TreeSet<Integer>();
		for(int id = 1; id <= NUM_SHAPES; id++)
		{
			boolean meets = id != NULL_ID;
			for(int d = 0; d < roi.length; d++)
				meets &= boxes[id][d][0] <= roi[d][1] && boxes[id][d][1] >= roi[d][0];
			if(meets)
				expected.add(id);
		}
		// A window that meets nothing would make the comparison pass trivially.
		assertFalse(expected.isEmpty());

		ArrayList<Integer> found = new ArrayList<Integer>();
		assertTrue(rt.search(roi, null, -1, found));
		assertEquals(expected, new TreeSet<Integer>(found));
		// Comparing sizes catches duplicate IDs that the set comparison would hide.
		assertEquals(expected.size(), found.size());
	}

	@Test
	public void indexesPolygonsAndLeavesOutNullShape() throws IOException
	{
		String base = writeShapefile(5);
		// files named like the base and a number are not the index's to overwrite or delete
		for(int n = -999; n <= 999; n++)
			new File(base + n).createNewFile();
		Rtree rt = Rtree.createPackedShapeRtree(base, 2, 512);
		// The three shapefile and index files plus the 1999 files made above: the build added only
		// the index and removed nothing.
		assertEquals(3 + 1999, folder.getRoot().list().length);
		// The leaf count includes the null record, even though searches never return it.
		assertEquals(NUM_SHAPES, rt.getNumLeafEntries());
		assertSearch(rt, new double[][] {{0, 105}, {0, 105}});
		assertSearch(rt, new double[][] {{20, 40}, {50, 60}});
	}

	@Test
	public void indexesPolygonZInThreeDimensions() throws IOException
	{
		// In three dimensions the z range read from the PolygonZ records is indexed; the second
		// window narrows z to [30, 40].
		Rtree rt = Rtree.createPackedShapeRtree(writeShapefile(15), 3, 512);
		assertSearch(rt, new double[][] {{20, 60}, {20, 60}, {0, 105}});
		assertSearch(rt, new double[][] {{20, 60}, {20, 60}, {30, 40}});
	}

	@Test
	public void observerGetsBuildMessages() throws IOException
	{
		ArrayList<Object> messages = new ArrayList<Object>();
		Rtree rt = Rtree.createShapeRtree(writeShapefile(5), 2, 512);
		rt.addObserver((o, message) -> messages.add(message));
		rt.packShapeRtree();

		// The expected order is the start message, level 0 next and the root message last; the
		// messages between are not checked.
		assertEquals("Start building a packed R-Tree", messages.get(0));
		assertEquals("Complete packing R-Tree at level: 0", messages.get(1));
		assertEquals("Complete packing R-Tree at root level", messages.get(messages.size() - 1));
		assertSearch(rt, new double[][] {{20, 40}, {50, 60}});
		String[] files = folder.getRoot().list();
		Arrays.sort(files);
		// After packing, only the shapefile and its .oix index are left, so every temporary file
		// was removed.
		assertArrayEquals(new String[] {"shapes.oix", "shapes.shp", "shapes.shx"}, files);
	}

	@Test
	public void missingShapefileOrTooSmallPageGivesNull() throws IOException
	{
		// A base with no shapefile gives null rather than an exception.
		assertNull(Rtree.createPackedShapeRtree(folder.getRoot() + "/none", 2, 512));
		// 128 bytes hold one 3-D entry per node, so no level could shrink the tree
		assertNull(Rtree.createPackedShapeRtree(writeShapefile(15), 3, 128));
	}

	@Test
	public void boxOfZTypesIsReadAfterPartsAndPoints()
	{
		// PointZ holds the type, x, y and z, so its box has zero extent in each dimension.
		ByteBuffer pointZ = ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN);
		pointZ.putInt(11).putDouble(1).putDouble(2).putDouble(3);
		assertArrayEquals(new double[][] {{1, 1}, {2, 2}, {3, 3}}, new Shape(pointZ.array()).getMBR().getBounds());

		// MultiPointZ with 2 points, then MultiPatch with 2 parts (and their types) and 1 point
		ByteBuffer multiPointZ = ByteBuffer.allocate(40 + 32 + 16).order(ByteOrder.LITTLE_ENDIAN);
		multiPointZ.putInt(18).putDouble(1).putDouble(2).putDouble(3).putDouble(4).putInt(2);
		multiPointZ.position(72);
		multiPointZ.putDouble(5).putDouble(6);
		// For type 18 the z range starts at 40 + 16 * 2 = 72.
		assertArrayEquals(new double[][] {{1, 3}, {2, 4}, {5, 6}}, new Shape(multiPointZ.array()).getMBR().getBounds());

		ByteBuffer multiPatch = ByteBuffer.allocate(44 + 16 + 16 + 16).order(ByteOrder.LITTLE_ENDIAN);
		multiPatch.putInt(31).putDouble(1).putDouble(2).putDouble(3).putDouble(4).putInt(2).putInt(1);
		multiPatch.position(76);
		multiPatch.putDouble(7).putDouble(8);
		// For type 31 the z range starts at 44 + 4 * 2 * 2 + 16 * 1 = 76, after the part indexes,
		// the part types and the single point.
		assertArrayEquals(new double[][] {{1, 3}, {2, 4}, {7, 8}}, new Shape(multiPatch.array()).getMBR().getBounds());
	}

	@Test
	public void intersectCountsTouchingAndResolutionIsStrict()
	{
		MBR box = new MBR(new double[][] {{0, 1}, {0, 1}});
		// Touching at x = 1 and at y = 0 counts as meeting.
		assertTrue(box.intersect(new double[][] {{1, 2}, {-1, 0}}, 0));
		assertFalse(box.intersect(new double[][] {{1.5, 2}, {0, 1}}, 0));
		// Tolerance 0.5 bridges the 0.5 gap, since 1 < 1.5 - 0.5 is false.
		assertTrue(box.intersect(new double[][] {{1.5, 2}, {0, 1}}, 0.5));

		assertFalse(box.withinResolution(null));
		// Zero extent is not below a zero resolution, because the comparison is strict.
		assertFalse(new MBR(new double[][] {{0, 0}, {0, 0}}).withinResolution(new double[] {0, 0}));
		// An x extent of 1 equals the resolution of 1, so the box is not within it.
		assertFalse(box.withinResolution(new double[] {1, 2}));
		assertTrue(box.withinResolution(new double[] {1.5, 2}));
	}
}
