/*
 * Checks that BalancedMergeSort sorts an entry file in place. 1000 entries with random y ranges
 * are sorted on dimension 1, with runs of 10 merged two at a time. The file is then read back to
 * check the header, the order, that every ID appears once, and that no temporary run file is left.
 */
package oracle.spatial.shape.bms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oracle.spatial.shape.MBR;
import oracle.spatial.shape.rtree.RtreeEntry;
import oracle.spatial.shape.rtree.RtreeMetaData;

public class BalancedMergeSortTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void sortsInPlaceOverSeveralPassesAndLeavesNoTemporaryFile() throws IOException
	{
		String file = folder.getRoot() + "/entries";
		// Sorts on dimension 1 (y), with two keys per entry.
		RecordMetaData meta = RtreeMetaData.createShapeMetaData(1, 2);
		Random random = new Random(1);

		RecordOutputStream out = meta.createRecordOutputStream(file);
		out.writeHeader();
		for(int id = 1; id <= 1000; id++)
			out.write(RtreeEntry.createShapeRtreeEntry(id, new MBR(new double[][] {{0, 1}, {id % 7, random.nextInt(100)}})));
		out.close();

		// 100 runs of 10, merged in pairs over 99 merges, so many merge passes run.
		BalancedMergeSort.sort(file, 10, 2, meta);

		assertArrayEquals(new String[] {"entries"}, folder.getRoot().list());
		RecordInputStream in = meta.createRecordInputStream(file);
		assertEquals(2, in.readHeader());
		boolean[] seen = new boolean[1001];
		double last = Double.NEGATIVE_INFINITY;
		for(int i = 0; i < 1000; i++)
		{
			RtreeEntry entry = (RtreeEntry)in.read();
			double[] y = entry.getMBR().getBounds()[1];
			// y0 + y1 is twice the centre, so it gives the same order without dividing.
			assertTrue(y[0] + y[1] >= last);
			last = y[0] + y[1];
			seen[entry.getChildID()] = true;
		}
		// Exactly 1000 records; together with the seen check, none were lost or duplicated.
		assertNull(in.read());
		in.close();
		for(int id = 1; id <= 1000; id++)
			assertTrue(seen[id]);
	}
}
