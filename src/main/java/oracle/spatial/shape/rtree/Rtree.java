package oracle.spatial.shape.rtree;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Observable;
import java.util.Random;
import java.util.Stack;

import oracle.spatial.shape.Shape;
import oracle.spatial.shape.ShapeFile;
import oracle.spatial.shape.bms.BalancedMergeSort;
import oracle.spatial.shape.bms.Record;
import oracle.spatial.shape.bms.RecordInputStream;
import oracle.spatial.shape.bms.RecordOutputStream;

public class Rtree extends Observable
{
	public static final int MAX_DIMENSION = 3;

	public static final int MIN_PAGE_SIZE = 64;

	public static final int NUM_END_POINTS = 2;
	
	protected static int HEAD_PAGE_ID = 0;
	protected static int ROOT_NODE_ID = 1;
	
	protected static String RTREE_HEADER = "oixHeader";
	
	protected static double TOLEARANCE =1E-24;
	
	public static final String SHAPE_RTREE_EXT =".oix";
	
	// used by temporary files during pack operation
	protected static int classNumGenerator = 0;   
	
	private String rtreeFileName;
	
	private RandomAccessFile rtFile =null;
	
	private int pageSize =8192;
	
	private int nodeCacheSize = 10;
	
	private int numDimensions = -1;
	 
	private int numEntryPerNode = -1;
	
	private int numLeafEntries = -1;
			
	private int nxtNodeID =2;
	
	/** This map caches nodes in memory:
	 *     (K,V) = (Node ID, Node) 
	 *  Visit counts in NodeVisitMap decide which node is removed when the cache is full
	 */
	private HashMap<Integer, RtreeNode> NodeCache = null;
	
	/**  This Map keeps how many times a node has been accessed. Access numbers are used to 
	 *   pick the node to remove from memory in order to free memory
	 *    (K,V) = (Node ID, # of accesses)
	 **/
	private HashMap<Integer,Integer> NodeVisitMap = null;
	
	
	public static Rtree createPackedShapeRtree(String oix_base, int dimension, int pageSize)
	{
		Rtree rt = null;
		
		// Only 2 or 3 dimensions are accepted, and pageSize must be strictly above MIN_PAGE_SIZE.
		if(dimension <=1 || dimension > MAX_DIMENSION)
			return null;
		
		if(pageSize <= MIN_PAGE_SIZE)
			return null;
				
		try 
		{
            
			rt = new Rtree(oix_base,dimension, pageSize);
			
			String tmpName = rt.generateNonExistFileName(oix_base);
	        
			int numEntries=rt.getEntryFile(oix_base, tmpName);
			
			rt.packRtree(tmpName, numEntries);
			
			(new File(tmpName)).delete();
	        		
		} catch (IOException ioe) 
		{
			ioe.printStackTrace();
			if(rt != null)
				rt.close();
			rt = null;
		}
		
		return rt;
		
	}
	
	/**  Packs the R-Tree index for an existing shape file. 
	 *   The shape file name base is the index file name without the .oix extension. 
	 *   
	 *   The dimension must be between 1 and MAX_DIMENSION and the pageSize at least MIN_PAGE_SIZE.  
	 * */
	public void packShapeRtree() throws IOException
	{	
        
		if(this.numDimensions < 1 || this.numDimensions > MAX_DIMENSION ||
				this.pageSize < MIN_PAGE_SIZE ||  this.rtreeFileName == null)
		{
			String delimiter = System.getProperty("line.separator");
			StringBuilder message = new StringBuilder();
			message.append(delimiter);
			message.append("Current R-Tree state information - " + delimiter);
			message.append("  numDimensions: " + this.numDimensions + delimiter);
			message.append("  pageSize: " + this.pageSize + delimiter);
			message.append("  rtreeFileName: " + this.rtreeFileName + delimiter);
			throw new IllegalStateException(message.toString());
		}
		// The constructors append SHAPE_RTREE_EXT, so stripping its last occurrence gives the
		// shape file base.
		int oix_ext_idx =this.rtreeFileName.lastIndexOf(SHAPE_RTREE_EXT);
		
		String oix_base =this.rtreeFileName.substring(0,oix_ext_idx);
		
		String tmpName = generateNonExistFileName(oix_base);
		
        int num_entries=this.getEntryFile(oix_base, tmpName);
		
        packRtree(tmpName, num_entries);
     
        (new File(tmpName)).delete();
 
	}
	

	public static Rtree createPackedRtree(String shpFileName, String tmpFileName, 
			int numEntries, int dimension, int pageSize)
	{
		Rtree rt = null;
		
		if(dimension <=1 || dimension > MAX_DIMENSION)
			return null;
		
		if(pageSize <= MIN_PAGE_SIZE)
			return null;
				
		try {
			rt = new Rtree(shpFileName,dimension, pageSize);

			rt.numLeafEntries = numEntries;

			rt.packRtree(tmpFileName, numEntries);
		
			(new File(tmpFileName)).delete();
			
		} catch (IOException ioe) 
		{
			ioe.printStackTrace();
			if(rt != null)
				rt.close();
			rt = null;
		}
		
		return rt;
	}
	
	public static Rtree createShapeRtree(String shpFileName, int dimension, int pageSize)
	{
		Rtree rt = null;
		
		if(dimension <=1 || dimension > MAX_DIMENSION)
			return null;
		
		if(pageSize <= MIN_PAGE_SIZE)
			return null;
				
		try {
			rt = new Rtree(shpFileName,dimension, pageSize);
								
		} catch (IOException ioe) 
		{
			rt = null;
		}
		
		return rt;
	}
	
	private  Rtree(String shapeFile, int dimension, int pageSize) throws IOException
	{	
		numDimensions = dimension;
		this.pageSize = pageSize;
		
		numEntryPerNode = calNumEntryPerNode(numDimensions, this.pageSize);
	
		// With fewer than 2 entries per node no level can shrink the tree.
		if(numEntryPerNode < 2)
			throw new IOException("Page size "+pageSize+" holds fewer than 2 entries per node");
	
		rtreeFileName = shapeFile +SHAPE_RTREE_EXT;
	
		// Any existing .oix file with this name is deleted before the file is reopened for
		// writing.
		destroy();
		
		rtFile = new RandomAccessFile(rtreeFileName, "rw");
		
	}
	
	private  Rtree(String shapeFile, boolean isReadOnly) throws IOException
	{	
		rtreeFileName = shapeFile +SHAPE_RTREE_EXT;
		openFiles(isReadOnly);
	}
	
	/**
	 * Entries per node come from the page size minus a node header of three ints and a min/max
	 * double pair per dimension, divided by the entry size. For 2 dimensions and 8192 bytes the
	 * header is 12 + 32 = 44 bytes and an entry is 32 + 4 = 36 bytes, so (8192 - 44) / 36 = 226
	 * entries.
	 */
	private static int calNumEntryPerNode(int numDimension, int pageSize)
	{
		int hdrRecordSize = 3 * Integer.BYTES + NUM_END_POINTS * numDimension *Double.BYTES;
		
		int entryRecordSize = NUM_END_POINTS *Double.BYTES * numDimension + Integer.BYTES;
		
		int numEntryPerNode =(pageSize - hdrRecordSize)/entryRecordSize;
		
		return numEntryPerNode;
	}

	public static Rtree open(String shapeFileName , boolean isReadOnly) throws IOException 
	{	
		Rtree rt = new Rtree(shapeFileName, isReadOnly);
		
		return rt;
	}
	
	// utility method to count entries and nodes for each node level into the given arrays
	public void calculateEntryNodeNum (int[] entryNumByLevel, int[] nodeNumByLevel)
	{
		int nxtNode = ROOT_NODE_ID;
		RtreeNode rtNode = null;
			
		// Node n lives at byte offset n * pageSize. Page 0 holds the header and page 1 the root,
		// so packed nodes start at ID 2.
		while((rtNode = RtreeNode.readNode(rtFile, nxtNode*pageSize, numDimensions)) != null)
		{
			nodeNumByLevel[rtNode.getLevel()]++;
			entryNumByLevel[rtNode.getLevel()] +=rtNode.getFillCount();
			
			nxtNode++;
			if(nxtNode % 100 == 0)
				System.out.print(".");
			if(nxtNode % 1000 == 0)
				System.out.println(" " + nxtNode);
		}
	}
	
	public boolean close()
	{
		boolean result = true;
		
        if(rtFile !=null)
        {
        	try 
        	{
				rtFile.close();
			} catch (IOException ioe) 
			{
				result = false;
			}
			finally
			{
				// The reference is dropped even if close fails; search then reopens the file
				// read-only.
				rtFile =null;
			}	
        }
        
        return result;
	}
	
	protected RtreeNode getNodeFromCache(int anID)
	{
		RtreeNode node = null;
	
		if(NodeVisitMap == null)
	    {
		  NodeVisitMap = new HashMap<Integer, Integer>();
	    }
		
		if(NodeCache == null)
		{
			NodeCache = new HashMap<Integer,RtreeNode>();
		}
		
		if(NodeCache.containsKey( anID ))
		{
			node = NodeCache.get(anID);
			
			int visit_num = NodeVisitMap.get( anID ).intValue();
			
			// increment its visit count by 1
			NodeVisitMap.put(anID, ++visit_num);
		}
		else
		{		
			node =  RtreeNode.readNode(rtFile, anID*pageSize, numDimensions);

			// The cache size is counted on NodeVisitMap, so both maps must always hold the same
			// keys. On a miss with a full cache, the least-visited node is evicted, and on a tie
			// the first one in iteration order goes. All counts are reset to 0, so counts only
			// measure visits since the last eviction.
			if(NodeVisitMap.size()  >=  nodeCacheSize)
			{
				int min = Integer.MAX_VALUE;
				int min_blockId = -1;
			
				// find the least visited node and reset all visit counts
				for(Map.Entry<Integer,Integer> key_value : NodeVisitMap.entrySet())
				{
					int k = key_value.getKey().intValue();
				        if(  key_value.getValue() < min )
				        {
				        	 min = key_value.getValue();
				        	 min_blockId = k;
				        }

				        // Replacing the value of an existing key is not a structural change, so
				        // this does not break the entrySet iteration.
				        NodeVisitMap.put(k,0);
				}

			           NodeVisitMap.remove( min_blockId );
			           NodeCache.remove( min_blockId );
			    }

			    	NodeCache.put(anID, node);
			        NodeVisitMap.put(anID, 1);
                }

				return  node ;
	}
	
	
	/**
	 * Use R-Tree to find the geometries that interact with the query window.
	 * @param roi the query window
         * @param resolution value to treat window based on spatial resolution               
	 * @param tol tolerance for the intersection test; -1 uses TOLEARANCE
	 * @param candidates receives the IDs of the matching leaf entries
	 * @return true if search is successful; otherwise false.
	 */
	public boolean search(double[][] roi, double resolution[], double tol, ArrayList<Integer> candidates ) throws IOException
	{
		boolean result = true;
		Stack<Integer> node_visit_stack = new Stack<Integer>();
		candidates.clear();
		
		double default_tol = TOLEARANCE;
		
		// A tol of exactly -1 selects TOLEARANCE.
		if(tol != -1)
			default_tol = tol;
		
		// reopen the R-Tree file read-only if it is not open
		if(rtFile == null)
			rtFile = new RandomAccessFile(this.rtreeFileName, "r");
		
		node_visit_stack.push(ROOT_NODE_ID);
		
		int num_entries = -1;
		RtreeNode node = null;
		RtreeEntry[] rtreeBlock = null;
		
		while(node_visit_stack.isEmpty() == false)
		{
			// read a node from cache
			node = getNodeFromCache( node_visit_stack.pop() );
			
			rtreeBlock = node.getEntries();
			
			num_entries = node.getFillCount();
		
			for(int e =0; e< num_entries; e++)
			{
                                // An entry whose MBR is within the resolution is skipped along
                                // with its whole subtree.
                                if(!rtreeBlock[e].getMBR().withinResolution(resolution))
                                {
    			          if(rtreeBlock[e].getMBR().intersect(roi, default_tol))
	    		          {
	    			        // Level > 0 marks an internal node whose child ID is a node; level 0
	    			        // marks a leaf whose child ID is a shape ID. A negative level ends the
	    			        // search with false, and candidates keep what was found before it.
	    			        if(node.getLevel() > 0)
		    	    	          node_visit_stack.push(rtreeBlock[e].getChildID());
			                else if ( node.getLevel() == 0)
				          candidates.add(rtreeBlock[e].getChildID());
				        else
				        {
				           result = false;
				           node_visit_stack.clear();
					   break;
			                }
		 	         }
                        }
			}
		}
					
		return result;
	}
	
	
	public int getNumLeafEntries()
	{
		return this.numLeafEntries;
	}
	
	public int getNumEntriesPerNode()
	{
		return this.numEntryPerNode;
	}
	
	public int getNumDimensions()
	{
		return this.numDimensions;
	}

	public  boolean setNumEntriesPerNode(int numEntriesPerNode)
	{
		boolean result = true;
		// The value is stored even when it is out of range and false is returned.
		this.numEntryPerNode = numEntriesPerNode;
		
		if(numEntriesPerNode < 1 || numEntriesPerNode  > pageSize)
			result = false;
		
		return result;
	}
	
public boolean setNumDimensions(int dim)
	{
		boolean result = true;
		this.numDimensions = dim;
		
		return result;
	}
	
	public int getNodeCacheSize()
	{
		return this.nodeCacheSize;
	}
	
	public boolean setNodeCacheSize(int size)
	{
		boolean result = false;
		
		// Sizes below 2 are rejected and the old size is kept.
		if(size > 1)
		{
			this.nodeCacheSize = size;
			result = true;
		}

		return result;
	}
	
	public boolean setPageSize(int pageSize)
	{
		boolean result = true;
		this.pageSize = pageSize;
			
		return result;
	}

	
	public int getPageSize()
	{
		return this.pageSize;
	}

	public String getRtreeFileName()
	{
		return this.rtreeFileName;
	}
	
	
	public boolean destroy()
	{
		boolean result = true;

		if(rtFile != null)
		{
			try
	        {
	            rtFile.close();
	        }catch (IOException e) 
	        {
	            result = false;
	        }	
		}
		
		if(result == true)
		{
			File aFile = new File(rtreeFileName);
			
			if(aFile.exists() && aFile.delete() == false)
				result = false;
		}
        
        return result;
	}
	
	
	private void openFiles(boolean isReadOnly) throws IOException
	{
		String accessMode = "rw";
		
		if(isReadOnly)
			accessMode = "r";
		
		rtFile = new RandomAccessFile(this.rtreeFileName, accessMode);
		
		try
		{
			if(readHeader() == false)
				throw new IOException("R-Tree file "+this.rtreeFileName+" has an invalid header");
		} catch (IOException ioe)
		{
			rtFile.close();
			throw ioe;
		}
		
	}
	
	private  String generateNonExistFileName(String namePrefix)
	{

		boolean found = false;
		String tmpName = null;
		
		while(found == false)
		{
			tmpName =namePrefix;
			
			Random ranValGen = new Random();
			
	        // The suffix ranges from -9999 to 9999; a new value is drawn until no file with that
	        // name exists.
	        tmpName+=(ranValGen.nextInt() % 10000);
	        
	        File tmpFile = new File(tmpName); 
	        
	        if(tmpFile.exists() == false)
	           found = true;
		}
		
		return tmpName;
	}
	
	protected int getEntryFile(String shpFileNameBase, String tmp_idx_file) throws IOException
	{
		

		int shpIter = 1;
		
		Shape shape =null;
		
		int entNum=0;
		
		RecordOutputStream rec_out = RtreeMetaData.createShapeMetaData(0, this.numDimensions).createRecordOutputStream(tmp_idx_file);
		
		rec_out.setNumberKeys(this.numDimensions);
			
		rec_out.writeHeader();
		
		ShapeFile shpFile = ShapeFile.open(shpFileNameBase, "r");
		
		if(shpFile == null)
		{
			StringBuilder message = new StringBuilder();
			message.append("Shape file "+shpFileNameBase+".shp");
			message.append(" does not exist or has an issue");
			rec_out.close();
			throw new IOException(message.toString());
		}
		
		// number of geoms in shape file id-based
		int num_items = shpFile.getNumShapes();
		
		this.numLeafEntries = num_items;
		
		// Shape IDs are 1-based. Shapes with no MBR get no entry, so the returned count can be
		// below numLeafEntries, which holds the shape count.
		try
		{
			while(shpIter <= num_items)
			{
				shape = shpFile.getShape(shpIter);
				
				if(shape != null && shape.getMBR() != null)
				{		
					rec_out.write(RtreeEntry.createShapeRtreeEntry(shpIter, shape.getMBR()));
					entNum++;
				}
				
	            shpIter++;
				
			}// end of while
		} finally
		{
			shpFile.close();
			rec_out.close();
		}
		
		return entNum;
		
	}
 

 protected RandomAccessFile getRTreeFile()
 {
    return this.rtFile;

 }


	
	// this method assumes the entries are already sorted by spatial object location, thus it slices per batchSize
	protected int sliceFilePack(String filename, int batchSize, int level, RtreeEntryOutputStream outputStream, RtreeMetaData meta) 
	                    throws IOException
	{
		int numNodes = 0;
        int numEntries =0;

		RtreeEntry rtEntry=null;
		// The array is reused for every batch. Each node is written to disk before the next batch
		// overwrites it. The last batch may hold fewer than batchSize entries.
		RtreeEntry[] entries = new RtreeEntry[batchSize];
		
		RtreeEntryInputStream rtreeIn= null;
		try
		{

			rtreeIn = (RtreeEntryInputStream)meta.createRecordInputStream(filename);

			rtreeIn.readHeader();
			
			boolean moreEntries =true;
             
			while(moreEntries)
			{
			    numEntries =0;
				while(numEntries < batchSize)
				{
					rtEntry = (RtreeEntry)rtreeIn.read();
					if(rtEntry == null)
					{
						moreEntries = false;
						break;
					}
					else
					   entries[numEntries++]=rtEntry;
				}
				
				if(numEntries> 0)
				{
					RtreeNode rtNode = RtreeNode.createShapeRtreeNode(nxtNodeID++, level, numEntries, entries);
		
					rtNode.writeNode(rtFile, rtNode.getNodeID()*pageSize);
					
					numNodes++;
					// One entry per node, holding its ID and MBR, goes to the output stream. It
					// becomes the input for packing the level above.
					outputStream.write(RtreeEntry.createShapeRtreeEntry(rtNode.getNodeID(), rtNode.getMBR()));
				}

			}
			
		
		} finally 
		{
			try 
			{
				if (rtreeIn != null)
				  rtreeIn.close();

			} catch (IOException ioe) 
			{
				System.out.println("Warning: "+filename+" is not probably closed");
			}
		}
		
 		return numNodes;

	}
	
	
	  protected static boolean sliceFile(String fileName, 
			  int sliceRecNum, LinkedList<String> splitFiles, RtreeMetaData meta) throws IOException 
	{
		boolean result = true;
		RecordInputStream rInput = null;
		RecordOutputStream rOutput = null;
		
		try
		{
			rInput = meta.createRecordInputStream(fileName);
			
			rInput.readHeader();
			int numPerSegment = 0;
			String sliceName = null;
			Record rec = null;
			
			while((rec = rInput.read()) != null)
			{
				// A slice file is only opened when a record arrives for it, so no empty slices are
				// created. The static counter keeps slice names distinct across calls.
				if(numPerSegment == 0)
				{
					sliceName = fileName+"Tmp"+classNumGenerator++;
				    splitFiles.offer(sliceName);
				
				    rOutput = meta.createRecordOutputStream(sliceName);
				    rOutput.writeHeader();
				}

				rOutput.write(rec);
				numPerSegment++;
			
				if(numPerSegment == sliceRecNum)
			   {
				  numPerSegment =0;
				  rOutput.close();
			   }
			}
		}
		finally
		{
			if(rInput != null)
			  rInput.close();

			if(rOutput != null)
			    rOutput.close();
		}
		
		
		 return result;		
	}
	
	  /**
	   * Pack each level of the R-Tree in a bottom up process from the given intermediate file
	   * @param tmpSrcFile the intermediate file holding the entries to pack
	   * @param tmpPackedFile the file receiving the entries of the packed nodes
	   * @param level the level of the nodes being packed
	   * @param numEntries the number of entries in the source file
	   * @return the total number of entries in the pack file, or -1 on failure.
	   * @throws IOException 
	   */
	protected int packLevel(String tmpSrcFile, String tmpPackedFile, int level, int numEntries) 
		throws IOException
	{
		
		int entNum =numEntries;
		int maxChild = 0;
		RtreeEntryOutputStream output = null;
		
		// The slab count is the d-th root of the number of nodes this level needs, rounded up. For
		// 100000 entries, 226 per node and 2 dimensions, ceil(100000/226) = 443 and
		// ceil(sqrt(443)) = 22 slabs.
		int numOfSlabs = (int)Math.ceil( Math.pow(Math.ceil((double)numEntries/numEntryPerNode), 1.0 / this.numDimensions));

		numOfSlabs =numOfSlabs >1 ? numOfSlabs : 2;

		// temporary files used during the whole pack pass at the level
		LinkedList<String> tmpFiles = new LinkedList<String>(); // to keep track of tmp files
		
		LinkedList<String> resultQueue = new LinkedList<String>();
		
		tmpFiles.offer(tmpSrcFile);

 		int result = 0;
 		
 		try
 		{
 			output = RtreeEntryOutputStream.createShpRecordOutputStream(tmpPackedFile);
 			output.setNumberKeys(this.numDimensions);
 			output.writeHeader();
 			
			// Each pass sorts every slice on dimension k and cuts it into ceil(entNum/numOfSlabs)
			// records, never fewer than numEntryPerNode. In the example, pass 0 gives slices of
			// ceil(100000/22) = 4546. Pass 1 gives ceil(4546/22) = 207, raised to 226, so the
			// slices are packed into nodes.
			for(int k=0;k<this.numDimensions && result != -1 && entNum > numEntryPerNode; k++)
			{		
				RtreeMetaData meta = RtreeMetaData.createShapeMetaData(k, this.numDimensions);
				
				// recalculate maxchild at the end of each pass 
				if(entNum %numOfSlabs ==0 )
					   maxChild = entNum/numOfSlabs;
				else
					   maxChild = entNum/numOfSlabs+1;		
				
				entNum= maxChild > numEntryPerNode ? maxChild : numEntryPerNode;
				maxChild = entNum;
						
				// process each tmp file
				while(tmpFiles.size() != 0)
				{
					String slice_tmp = tmpFiles.remove();

					// sort tmp file: record has been already set during read process
					BalancedMergeSort.sort(slice_tmp, pageSize*4, 8, meta);
				
					// packed the file to build R-Tree.
					// at the end of the last level, the slice_tmp will be directed into the intermediate packed file
					if(k==this.numDimensions -1 || maxChild == numEntryPerNode )
					{
						int numNodes = sliceFilePack(slice_tmp, maxChild, level, output, meta);
						if(numNodes != -1)
							result += numNodes;
						else
						{
							result =-1;
							break;
						}
					}
					else 
					{
						sliceFile(slice_tmp, maxChild,  resultQueue,  meta);
					}
					
					// The source file is sorted in place but not deleted here. packRtree deletes
					// it after the level is done.
					if(!slice_tmp.equals(tmpSrcFile))
					{
						boolean status = (new File(slice_tmp)).delete();
						
						if(status == false)
						{
							result=-1;
							break;
						}
					}
					
				}// end of file iteration
				
				tmpFiles.addAll(resultQueue);
				resultQueue.clear();
					
			}
 			
 		}finally 
 		{
			if(output != null)
				 output.close();
           }
	

			// Each packed node adds exactly one entry to the output file, so the node count is
			// also the entry count of the next level up.
			return result;
		
	}// end of method	
	
	
	private  boolean validateTreeParameters()
	{
		boolean result =true;
		
		if(numDimensions < 1 || numDimensions > MAX_DIMENSION)
		   result =false;
		
		if(pageSize < MIN_PAGE_SIZE)
			result = false;
		
		return result;
	}
	
	protected RtreeNode readNode(int nodeid)
	{
		RtreeNode rnode = null;
		
		if(rtFile !=null)
		{
			rnode = RtreeNode.readNode(rtFile, nodeid * pageSize, numDimensions);	
		}
		
		return rnode;
	}
		
	/**
	 * The field order here must match readHeader. The 9 chars take 18 bytes and the five ints 20
	 * bytes, which fits within page 0 since pageSize is above MIN_PAGE_SIZE.
	 */
	protected boolean packHeader() throws IOException
	{
		boolean result = true;

		if(rtFile != null)
        {
        	// write the metadata
        	rtFile.seek(0);

        	rtFile.writeChars(RTREE_HEADER);
        	rtFile.writeInt(numDimensions);
        	rtFile.writeInt(pageSize);
        	rtFile.writeInt(nxtNodeID);
        	rtFile.writeInt(numLeafEntries);
        	rtFile.writeInt(numEntryPerNode);

		}
		else
			result = false;
		
		return result;
	}
	
	protected boolean readHeader() throws IOException
	{
		boolean result = true;

		if(rtFile != null)
        {
        	// read the metadata
        	rtFile.seek(0);
         
        	String rt_header="";
        	for(int i=0;i<RTREE_HEADER.length();i++)
        	{
        		rt_header+=rtFile.readChar();	
        	}
        	
        	if(rt_header.equals(RTREE_HEADER) == false)
        	{
        		result = false;
        	}
        	
        	else
        	{
        		this.numDimensions=rtFile.readInt();
        		this.pageSize=rtFile.readInt();
        		nxtNodeID=rtFile.readInt();
        		numLeafEntries=rtFile.readInt();
        		numEntryPerNode=rtFile.readInt();
        	}
        	
        	// The parameters are still checked when the tag did not match, using whatever values
        	// the fields already held.
        	if(validateTreeParameters() == false)
        		result = false;
		}
		else
			result = false;
		
		return result;
	}
 	protected boolean packRootNode(String tmpSrcFile, int level, RandomAccessFile rtFile) throws IOException
	{
		boolean result = true;
		
		RtreeMetaData meta = RtreeMetaData.createShapeMetaData(0, this.numDimensions);
		
		RtreeEntry rtEntry=null;
		
		RtreeEntry[] entries = new RtreeEntry[numEntryPerNode];
		int numEntries =0;
		
		RtreeEntryInputStream rtreeIn= null;
		try
		{

			rtreeIn = (RtreeEntryInputStream)meta.createRecordInputStream(tmpSrcFile);

			rtreeIn.readHeader();
						
			rtEntry = (RtreeEntry)rtreeIn.read();
             
			while(rtEntry != null)
			{
					entries[numEntries++]=rtEntry;
					rtEntry = (RtreeEntry)rtreeIn.read();
			}
			
			RtreeNode rtree_root = RtreeNode.createShapeRtreeNode(ROOT_NODE_ID, level, numEntries, entries);
			rtree_root.writeNode(rtFile, ROOT_NODE_ID * this.pageSize);
			
			
		}finally 
		{
			try 
			{
				if (rtreeIn != null)
				  rtreeIn.close();
				
				if(!(new File(tmpSrcFile)).delete())
					result = false;
				
			} catch (IOException ioe) 
			{
				System.out.println("Warning: intermediate file "+tmpSrcFile+" might not be deleted");
			}
		}
		
		return result;			
	}
	
	
	protected boolean packRtree(String tmpPackedFile, int numEntries) throws IOException
	{
		
		broadcastMessage("Start building a packed R-Tree");

		String currentFile = tmpPackedFile;

		boolean result = true;
		
		try
		{
			String newFile = tmpPackedFile+"Tmp";
			
			int numLeafEntries=numEntries;
			
			int i=0;
			
			// Levels are packed bottom-up until one file holds no more than numEntryPerNode
			// entries. If the input is already that small, the root is a leaf at level 0.
			// Intermediate files are named base+"Tmp", then base+"Tmp1", and so on.
			while(numLeafEntries > numEntryPerNode)
			{
				// pack each leaf node in a bottom-up fashion
				numLeafEntries = this.packLevel(currentFile, newFile, i++, numLeafEntries);
				
				broadcastMessage("Complete packing R-Tree at level: "+ (i-1));

				(new File(currentFile)).delete();
				
				currentFile = newFile;
				newFile = newFile+i;
			}
			
			// no longer need this tmp file
			if((new File(newFile)).exists())
				  (new File(newFile)).delete();
			
			// The root is written last, at page 1, from the final level file. The loop above
			// ensures that file fits the root's entry array.
			this.packRootNode( currentFile,i, rtFile);
			
			packHeader();
			 
			broadcastMessage("Complete packing R-Tree at root level");
			
		} catch (FileNotFoundException fe) 
		{
			result = false;
	
			if(rtFile!=null)
			{
				 try 
				 {
					rtFile.close();
				} catch (IOException ioe) 
				{

				}
			}
		}

		
		return result;
	} 
	
	/** Called to broadcast a message to some objects (could be GUI) during the R-Tree build
	     Primary objective is to show the progress of the operation
	     
	     @param message a message string typically with information about the on-going operation
	*/
	private void broadcastMessage(String message)
	{
	      setChanged();
	      notifyObservers(message);
	}

}// end of class
