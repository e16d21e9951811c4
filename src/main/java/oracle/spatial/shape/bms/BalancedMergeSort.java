/*
 * Sorts a file of records on disk in the records' compareTo order, using a RecordMetaData to open
 * the reading and writing streams. sort first cuts the input into sorted runs held in temporary
 * files beside it. It then takes up to numWays runs at a time off the front of a queue, merges
 * them into a new run at the back and deletes the inputs, until one run remains and is moved over
 * the input. The key count from the input header is written into every run, so all streams read
 * the same layout.
 */
package oracle.spatial.shape.bms;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;

/** External sort of a record file, in place, in the records' compareTo order. */
public class BalancedMergeSort
{
	/**
	 * Runs of at most runSize records are sorted in memory and written to temporary files beside
	 * the input, then merged numWays at a time until one run is left, which replaces the file.
	 */
	public static void sort(String fileName, int runSize, int numWays, RecordMetaData meta) throws IOException
	{
		// Runs go in the input's own directory, so the final move stays in one file system;
		// getAbsoluteFile gives a parent even for a bare file name.
		File dir = new File(fileName).getAbsoluteFile().getParentFile();
		// Queue of run files still to merge; merged runs join the back, so older runs are merged
		// first.
		LinkedList<File> runs = new LinkedList<File>();
		int numKeys;

		RecordInputStream input = meta.createRecordInputStream(fileName);
		try
		{
			// This key count goes into every run header through openRun.
			numKeys = input.readHeader();

			ArrayList<Record> run = new ArrayList<Record>();
			// One record is read ahead: rec holds the first record of the next run, and is null
			// once the input is used up.
			Record rec = input.read();

			// a file with no record still gives one (empty) run
			do
			{
				run.clear();
				// Fills a run up to runSize records or the end of input, so runSize must be at
				// least 1; with runSize 10 and 25 records, the runs hold 10, 10 and 5.
				while(rec != null && run.size() < runSize)
				{
					run.add(rec);
					rec = input.read();
				}

				Collections.sort(run);

				// createTempFile picks a new unique name, so files already in the directory are
				// not overwritten.
				File runFile = File.createTempFile("bms", ".run", dir);
				runs.add(runFile);

				RecordOutputStream output = openRun(runFile, numKeys, meta);
				try
				{
					for(Record r : run)
						output.write(r);
				} finally
				{
					output.close();
				}
			} while(rec != null);
		} finally
		{
			input.close();
		}

		// Each merge removes up to numWays runs and adds one, so numWays must be at least 2; 100
		// runs merged two at a time take 99 merges.
		while(runs.size() > 1)
		{
			ArrayList<File> group = new ArrayList<File>();
			while(group.size() < numWays && !runs.isEmpty())
				group.add(runs.remove());

			File merged = File.createTempFile("bms", ".run", dir);
			merge(group, merged, numKeys, meta);
			runs.add(merged);

			// Inputs are deleted only after the merged run is complete and queued.
			for(File f : group)
				f.delete();
		}

		Files.move(runs.remove().toPath(), new File(fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	private static RecordOutputStream openRun(File runFile, int numKeys, RecordMetaData meta) throws IOException
	{
		RecordOutputStream output = meta.createRecordOutputStream(runFile.getPath());
		output.setNumberKeys(numKeys);
		output.writeHeader();

		return output;
	}

	/**
	 * k-way merge: each input keeps its current head record, and each step writes the smallest
	 * head and refills it from the same input, until every head is null.
	 */
	private static void merge(ArrayList<File> group, File merged, int numKeys, RecordMetaData meta) throws IOException
	{
		RecordInputStream[] inputs = new RecordInputStream[group.size()];
		Record[] heads = new Record[group.size()];
		RecordOutputStream output = openRun(merged, numKeys, meta);

		try
		{
			for(int i = 0; i < inputs.length; i++)
			{
				inputs[i] = meta.createRecordInputStream(group.get(i).getPath());
				inputs[i].readHeader();
				heads[i] = inputs[i].read();
			}

			while(true)
			{
				int min = -1;
				for(int i = 0; i < heads.length; i++)
				{
					// Strict less-than keeps the earlier input's record on a tie, so equal records
					// keep their group order.
					if(heads[i] != null && (min == -1 || heads[i].compareTo(heads[min]) < 0))
						min = i;
				}

				if(min == -1)
					break;

				output.write(heads[min]);
				heads[min] = inputs[min].read();
			}
		} finally
		{
			// Output is closed first, then every input that was opened; slots left null by a
			// failed open are skipped.
			output.close();
			for(RecordInputStream input : inputs)
			{
				if(input != null)
					input.close();
			}
		}
	}
}
