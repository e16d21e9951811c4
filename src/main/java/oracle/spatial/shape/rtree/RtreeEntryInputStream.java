/*
 * Reads an entry file: first the header's dimension count, then one entry per read call. Each
 * entry is tagged with the sort dimension given at construction, so compareTo calls during
 * BalancedMergeSort order entries along that dimension. readHeader must come before read, because
 * read sizes each MBR from the stored key count.
 */
package oracle.spatial.shape.rtree;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;

import oracle.spatial.shape.MBR;
import oracle.spatial.shape.bms.Record;
import oracle.spatial.shape.bms.RecordInputStream;

/** Reads back what RtreeEntryOutputStream writes; each entry carries the sort dimension. */
public class RtreeEntryInputStream implements RecordInputStream
{
	private DataInputStream input;

	private int numberKeys;

	private int sortDimension;

	RtreeEntryInputStream(String fileName, int sortDimension) throws IOException
	{
		input = new DataInputStream(new BufferedInputStream(new FileInputStream(fileName)));
		this.sortDimension = sortDimension;
	}

	public int readHeader() throws IOException
	{
		numberKeys = input.readInt();

		return numberKeys;
	}

	public Record read() throws IOException
	{
		int childID;

		try
		{
			// A clean end before an entry's child ID ends the file; an end inside the bounds
			// throws EOFException from readDouble.
			childID = input.readInt();
		} catch (EOFException eof)
		{
			return null;
		}

		double[][] bounds = new double[numberKeys][Rtree.NUM_END_POINTS];
		for(int d = 0; d < numberKeys; d++)
		{
			bounds[d][0] = input.readDouble();
			bounds[d][1] = input.readDouble();
		}

		RtreeEntry entry = RtreeEntry.createShapeRtreeEntry(childID, new MBR(bounds));
		// Without this tag the entry would sort on dimension 0, the field's default.
		entry.sortDimension = sortDimension;

		return entry;
	}

	public void close() throws IOException
	{
		input.close();
	}
}
