/*
 * Loads resources on demand from packed resource files described by a "/header" stream, and caches
 * each slot's raw bytes and decoded object. The static block reads counts and dimension sizes;
 * init() then reads per-key layout tables and the list of resource files, and it must run once,
 * after every allocate() call, because array sizes include allocCount. A key packs an index in its
 * low 16 bits and a count minus one in its high bits. Direct keys pick one of several slots
 * through the dimensions and defaultIndices; other keys map straight to one slot. Callers set flag
 * bits on slots, and loadThrough walks the files forward from loadPosition, reading the requested
 * records and decoding them by slot kind.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public abstract class ResourceCache
	implements ConstantIds
{

	
	private static final int 		directCount;					// direct slots => 1-1 mapping to slot index
	private static final int 		slotCount;						// flag/index associated slots
	private static int 			  	allocCount;						// slots allocated at runtime
	
	
	/**
	 * Set at the end of init(); a second init() call throws.
	 */
	private static boolean initialized;
	
    private static byte[] 			slotFlags;						// flag of all slot
    private static String[] 		resourceNames;					// resource file names
    private static int[] 			resourceOffsets;				// first slot of each resource file
    private static byte[] 			slotKinds;						// slot kind : decoder used on load
    private static byte[][] 		slotData;						// raw slot bytes
    private static Object[] 		slotObjects;					// decoded slot objects
    private static int []	 		slotIndex;						// key index => slot
    
    
    /**
     * Slot number of the next unread record in the open stream; closeStream() resets it to 0.
     */
    private static int 				loadPosition;
    private static DataInputStream 	stream;
    /**
     * Size of each index dimension, as read from the header; direct keys combine these into slot
     * offsets.
     */
    private static byte[] 			dimensions;
    /**
     * Current index chosen for each dimension; starts at all zeros, and rebuildIndex() uses it to
     * pick the slot for every direct key.
     */
    private static byte[] 			defaultIndices;
    /**
     * Per direct key, an optional table mapping an index combination to a slot offset, so that
     * combinations can share slots.
     */
    private static byte[][] 		valueTables;
    /**
     * Per direct key, the dimension numbers it varies over, or null for a key with a single slot.
     */
    private static byte[][] 		indexTables;
    /**
     * First slot of each direct key, counted from directCount; entry k+1 minus entry k is key k's
     * slot count.
     */
    private static int[] 			firstSlots;
    /**
     * Owning direct key of each file slot; decodeSlot reads the slot kind through it.
     */
    private static int[] 			slotResourceIndex;
    
    
    
	/**
	 * Example: key 0x00030005 gives count 4.
	 */
	public static final int countOf(int key)
	{
		return (key >>> 16) + 1;
	}
	/**
	 * Example: key 0x00030005 gives index 5.
	 */
	public static final int indexOf(int key)
	{
		return (key & 0x0000FFFF);
	}

    
    
    
    
    
    /**
     * Header layout: direct key count, slot count, dimension count, then one size byte per
     * dimension.
     */
    static
    {
        int direct;
        int slots;
        try
        {
            ResourceCache.stream = new DataInputStream( "/header".getClass().getResourceAsStream("/header"));
            direct = ResourceCache.stream.readInt();
            slots = ResourceCache.stream.readInt();
            ResourceCache.dimensions = new byte[ ResourceCache.stream.readUnsignedByte()];
            ResourceCache.defaultIndices = new byte[ ResourceCache.dimensions.length];
            // The pre-increment loop runs i from 0 to length-1.
            for (int i = -1; ++i < ResourceCache.dimensions.length;)
            {
                ResourceCache.dimensions[i] = (byte) ResourceCache.stream.readUnsignedByte();
            }
        }
        catch (Exception e) 
        {
        	 // A missing or unreadable header leaves both counts at zero, so init() allocates
        	 // empty tables.
        	 slots = 0;
             direct = 0;
		}
        directCount = direct;
        slotCount = slots;
        
    }

    

    /**
     * Continues reading the header stream left open by the static block, so it depends on that
     * read position.
     */
    public static void init()
    {
        if (ResourceCache.initialized) 
        {
            throw new RuntimeException("RM already initialized");
        }
        try
        {
            Class.forName("l");
            ResourceCache.slotKinds = new byte[ ResourceCache.directCount];
            ResourceCache.firstSlots = new int[ ResourceCache.directCount + 1];
            ResourceCache.slotResourceIndex = new int[ ResourceCache.slotCount];
            ResourceCache.slotFlags = new byte[ ResourceCache.slotCount +allocCount];
            ResourceCache.slotData = new byte[  ResourceCache.slotCount +allocCount][];
            ResourceCache.slotObjects = new Object[  ResourceCache.slotCount +allocCount];
            ResourceCache.slotIndex = new int[  ResourceCache.directCount +  ResourceCache.slotCount+allocCount];
            ResourceCache.valueTables = new byte[  ResourceCache.directCount][];
            ResourceCache.indexTables = new byte[  ResourceCache.directCount][];
          
            // index runs from directCount up through each key's slots; the update clause stores
            // firstSlots[dc] after ++dc, so firstSlots[directCount] ends up at the end of the file
            // slots.
            for (int dc = 0,  index = ResourceCache.firstSlots[dc] = ResourceCache.directCount; dc < ResourceCache.directCount; ResourceCache.firstSlots[dc] = index)
            {
                int dp = 1;
                int di = 0;
                final int flags = ResourceCache.stream.readUnsignedByte();
                
             
                if ((flags & 0x1) != 0) // slot kind
                {
                    ResourceCache.slotKinds[dc] = (byte) ResourceCache.stream.readUnsignedByte();
                }
             
                if ((flags & 0x2) != 0) // index table
                {
                    ResourceCache.indexTables[dc] = new byte[ResourceCache.stream.readUnsignedByte()];
                    ResourceCache.stream.readFully(ResourceCache.indexTables[dc]);
                    int ip = -1;
                    while (++ip < ResourceCache.indexTables[dc].length)
                    {
                        // dp becomes the product of the sizes of the listed dimensions, e.g.
                        // dimensions {3,2} with table {0,1} gives 6 combinations.
                        dp *= ResourceCache.dimensions[ResourceCache.indexTables[dc][ip]];
                    }
                    if ((flags & 0x4) != 0) // one slot per index combination
                    {
                        // Each combination gets its own slot, so this key owns dp slots (6 in the
                        // example above).
                        di = dp - 1;
                    }
                    else if (dp > 1) // value table maps index combinations to slots, di becomes the highest value
                    {
                       
                    	// The key owns as many slots as the largest value-table entry plus one;
                    	// for example, entries {0,1,1,0,2,2} give 3 slots.
                    	ResourceCache.stream.readFully( ResourceCache.valueTables[dc] = new byte[dp]);  
                        for (int k = ResourceCache.valueTables[dc].length; --k >= 0; )
                        {
                            if (ResourceCache.valueTables[dc][k] > di)
                            {
                                di = ResourceCache.valueTables[dc][k];
                            }
                        }
                    }
                }
                // di+1 iterations, one per slot owned by this key; a key with no index table gets
                // exactly one slot.
                while (di-- >= 0)
                {
                    ResourceCache.slotResourceIndex[index++ - ResourceCache.directCount] = dc;
                }
                ++dc;
            }
            // Keys past the direct range, including allocated ones, map one-to-one: key
            // directCount+j maps to slot j.
            for (int j = ResourceCache.slotCount+allocCount; --j >= 0;)
            {
        
                ResourceCache.slotIndex[ ResourceCache.directCount + j] = j;
            }
           
            ResourceCache.resourceNames = new String[ ResourceCache.stream.readUnsignedShort()];
            ResourceCache.resourceOffsets = new int[ ResourceCache.resourceNames.length + 1];
            
            for (int m = -1; ++m < ResourceCache.resourceNames.length;)
            {
                ResourceCache.resourceNames[m] =  ResourceCache.stream.readUTF();
                // resourceOffsets is a running sum of each file's record count, so file m holds
                // slots resourceOffsets[m] up to resourceOffsets[m+1]-1.
                ResourceCache.resourceOffsets[m + 1] =  ResourceCache.stream.readInt() + ResourceCache.resourceOffsets[m];
            }
            ResourceCache.stream.close();
        }
        catch (Exception e) {}
        ResourceCache.rebuildIndex();
        ResourceCache.initialized = true;
        ResourceCache.stream = null;
    }

    /**
     * Changing one dimension's index retargets every direct key that uses it at once.
     */
    public static void setDefaultIndex(final int index, final int value)
    {
        ResourceCache.defaultIndices[index] = (byte)value;
        ResourceCache.rebuildIndex();
    }

    public static void rebuildIndex()
    {
        // The empty loop body does all its work in the update clause: it converts each direct
        // key's resolved position to a slot number.
        for (int i = ResourceCache.directCount;  --i >= 0; ResourceCache.slotIndex[i] = ResourceCache.resolveOffset(i) - ResourceCache.directCount)
        {
        }
    }

    public static void setSlotFlags( int key, final int value)
    {
        ResourceCache.slotFlags[ResourceCache.slotIndex[indexOf(key)]] = (byte)value;
    }

    /**
     * Each key index in the range gets the same value; kino stays below 65536, so indexOf returns
     * it unchanged.
     */
    public static void setSlotFlagsRange( int key, final int value)
    {
    	int kino = indexOf(key);
    	int count= countOf(key);
        while (--count >= 0)
        {
            ResourceCache.setSlotFlags(kino++, value);
        }
    }

    public static int resolveOffset(final int slot)
    {
        return resolveOffset(slot, ResourceCache.defaultIndices);
    }

    /**
     * Mixed-radix sum with the first listed dimension lowest: with dimensions {3,2}, table {0,1}
     * and indices {2,1}, offset = 2 + 3*1 = 5, and it is then passed through the value table if
     * there is one.
     */
    public static int resolveOffset(final int slot, final byte[] indices)
    {
        final byte[] indexTable =  ResourceCache.indexTables[slot];
        int dp = 1, offset = 0;
        int i = -1;
        if (indexTable != null)
        {
            while (++i < indexTable.length)
            {
                offset += dp * indices[indexTable[i]];
                dp *= ResourceCache.dimensions[indexTable[i]];
            }
            if ( ResourceCache.valueTables[slot] != null)
            {
                offset =  ResourceCache.valueTables[slot][offset];
            }
        }
        return ResourceCache.firstSlots[slot] + offset;
    }

    /**
     * flags 0x1 drops the raw bytes and 0x2 drops the decoded object; a direct key clears every
     * slot it owns, whatever the current default indices.
     */
    public static void clearSlot( int key, final int flags)
    {
        int count, offset;
        if ((offset = indexOf(key)) < ResourceCache.directCount)
        {
            offset =  ResourceCache.firstSlots[offset];
            count =  ResourceCache.firstSlots[indexOf(key) + 1] - offset;
            offset -=  ResourceCache.directCount;
        }
        else
        {
            count = 1;
            offset =  ResourceCache.slotIndex[offset];
        }
        while (--count >= 0)
        {
            if ((flags & 0x2) != 0x0)
            {
                 ResourceCache.slotObjects[offset] = null;
            }
            if ((flags & 0x1) != 0x0)
            {
                 ResourceCache.slotData[offset] = null;
            }
            ++offset;
        }
    }

    /**
     * Marks slots in bits 2-3; the next loadThrough clears the marked data or object unless the
     * same bit is requested in bits 0-1.
     */
    public static void orSlotFlags( int key, final int value)
    {
        int slot;
        if ((slot = indexOf(key)) < ResourceCache.directCount)
        {
            for (slot =  ResourceCache.firstSlots[slot]; slot <  ResourceCache.firstSlots[indexOf(key) + 1]; ++slot)
            {
                ResourceCache.slotFlags[slot - ResourceCache.directCount] |= value << 2;
            }
        }
        else
        {
            ResourceCache.slotFlags[ResourceCache.slotIndex[slot]] |= value << 2;
        }
    }

    public static void orSlotFlagsRange(int key, final int flags)
    {
    	int kino = indexOf(key);
    	int count= countOf(key);
        while (--count >= 0)
        {
            ResourceCache.orSlotFlags(kino++, flags);
        }
    }

    public static void setSlotObject( int key, final Object object)
    {
        ResourceCache.slotObjects[ResourceCache.slotIndex[indexOf(key)]] = object;
    }

    public static byte[] getSlotData( int key)
    {
        return  ResourceCache.slotData[ ResourceCache.slotIndex[indexOf(key)]];
    }

    /**
     * Decodes lazily from cached bytes when there is no object yet; returns null if neither is
     * cached.
     */
    public static Object getObject( int key)
    {
        key = indexOf(key);
        Object object;
        if ((object =  ResourceCache.slotObjects[ ResourceCache.slotIndex[key]]) == null && ResourceCache.slotData[ResourceCache.slotIndex[key]] != null)
        {
            decodeSlot( ResourceCache.slotIndex[key],  ResourceCache.slotData[ResourceCache.slotIndex[key]]);
            object =  ResourceCache.slotObjects[ ResourceCache.slotIndex[key]];
        }
        return object;
    }

    /**
     * A slot whose kind does not decode to an Image makes this cast throw ClassCastException.
     */
    public static Image getImage( int key)
    {
        return (Image)getObject(key);
    }

    public static String getString( int key)
    {
        return (String)getObject(key);
    }

    /**
     * Forces bit 0x1 so the bytes survive the pass. If they were not cached before and the caller
     * did not ask to keep them, they are dropped again after being returned.
     */
    public static byte[] loadData( int key, final int flags) throws Exception
    {
        final int slot =  ResourceCache.slotIndex[indexOf(key)];
        final boolean flag = ResourceCache.slotData[slot] == null;
        ResourceCache.setSlotFlags(key, flags | 0x1);
        // This also loads any other flagged slots between loadPosition and this slot, and it only
        // moves forward from loadPosition.
        loadThrough(slot);
        final byte[] slotData =  ResourceCache.slotData[slot];
        if (flag && (flags & 0x1) == 0x0)
        {
             ResourceCache.slotData[slot] = null;
        }
        return slotData;
    }

    public static Object loadObject( int key, final int flags) throws Exception
    {
        final int slot =  ResourceCache.slotIndex[indexOf(key)];
        final boolean flag = ResourceCache.slotObjects[slot] == null;
        ResourceCache.setSlotFlags(key, flags | 0x2);
        loadThrough(slot);
        final Object slotObject =  ResourceCache.slotObjects[slot];
        if (flag && (flags & 0x2) == 0x0)
        {
            ResourceCache.slotObjects[slot] = null;
        }
        return slotObject;
    }

    /**
     * Processes all flagged file slots still ahead of loadPosition, then rewinds so the next load
     * starts again from the first file.
     */
    public static void reset() throws Exception
    {
        loadThrough(ResourceCache.slotCount-1);
        closeStream();
    }

    public static void closeStream()
    {
        if ( ResourceCache.stream != null)
        {
            try
            {
             ResourceCache.stream.close();
            }
            catch (IOException ex) {}
             ResourceCache.stream = null;
        }
        ResourceCache.loadPosition = 0;
    }

    private static void loadThrough(final int last) throws Exception
    {
        int bundle = -1;
        for (int j = ResourceCache.slotFlags.length; --j >= 0;)
        {
            // Bits marked for clearing (bits 2-3 shifted down) that are not currently requested.
            final int flags = (ResourceCache.slotFlags[j] >> 2 & ~ResourceCache.slotFlags[j]);
            // Allocated slots lie past slotCount and keep their bytes here; only their objects can
            // be cleared.
            if ((flags & 0x1) != 0x0 && j < ResourceCache.slotCount)
            {
                ResourceCache.slotData[j] = null;
            }
            if ((flags & 0x2) != 0x0)
            {
                ResourceCache.slotObjects[j] = null;
            }
            ResourceCache.slotFlags[j] &= 0x3;
        }
        // Finds the file holding loadPosition; when loadPosition sits exactly on a boundary, the
        // loop below moves on to the next file.
        do
        {
            ++bundle;
        }
        while ( ResourceCache.resourceOffsets[bundle + 1] <  ResourceCache.loadPosition);
        int i;
        for (i =  ResourceCache.loadPosition - 1; ++i <= last; )
        {
            // At a file boundary the record count restarts, so loadPosition is set to i and the
            // old stream is closed.
            if (i == ResourceCache.resourceOffsets[bundle + 1])
            {
                 ResourceCache.loadPosition = i;
                ++bundle;
                if ( ResourceCache.stream != null)
                {
                     ResourceCache.stream.close();
                    ResourceCache.stream = null;
                }
            }
            final boolean needObject = ResourceCache.slotObjects[i] == null && (ResourceCache.slotFlags[i] & 0x2) != 0x0;
            final boolean flag = ResourceCache.slotData[i] == null && ((ResourceCache.slotFlags[i] & 0x1) != 0x0 || needObject);
            byte[] array;
            if (flag)
            {
                if ( ResourceCache.stream == null)
                {
                     ResourceCache.stream = new DataInputStream( ResourceCache.resourceNames.getClass().getResourceAsStream( ResourceCache.resourceNames[bundle]));
                }
                // Records are an int length followed by that many bytes; the records between
                // loadPosition and i are read and discarded to reach slot i.
                for (int skip = i -  ResourceCache.loadPosition; --skip >= 0;  ResourceCache.stream.readFully(new byte[ ResourceCache.stream.readInt()]))
                {
                }
                 ResourceCache.stream.readFully(array = new byte[ ResourceCache.stream.readInt()]);
                GameCanvas.loadProgress++;
                 ResourceCache.loadPosition = i + 1;
            }
            else
            {
                array = ResourceCache.slotData[i];
            }
            if ((ResourceCache.slotFlags[i] & 0x1) != 0x0)
            {
                ResourceCache.slotData[i] = array;
            }
            if (needObject)
            {
                decodeSlot(i, array);
            }
            // Clearing the flags means a slot is only loaded again if a later request sets them.
            ResourceCache.slotFlags[i] = 0;
        }
        ResourceCache.rebuildIndex();
    }

    private static void decodeSlot(final int slot,final byte[] data)
    {
        Object object = null;
        // The kind belongs to the direct key that owns the slot, so every slot of that key decodes
        // the same way.
        switch ( ResourceCache.slotKinds[ResourceCache.slotResourceIndex[slot]])
        {
            case 1:
            {
                object = Image.createImage(data, 0, data.length);
                break;
            }
            case 2:
            case 4:
            case 3:
            {
                // Kinds 2, 3 and 4 decode to the same int array.
                object = ResourceCache.bytesToInts(data);
                break;
            }
            case 5:
            {
                try
                {
                    object = new String(data, "UTF-8");
                    break;
                }
                catch (Exception e)
                {
                    // A failed UTF-8 decode leaves the object null.
                    break;
                }
            }
            default:
            {
                object = data;
                break;
            }
        }
         ResourceCache.slotObjects[slot] = object;
    }

    public static int allocate( int countSlot)
    {
    	allocCount +=countSlot;
        // Example: with directCount 10, slotCount 50 and allocCount 0, allocate(3) returns index
        // 60 with 2 in the high bits, which countOf reads as 3 keys.
        return (ResourceCache.directCount+ ResourceCache.slotCount+allocCount-countSlot) | (countSlot-1 << 16);
    }
    
    public static int allocateOne()
    {
    	return allocate(1);
    }
    
    /**
     * Example: bytes {0,0,1,2} give 0x0102 = 258; each group of four bytes fills one int.
     */
    public static int[] bytesToInts( byte[] buffer)
    {
        final int[] tokens = new int[buffer.length >> 2];
        int i = buffer.length;
        while (i > 0)
        {
            // big-endian ints, read from the end of the buffer
            tokens[--i >> 2] = ((buffer[i--] & 0xFF) | (buffer[i--] & 0xFF) << 8 | (buffer[i--] & 0xFF) << 16 | (buffer[i] & 0xFF) << 24);
        }
        return tokens;
    }
}
