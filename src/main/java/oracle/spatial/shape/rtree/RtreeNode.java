/*
 * Holds one R-tree node in memory and converts it to and from a fixed byte layout in a
 * RandomAccessFile at a caller-given offset. createShapeRtreeNode builds a node from the filled
 * prefix of an entry buffer and computes the node box. writeNode and readNode both size records
 * with headerSize and entrySize, which depend only on the dimension count, so readNode must be
 * given the count the node was written with. Multi-byte values are big-endian, ByteBuffer's
 * default.
 */
package oracle.spatial.shape.rtree;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;

import oracle.spatial.shape.MBR;

/**
 * An R-tree node. On disk: node ID, level and fill count as ints, the node MBR's min and max per
 * dimension, then per entry the min and max per dimension and the child ID.
 */
public class RtreeNode
{
	private int nodeID;

	private int level;

	private RtreeEntry[] entries;

	private MBR mbr;

	private RtreeNode(int nodeID, int level, RtreeEntry[] entries, MBR mbr)
	{
		this.nodeID = nodeID;
		this.level = level;
		this.entries = entries;
		this.mbr = mbr;
	}

	/** The node keeps its own copy of the first numEntries entries; its MBR is their union. */
	public static RtreeNode createShapeRtreeNode(int nodeID, int level, int numEntries, RtreeEntry[] entries)
	{
		// The array is copied, so the caller can refill its buffer, but the entries themselves are
		// shared; numEntries must be at least 1, because own[0] sets the dimension count.
		RtreeEntry[] own = Arrays.copyOf(entries, numEntries);
		double[][] bounds = new double[own[0].getMBR().getBounds().length][];

		for(int d = 0; d < bounds.length; d++)
		{
			// Starting at positive and negative infinity lets the first entry set both bounds; for
			// example, x ranges [1, 3] and [2, 5] give [1, 5].
			bounds[d] = new double[] {Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY};
			for(RtreeEntry entry : own)
			{
				bounds[d][0] = Math.min(bounds[d][0], entry.getMBR().getBounds()[d][0]);
				bounds[d][1] = Math.max(bounds[d][1], entry.getMBR().getBounds()[d][1]);
			}
		}

		return new RtreeNode(nodeID, level, own, new MBR(bounds));
	}

	public int getNodeID()
	{
		return this.nodeID;
	}

	public int getLevel()
	{
		return this.level;
	}

	public int getFillCount()
	{
		return this.entries.length;
	}

	public RtreeEntry[] getEntries()
	{
		return this.entries;
	}

	public MBR getMBR()
	{
		return this.mbr;
	}

	public void writeNode(RandomAccessFile file, long offset) throws IOException
	{
		double[][] bounds = mbr.getBounds();
		// Exact size: with 2 dimensions the header is 12 + 32 = 44 bytes and each entry is 32 + 4
		// = 36 bytes, so 10 entries take 404 bytes.
		ByteBuffer buf = ByteBuffer.allocate(headerSize(bounds.length) + entries.length * entrySize(bounds.length));

		buf.putInt(nodeID).putInt(level).putInt(entries.length);
		putBounds(buf, bounds);
		for(RtreeEntry entry : entries)
		{
			// Within an entry the bounds come before the child ID, the reverse of the order in
			// RtreeEntryOutputStream.
			putBounds(buf, entry.getMBR().getBounds());
			buf.putInt(entry.getChildID());
		}

		file.seek(offset);
		file.write(buf.array());
	}

	/** Null when offset is at or past the end of the file, or the read fails. */
	public static RtreeNode readNode(RandomAccessFile file, long offset, int numDimensions)
	{
		try
		{
			if(offset >= file.length())
				return null;

			byte[] header = new byte[headerSize(numDimensions)];
			file.seek(offset);
			file.readFully(header);

			ByteBuffer buf = ByteBuffer.wrap(header);
			int nodeID = buf.getInt();
			int level = buf.getInt();
			// The fill count from the header sizes the entry array and the body read that follows.
			RtreeEntry[] entries = new RtreeEntry[buf.getInt()];
			MBR mbr = new MBR(getBounds(buf, numDimensions));

			// The whole node is read in two reads: the fixed-size header, then a body whose length
			// comes from the fill count.
			byte[] body = new byte[entries.length * entrySize(numDimensions)];
			file.readFully(body);

			buf = ByteBuffer.wrap(body);
			for(int e = 0; e < entries.length; e++)
			{
				MBR entryMBR = new MBR(getBounds(buf, numDimensions));
				entries[e] = RtreeEntry.createShapeRtreeEntry(buf.getInt(), entryMBR);
			}

			// The stored node MBR is used as read and is not recomputed from the entries.
			return new RtreeNode(nodeID, level, entries, mbr);
		} catch (IOException ioe)
		{
			// Any read failure, including a file cut short inside the node, gives null, the same
			// as an offset past the end.
			return null;
		}
	}

	private static int headerSize(int numDimensions)
	{
		// Three ints (ID, level, fill count) plus the bounds, which must match putBounds' two
		// doubles per dimension; 3 dimensions give 12 + 48 = 60 bytes.
		return 3 * Integer.BYTES + Rtree.NUM_END_POINTS * numDimensions * Double.BYTES;
	}

	private static int entrySize(int numDimensions)
	{
		// Bounds plus the child ID; 3 dimensions give 48 + 4 = 52 bytes per entry.
		return Rtree.NUM_END_POINTS * numDimensions * Double.BYTES + Integer.BYTES;
	}

	private static void putBounds(ByteBuffer buf, double[][] bounds)
	{
		for(double[] minMax : bounds)
			buf.putDouble(minMax[0]).putDouble(minMax[1]);
	}

	private static double[][] getBounds(ByteBuffer buf, int numDimensions)
	{
		double[][] bounds = new double[numDimensions][Rtree.NUM_END_POINTS];

		for(int d = 0; d < numDimensions; d++)
		{
			bounds[d][0] = buf.getDouble();
			bounds[d][1] = buf.getDouble();
		}

		return bounds;
	}
}
