/*
 * Supplies BalancedMergeSort with the streams for R-tree entry files. Input streams tag each entry
 * with sortDimension, and output streams write numDimensions keys per entry.
 */
package oracle.spatial.shape.rtree;

import java.io.IOException;

import oracle.spatial.shape.bms.RecordInputStream;
import oracle.spatial.shape.bms.RecordMetaData;
import oracle.spatial.shape.bms.RecordOutputStream;

/** Opens entry file streams: input streams sort on sortDimension, output streams hold numDimensions keys. */
public class RtreeMetaData implements RecordMetaData
{
	private int sortDimension;

	private int numDimensions;

	private RtreeMetaData(int sortDimension, int numDimensions)
	{
		this.sortDimension = sortDimension;
		this.numDimensions = numDimensions;
	}

	public static RtreeMetaData createShapeMetaData(int sortDimension, int numDimensions)
	{
		return new RtreeMetaData(sortDimension, numDimensions);
	}

	public RecordInputStream createRecordInputStream(String fileName) throws IOException
	{
		return new RtreeEntryInputStream(fileName, sortDimension);
	}

	public RecordOutputStream createRecordOutputStream(String fileName) throws IOException
	{
		RtreeEntryOutputStream output = RtreeEntryOutputStream.createShpRecordOutputStream(fileName);
		// The key count is set here, and BalancedMergeSort's openRun sets it again from the input
		// header before writing.
		output.setNumberKeys(numDimensions);

		return output;
	}
}
