package oracle.spatial.shape;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** One record's content of a shapefile (little-endian, the shape type first). */
public class Shape
{
	private byte[] content;

	Shape(byte[] content)
	{
		this.content = content;
	}

	/**
	 * The shape's 3-D box (x, y, z); z is 0 to 0 for types with no Z. Null for a null shape.
	 */
	public MBR getMBR()
	{
		ByteBuffer buf = ByteBuffer.wrap(content).order(ByteOrder.LITTLE_ENDIAN);
		int type = buf.getInt(0);
		int zOffset = -1;

		switch(type)
		{
			case 1:
			case 11:
			case 21:
				double x = buf.getDouble(4);
				double y = buf.getDouble(12);
				double z = type == 11 ? buf.getDouble(20) : 0;
				return new MBR(new double[][] {{x, x}, {y, y}, {z, z}});
			case 13:
			case 15:
			case 31:
				// parts (and the part types of a MultiPatch) and the points come before the z range
				int numParts = buf.getInt(36);
				zOffset = 44 + 4 * numParts * (type == 31 ? 2 : 1) + 16 * buf.getInt(40);
				break;
			case 18:
				zOffset = 40 + 16 * buf.getInt(36);
				break;
			case 3:
			case 5:
			case 8:
			case 23:
			case 25:
			case 28:
				break;
			default:
				return null;
		}

		double zMin = zOffset > 0 ? buf.getDouble(zOffset) : 0;
		double zMax = zOffset > 0 ? buf.getDouble(zOffset + 8) : 0;

		return new MBR(new double[][] {{buf.getDouble(4), buf.getDouble(20)},
				{buf.getDouble(12), buf.getDouble(28)}, {zMin, zMax}});
	}
}
