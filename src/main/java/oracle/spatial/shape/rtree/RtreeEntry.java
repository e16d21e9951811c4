package oracle.spatial.shape.rtree;

import oracle.spatial.shape.MBR;
import oracle.spatial.shape.bms.Record;

/** An R-tree entry: a child ID (a node ID, or a shape ID in a leaf) and its MBR. */
public class RtreeEntry implements Record
{
	private int childID;

	private MBR mbr;

	/** The dimension that compareTo orders by, set by the stream that reads the entry. */
	int sortDimension = 0;

	private RtreeEntry(int childID, MBR mbr)
	{
		this.childID = childID;
		this.mbr = mbr;
	}

	public static RtreeEntry createShapeRtreeEntry(int childID, MBR mbr)
	{
		return new RtreeEntry(childID, mbr);
	}

	public int getChildID()
	{
		return this.childID;
	}

	public MBR getMBR()
	{
		return this.mbr;
	}

	/** Orders entries by the centre of their MBR along the sort dimension. */
	public int compareTo(Record other)
	{
		return Double.compare(centre(), ((RtreeEntry)other).centre());
	}

	private double centre()
	{
		double[] bounds = mbr.getBounds()[sortDimension];

		return (bounds[0] + bounds[1]) / 2;
	}
}
