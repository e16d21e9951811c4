package oracle.spatial.shape.bms;

import java.io.IOException;

public interface RecordInputStream
{
	/** Reads the header and returns the number of keys it holds. */
	int readHeader() throws IOException;

	/** The next record, or null at the end of the file. */
	Record read() throws IOException;

	void close() throws IOException;
}
