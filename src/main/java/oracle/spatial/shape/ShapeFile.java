package oracle.spatial.shape;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/** Reads the records of a shapefile (base.shp) through its index (base.shx). */
public class ShapeFile
{
	private static final int HEADER_SIZE = 100;

	private static final int INDEX_RECORD_SIZE = 8;

	private RandomAccessFile shpFile;

	private RandomAccessFile shxFile;

	private ShapeFile(RandomAccessFile shpFile, RandomAccessFile shxFile)
	{
		this.shpFile = shpFile;
		this.shxFile = shxFile;
	}

	/** Opens base.shp and base.shx in the given mode; null when either cannot be opened. */
	public static ShapeFile open(String base, String mode)
	{
		RandomAccessFile shp = null;

		try
		{
			shp = new RandomAccessFile(base + ".shp", mode);

			return new ShapeFile(shp, new RandomAccessFile(base + ".shx", mode));
		} catch (IOException ioe)
		{
			try
			{
				if(shp != null)
					shp.close();
			} catch (IOException ignored)
			{
			}

			return null;
		}
	}

	public int getNumShapes() throws IOException
	{
		return (int)((shxFile.length() - HEADER_SIZE) / INDEX_RECORD_SIZE);
	}

	/** The shape with the given 1-based ID. */
	public Shape getShape(int id) throws IOException
	{
		byte[] index = new byte[INDEX_RECORD_SIZE];

		shxFile.seek(HEADER_SIZE + (long)(id - 1) * INDEX_RECORD_SIZE);
		shxFile.readFully(index);

		// offset and content length are big-endian, in 16-bit words
		ByteBuffer buf = ByteBuffer.wrap(index);
		long offset = 2L * buf.getInt(0);
		byte[] content = new byte[2 * buf.getInt(4)];

		// the record's own 8-byte header comes before its content
		shpFile.seek(offset + 8);
		shpFile.readFully(content);

		return new Shape(content);
	}

	public void close() throws IOException
	{
		try
		{
			shpFile.close();
		} finally
		{
			shxFile.close();
		}
	}
}
