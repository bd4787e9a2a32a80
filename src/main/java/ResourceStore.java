/*
 * Loads packed resources on demand and caches their raw bytes and decoded objects. The static
 * block reads counts and axis sizes from /header, and initialize reads each slot's layout and the
 * resource file list. Ids below slotCount name slots whose current object is picked by the axis
 * values set through setDefault; higher ids name objects directly, with a count minus one packed
 * in the upper 16 bits. Callers set request flags, and getBytes or loadObject run loadUpTo, which
 * reads flagged records in file order and decodes them by slot kind.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public abstract class ResourceStore implements Constants {
    private static final int slotCount;
    private static final int objectCount;
    /**
     * initialize sizes the per-object arrays with this, so only ids allocated before it have
     * storage.
     */
    private static int allocatedCount;
    private static boolean initialized;
    private static byte[] slotFlags;
    private static String[] resourceNames;
    private static int[] resourceOffsets;
    private static byte[] slotKinds;
    private static byte[][] slotData;
    private static Object[] slotObjects;
    private static int[] slotIndex;
    /**
     * Index of the next unread record; earlier records are read again only after closeReader
     * resets it to 0.
     */
    private static int loadedUpTo;
    private static DataInputStream reader;
    private static byte[] dimensions;
    private static byte[] slotValues;
    private static byte[][] valueTables;
    private static byte[][] axisIndices;
    private static int[] firstSlot;
    private static int[] slotToObject;

    static {int L, M;
try{reader=new DataInputStream("/header".getClass().getResourceAsStream("/header"));L=reader.readInt();M=reader.readInt();dimensions=new byte[reader.readUnsignedByte()];slotValues=new byte[dimensions.length];
   for(int i=-1;++i<dimensions.length;){dimensions[i]=(byte)reader.readUnsignedByte();}
}catch(Exception _e){M=L=0;}
slotCount=L;objectCount=M;}
    // Reads the slot table and the resource file index that follow the header counts.
    public static void initialize() { int i, f; if ( initialized ) { throw new RuntimeException( "RM already initialized" ); } try { Class.forName( "Constants" ); slotKinds = new byte[slotCount]; firstSlot = new int[slotCount + 1]; slotToObject = new int[objectCount]; slotFlags = new byte[objectCount + allocatedCount]; slotData = new byte[objectCount + allocatedCount][]; slotObjects = new Object[objectCount + allocatedCount]; slotIndex = new int[slotCount + objectCount + allocatedCount]; valueTables = new byte[slotCount][]; axisIndices = new byte[slotCount][]; for ( i = 0x0, f = slotCount; ; ) { int j, k = 1, l = 0x0, n = 0x0; firstSlot[i] = f; if ( i >= slotCount ) { break; } if ( ( ( n = reader.readUnsignedByte() ) & 0x1 ) != 0 ) { slotKinds[i] = (byte)reader.readUnsignedByte(); } if ( ( n & 0x2 ) != 0 ) { reader.readFully( axisIndices[i] = new byte[reader.readUnsignedByte()] ); for ( j = -1; ++j < axisIndices[i].length; k *= dimensions[axisIndices[i][j]] ); if ( ( n & 0x4 ) != 0 ) { l = k - 0x1; } else if ( k > 0x1 ) { byte[] b; reader.readFully( b = valueTables[i] = new byte[k] ); for ( j = b.length; --j >= 0x0; ) { if ( b[j] > l ) { l = b[j]; } } } } for ( ; l-- >= 0x0; ) { slotToObject[f++ - slotCount] = i; } ++i; } for ( i = objectCount + allocatedCount; --i >= 0x0; ) { slotIndex[i + slotCount] = i; } resourceNames = new String[reader.readUnsignedShort()]; resourceOffsets = new int[resourceNames.length + 1]; for ( i = -1; ++i < resourceNames.length; ) { resourceNames[i] = reader.readUTF(); resourceOffsets[i + 1] = reader.readInt() + resourceOffsets[i]; } reader.close(); } catch ( Exception e ) { } rebuildIndex(); initialized = true; reader = null; }
    public static void setDefault(int slot, int value) { slotValues[slot] = (byte)value; rebuildIndex(); }
    public static void rebuildIndex() { for ( int i = slotCount; --i >= 0x0; ) { slotIndex[i] = slotOffset( i ) - slotCount; } }
    public static void setSlotFlag(int i, int j) { slotFlags[slotIndex[i & 0xffff]] = (byte)j; }
    public static void setSlotFlagsRange(int i, int j) { int k = i >>> 16; for ( i &= 0xffff; k-- >= 0x0; ) { setSlotFlag( i++, j ); } }
    public static int slotOffset(int slot) { return slotOffset( slot, slotValues ); }
    /**
     * Axis values form a mixed-radix number, first axis fastest: dimensions 2 and 3 with values 1
     * and 2 give 1 + 2 * 2 = 5, which a value table, when present, maps to a variant before
     * firstSlot is added.
     */
    public static int slotOffset(int index, byte[] data) { byte[] i = axisIndices[index]; int k = 0; if ( i != null ) { for ( int j = 1, l = -1; ++l < i.length; j *= dimensions[i[l]] ) { k += j * data[i[l]]; } if ( valueTables[index] != null ) { k = valueTables[index][k]; } } return firstSlot[index] + k; }
    /**
     * Bit 1 of j drops decoded objects and bit 0 raw bytes, for every object of a slot id or the
     * one object of an object id.
     */
    public static void setSlotState(int i, int j) { int k, l; if ( ( i &= 0xffff ) < slotCount ) { k = firstSlot[i] - slotCount; l = firstSlot[i + 1] - firstSlot[i]; } else { k = slotIndex[i]; l = 0x1; } for ( ; --l >= 0x0; k++ ) { if ( ( j & 0x2 ) != 0 ) { slotObjects[k] = null; } if ( ( j & 0x1 ) != 0 ) { slotData[k] = null; } } }
    /**
     * Shifting j left two places sets release bits, which loadUpTo turns into drops only for
     * objects not also requested in the low two bits.
     */
    public static void markSlotFlags(int i, int j) { int k; if ( ( i &= 0xffff ) < slotCount ) { for ( j <<= 2, k = firstSlot[i]; k < firstSlot[i + 1]; ) { slotFlags[k++ - slotCount] |= j; } } else { slotFlags[slotIndex[i]] |= ( j <<= 2 ); } }
    public static void markSlotFlagsRange(int i, int j) { int k = i >>> 16; for ( i &= 0xffff; k-- >= 0x0; ) { markSlotFlags( i++, j ); } }
    public static void setObject(int i, Object j) { slotObjects[slotIndex[i & 0xffff]] = j; }
    /**
     * Decodes only from raw bytes already held, and gives null without them; it never reads the
     * files.
     */
    public static Object getObject(int i) { Object j; if ( ( j = slotObjects[slotIndex[i &= 0xffff]] ) == null && slotData[slotIndex[i]] != null ) { decodeSlot( slotIndex[i], slotData[slotIndex[i]] ); return slotObjects[slotIndex[i]]; } return j; }
    public static Image getImage(int i) { return (Image)getObject( i ); }
    public static String getString(int i) { return (String)getObject( i ); }
    /**
     * Requests raw bytes plus the flags in j and reads through this object; bytes not held
     * beforehand are dropped again unless bit 0 of j asks to keep them, though the array is still
     * returned.
     */
    public static byte[] getBytes(int i, int j) throws Exception { int k; boolean l; byte[] b; k = slotIndex[( i &= 0xffff )]; l = slotData[k] == null; setSlotFlag( i, j | 0x1 ); loadUpTo( k ); b = slotData[k]; if ( l && ( j & 0x1 ) == 0x0 ) { slotData[k] = null; } return b; }
    public static Object loadObject(int i, int j) throws Exception { int k; boolean l; Object o; k = slotIndex[( i &= 0xffff )]; l = slotObjects[k] == null; setSlotFlag( i, j | 0x2 ); loadUpTo( k ); o = slotObjects[k]; if ( l && ( j & 0x2 ) == 0x0 ) { slotObjects[k] = null; } return o; }
    /**
     * Runs every pending request and release through the last object, then rewinds so the next
     * read starts at the first file.
     */
    public static void unloadAll() throws Exception { loadUpTo( objectCount - 0x1 ); closeReader(); }
    public static void closeReader() { if ( reader != null ) { try { reader.close(); } catch ( IOException e ) { } reader = null; } loadedUpTo = 0x0; }
    // Drops released slots, then reads every flagged slot up to the given index from the resource files in order.
    private static void loadUpTo(int i) throws Exception { int j, k; for ( j = slotFlags.length; --j >= 0x0; ) { if ( ( ( k = slotFlags[j] >> 2 & ~slotFlags[j] ) & 0x1 ) != 0 ) { if ( j < objectCount ) { slotData[j] = null; } } if ( ( k & 0x2 ) != 0 ) { slotObjects[j] = null; } slotFlags[j] &= 0x3; } j = -1; do { ++j; } while ( resourceOffsets[j + 1] < loadedUpTo ); k = loadedUpTo - 0x1; while ( ++k <= i ) { boolean mustRead, mustDecode; byte[] data; if ( k == resourceOffsets[j + 1] ) { loadedUpTo = k; ++j; if ( reader != null ) { reader.close(); reader = null; } } mustDecode = slotObjects[k] == null && ( slotFlags[k] & 0x2 ) != 0; mustRead = slotData[k] == null && ( ( slotFlags[k] & 0x1 ) != 0 || mustDecode ); if ( mustRead ) { if ( reader == null ) { reader = new DataInputStream( resourceNames.getClass().getResourceAsStream( resourceNames[j] ) ); } for ( int l = k - loadedUpTo; --l >= 0x0; ) { reader.readFully( new byte[reader.readInt()] ); } reader.readFully( data = new byte[reader.readInt()] ); loadedUpTo = k + 0x1; } else { data = slotData[k]; } if ( ( slotFlags[k] & 0x1 ) != 0 ) { slotData[k] = data; } if ( mustDecode ) { decodeSlot( k, data ); } slotFlags[k] = 0x0; } rebuildIndex(); }
    public static final int countOf(int seg) { return (seg >>> 16) + 0x1; }
    public static final int indexOf(int seg) { return seg & 0xffff; }
    /**
     * The owning slot's kind picks the decoding: 1 an Image, 2 to 4 an int array, 5 a UTF-8 String
     * or null on failure, any other value the raw bytes.
     */
    private static void decodeSlot(int slot, byte[] raw) { Object val; switch ( slotKinds[slotToObject[slot]] ) { case 1: val = Image.createImage( raw, 0x0, raw.length ); break; case 2: case 3: case 4: val = toIntArray( raw ); break; case 5: try { val = new String( raw, "UTF-8" ); } catch ( Exception e ) { val = null; } break; default: val = raw; } slotObjects[slot] = val; }
    /**
     * Packs each four bytes big-endian, so bytes 0, 0, 1, 2 give 258.
     */
    public static int[] toIntArray(byte[] raw) { int[] out; out = new int[raw.length >> 2]; for ( int i = raw.length; i > 0; ) { out[--i >> 2] = ( raw[i--] & 0xff ) | ( raw[i--] & 0xff ) << 8 | ( raw[i--] & 0xff ) << 16 | ( raw[i] & 0xff ) << 24; } return out; }
    /**
     * New ids follow all slot and object ids: with slotCount 10, objectCount 50 and none
     * allocated, allocate(3) returns 60 with 2 in the upper 16 bits and advances allocatedCount to
     * 3.
     */
    public static int allocate(int count) { int i = allocatedCount++ + ( objectCount + slotCount ); allocatedCount += count - 0x1; return i | ( count - 0x1 << 16 ); }
    public static int nextSlotId() { return allocate( 0x1 ); }
}
