package oracle.spatial.shape;

/** Minimum bounding box: bounds[d][0] is the min and bounds[d][1] the max of dimension d. */
public class MBR
{
	private double[][] bounds;

	public MBR(double[][] bounds)
	{
		this.bounds = bounds;
	}

	public double[][] getBounds()
	{
		return this.bounds;
	}

	/** True when the box meets roi (same layout) in every dimension of the box, within tol. */
	public boolean intersect(double[][] roi, double tol)
	{
		for(int d = 0; d < bounds.length; d++)
		{
			if(bounds[d][0] > roi[d][1] + tol || bounds[d][1] < roi[d][0] - tol)
				return false;
		}

		return true;
	}

	/** True when the box's extent is strictly smaller than resolution[d] in every dimension. */
	public boolean withinResolution(double[] resolution)
	{
		if(resolution == null)
			return false;

		for(int d = 0; d < bounds.length; d++)
		{
			if(bounds[d][1] - bounds[d][0] >= resolution[d])
				return false;
		}

		return true;
	}
}
