import java.util.ArrayList;

import oracle.spatial.shape.rtree.Rtree;

/**
 * Builds BASE.oix for the shapefile BASE.shp and prints the shape IDs that meet a window.
 * Usage: SearchShapefile BASE XMIN YMIN XMAX YMAX, or BASE XMIN YMIN ZMIN XMAX YMAX ZMAX for 3-D.
 */
public class SearchShapefile
{
	public static void main(String[] args) throws Exception
	{
		int dims = (args.length - 1) / 2;
		double[][] roi = new double[dims][Rtree.NUM_END_POINTS];
		for(int d = 0; d < dims; d++)
		{
			roi[d][0] = Double.parseDouble(args[1 + d]);
			roi[d][1] = Double.parseDouble(args[1 + dims + d]);
		}

		Rtree rt = Rtree.createShapeRtree(args[0], dims, 512);
		rt.addObserver((o, message) -> System.out.println(message));
		rt.packShapeRtree();

		ArrayList<Integer> ids = new ArrayList<Integer>();
		rt.search(roi, null, -1, ids);
		System.out.println("Shape IDs found: " + ids);

		int[] entries = new int[32];
		int[] nodes = new int[entries.length];
		rt.calculateEntryNodeNum(entries, nodes);
		for(int level = 0; nodes[level] > 0; level++)
			System.out.println("Level " + level + ": " + entries[level] + " entries in " + nodes[level] + " nodes");

		rt.close();
	}
}
