package oracle.spatial.shape.rtree;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import oracle.spatial.shape.bms.Record;
import oracle.spatial.shape.bms.RecordOutputStream;

/**
 * Writes an entry file: the number of keys (dimensions) as an int, then per entry the child ID
 * and the min and max of each of the first numberKeys dimensions of its MBR.
 */
public class RtreeEntryOutputStream implements RecordOutputStream
{
	private DataOutputStream output;

	private int numberKeys;

	private RtreeEntryOutputStream(String fileName) throws IOException
	{
		output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fileName)));
	}

	public static RtreeEntryOutputStream createShpRecordOutputStream(String fileName) throws IOException
	{
		return new RtreeEntryOutputStream(fileName);
	}

	public void setNumberKeys(int numberKeys)
	{
		this.numberKeys = numberKeys;
	}

	public void writeHeader() throws IOException
	{
		output.writeInt(numberKeys);
	}

	public void write(Record record) throws IOException
	{
		RtreeEntry entry = (RtreeEntry)record;
		double[][] bounds = entry.getMBR().getBounds();

		output.writeInt(entry.getChildID());
		for(int d = 0; d < numberKeys; d++)
		{
			output.writeDouble(bounds[d][0]);
			output.writeDouble(bounds[d][1]);
		}
	}

	public void close() throws IOException
	{
		output.close();
	}
}
