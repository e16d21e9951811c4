package oracle.spatial.shape.bms;

import java.io.IOException;

public interface RecordOutputStream
{
	void setNumberKeys(int numberKeys);

	/** Writes the header: the number of keys. */
	void writeHeader() throws IOException;

	void write(Record record) throws IOException;

	void close() throws IOException;
}
