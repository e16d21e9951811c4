package oracle.spatial.shape.bms;

/** One record of a record file; compareTo gives the sort order. */
public interface Record extends Comparable<Record>
{
}
