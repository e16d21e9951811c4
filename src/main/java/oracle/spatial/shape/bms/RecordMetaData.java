package oracle.spatial.shape.bms;

import java.io.IOException;

/** Opens the streams that read and write one kind of record file. */
public interface RecordMetaData
{
	RecordInputStream createRecordInputStream(String fileName) throws IOException;

	RecordOutputStream createRecordOutputStream(String fileName) throws IOException;
}
