/*
 * Builds Micro3D figures and their textures from the resource store. loadFigure reads a figure's
 * texture ids and model, queues both in entries and may load an action table; applyTextures later
 * resolves every queued id for a level, builds each needed texture once and assigns them.
 * getTextures builds a separate set of recoloured textures for a slot and colour mode, passing
 * each texture's bytes through permuteTexels before the Texture is made.
 */
import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Texture;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

public final class TextureLoader implements LookupTables, Constants {
    /**
     * Holds pairs in order, a Figure then its int[] of texture ids; both passes of applyTextures
     * read two elements at a time, so additions must keep that pairing.
     */
    private static Vector entries = new Vector();
    /**
     * Set only by applyTextures when TEXTURE_IDS index 0 is used; getTextures hands it out for id
     * 1, so it is null until such a call.
     */
    private static Texture firstTexture;
    /**
     * Replaced on each loadFigure call and set to null when the figure has no actions, so read it
     * before loading the next figure.
     */
    public static ActionTable actionTable;
    
    private static final int[] paletteCounts = { 0x71, 0x56, 0x71 };
    /**
     * Maps a modeId to a permuteTexels case; colorCount, its length, bounds modeId.
     */
    private static final int[] modeTable = { 24, 26, 25, 5, 2, 1, 18 };
    
    public static final int colorCount = modeTable.length;
    
    /**
     * An exact match wins, searched from the end so the last duplicate is taken. Otherwise an
     * entry matches when its remainder by 65536 equals textureId and its quotient equals level +
     * 1: at level 2 an entry of 3 * 65536 + 40 matches id 40. Gives -1 when nothing matches.
     */
    private static int findTextureIndex( int textureId, int level ) {
        int i;
        for ( i = LookupTables.TEXTURE_IDS.length; i-- > 0; ) {
            if ( textureId == LookupTables.TEXTURE_IDS[i] ) {
                return i;
            }
        }
        for ( i = LookupTables.TEXTURE_IDS.length; i-- > 0; ) {
            if ( textureId == LookupTables.TEXTURE_IDS[i] % 65536
                    && LookupTables.TEXTURE_IDS[i] / 65536 == level + 1 ) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * The first pass collects every texture any queued figure uses, so each is built once and
     * shared by all figures. Texture i is read from key 589877+i. Index 0 is kept for
     * getTextures, then the queue is emptied and the store rewound.
     */
    public static void applyTextures( int level ) throws Exception {
        Texture[] texArr;
        int[] texIndices;
        boolean[] usedTextures = new boolean[LookupTables.TEXTURE_IDS.length];
        Figure figure;
        Enumeration enumeration = entries.elements();
        while ( enumeration.hasMoreElements() ) {
            enumeration.nextElement();
            texIndices = (int[])enumeration.nextElement();
            for ( int i = texIndices.length, found; i-- > 0; ) {
                if ( ( found = findTextureIndex( texIndices[i], level ) ) >= 0 ) {
                    usedTextures[found] = true;
                }
            }
        }
        texArr = new Texture[LookupTables.TEXTURE_IDS.length];
        for ( int i = 0; i < LookupTables.TEXTURE_IDS.length; ++i ) {
            if ( usedTextures[i] ) {
                // Flags 0 mean the bytes are not kept in the store once read, unless they were
                // already held.
                texArr[i] = new Texture( ResourceStore.getBytes( 589877 + i, 0 ),
                        true );
                if ( i == 0 ) {
                    firstTexture = texArr[i];
                }
            }
        }
        enumeration = entries.elements();
        while ( enumeration.hasMoreElements() ) {
            figure = (Figure)enumeration.nextElement();
            texIndices = (int[])enumeration.nextElement();
            Texture[] figureTextures = new Texture[texIndices.length];
            for ( int i = texIndices.length, found; i-- > 0; ) {
                if ( ( found = findTextureIndex( texIndices[i], level ) ) >= 0 ) {
                    // Ids that match no entry leave null at that position of the figure's array.
                    figureTextures[i] = texArr[found];
                }
            }
            figure.setTexture( figureTextures );
        }
        entries.removeAllElements();
        ResourceStore.unloadAll();
    }
    
    /**
     * The record at resourceKey holds a count byte, that many int texture ids and a flag byte; the
     * model comes from resourceKey + 1 and, when the flag is 1, actions from resourceKey + 2. The
     * figure gets no textures until applyTextures runs.
     */
    public static Figure loadFigure( int resourceKey ) throws Exception {
        byte hasActions;
        DataInputStream in = new DataInputStream( new ByteArrayInputStream(
                ResourceStore.getBytes( resourceKey, 0 ) ) );
        int[] idx = new int[in.readByte()];
        for ( int i = 0; i < idx.length; ++i ) {
            idx[i] = in.readInt();
        }
        hasActions = in.readByte();
        in.close();
        Figure fig = new Figure( ResourceStore.getBytes( resourceKey + 1, 0 ) );
        entries.addElement( fig );
        entries.addElement( idx );
        actionTable = null;
        if ( hasActions == 1 ) {
            actionTable = new ActionTable( ResourceStore.getBytes( resourceKey + 2, 0 ) );
        }
        return fig;
    }
    
    /**
     * slot must be 0..2 to index paletteCounts, and modeId below colorCount. The header at
     * 393260+slot*2 holds a count byte, then that many int values.
     */
    public static Texture[] getTextures( int slot, int modeId ) throws Exception {
        byte[] raw;
        int min = 0;
        DataInputStream in = new DataInputStream( new ByteArrayInputStream(
                ResourceStore.getBytes( 393260 + slot * 2, 0 ) ) );
        int[] textureIds = new int[in.readByte()];
        Texture[] out = new Texture[textureIds.length];
        // The ids are read afterwards from the byte array already wrapped, so rewinding the store
        // does not affect them.
        ResourceStore.unloadAll();
        for ( int i = 0; i < out.length; ++i ) {
            textureIds[i] = in.readInt();
        }
        in.close();
        // textures are loaded in ascending order of their values
        while ( true ) {
            // Each pass loads the unloaded entry with the smallest id, and the first pass finding
            // none returns: ids 5, 1, 3 load index 1, then 2, then 0. Equal ids are each loaded,
            // lowest index first, as separate textures.
            min = 0;
            int minVal = Integer.MAX_VALUE;
            for ( int i = 0; i < out.length; ++i ) {
                // an unloaded texture with a smaller value
                if ( out[i] == null && minVal > textureIds[i] ) {
                    minVal = textureIds[i];
                    min = i; // the texture index with the smallest value
                }
            }
            if ( minVal < Integer.MAX_VALUE ) { // found a texture to load
                if ( minVal == 1 ) { // reuse the texture loaded by applyTextures
                    out[min] = firstTexture;
                } else {
                    // Level 0 means only a plain entry or one whose quotient by 65536 is 1 can
                    // match; the fresh bytes are recoloured before the Texture is built.
                    raw = ResourceStore.getBytes( 589877
                            + findTextureIndex( minVal, 0 ), 0 );
                    permuteTexels( raw, modeTable[modeId], paletteCounts[slot] );
                    out[min] = new Texture( raw, true );
                }
            }
            if ( minVal == Integer.MAX_VALUE ) { // every texture loaded
                ResourceStore.unloadAll(); // close again
                return out;
            }
        }
    }
    
    // Remaps the colour channels of the first count palette entries according to mode.
    private static void permuteTexels(
                byte[] raw,
                int mode,
                int count) {
        int tempR;
        int tempG;
        int tempB;
        int pos = 14 + raw[14] | raw[15] << 8 | raw[16] << 16 | raw[17] << 24;
        // Each palette entry takes four bytes; the first three are rewritten and the fourth is
        // left as is.
        while ( count-- > 0 ) {
            tempR = raw[pos + 0];
            tempG = raw[pos + 1];
            tempB = raw[pos + 2];
            // Cases assign in sequence, so later lines see earlier results: for bytes (10, 20, 30)
            // mode 18 sets B to 10, R to 20, then G to the new B, giving (20, 10, 10), and mode 2
            // gives (10, 10, 20). Modes 24, 25 and 26 copy R, G or B into all three; a mode with
            // no case, such as 3, leaves the entry unchanged.
            switch ( mode ) {
                case 0:
                    tempR = tempG;
                    break;
                case 1:
                    tempG = tempR;
                    break;
                case 2:
                    tempB = tempG;
                    tempG = tempR;
                    break;
                case 4:
                    tempR = tempG;
                    tempG = tempB;
                    break;
                case 5:
                    tempG = tempB;
                    break;
                case 6:
                    tempB = tempG;
                    break;
                case 7:
                    int t = tempG;
                    tempG = tempB;
                    tempB = t;
                    break;
                case 8:
                    tempR = tempG;
                    tempG = tempB;
                    tempB = tempR;
                    break;
                case 9:
                    tempG = tempB;
                    tempB = tempR;
                    break;
                case 10:
                    tempB = tempR;
                    break;
                case 11:
                    t = tempR;
                    tempR = tempG;
                    tempG = tempB;
                    tempB = t;
                    break;
                case 12:
                    tempR = tempB;
                    tempB = tempG;
                    tempG = tempR;
                    break;
                case 13:
                    tempG = tempB;
                    tempB = tempR;
                    tempR = tempG;
                    break;
                case 14:
                    tempB = tempR;
                    tempR = tempG;
                    break;
                case 15:
                    t = tempR;
                    tempR = tempB;
                    tempB = t;
                    break;
                case 16:
                    tempR = tempB;
                    tempB = tempG;
                    break;
                case 17:
                    tempG = tempR;
                    tempR = tempB;
                    tempB = tempG;
                    break;
                case 18:
                    tempB = tempR;
                    tempR = tempG;
                    tempG = tempB;
                    break;
                case 19:
                    t = tempR;
                    tempR = tempB;
                    tempB = tempG;
                    tempG = t;
                    break;
                case 20:
                    tempR = tempB;
                    break;
                case 21:
                    tempG = tempR;
                    tempR = tempB;
                    break;
                case 22:
                    tempB = tempG;
                    tempG = tempR;
                    tempR = tempB;
                    break;
                case 23:
                    t = tempR;
                    tempR = tempG;
                    tempG = t;
                    break;
                case 24:
                    tempG = tempR;
                    tempB = tempR;
                    break;
                case 25:
                    tempR = tempG;
                    tempB = tempG;
                    break;
                case 26:
                    tempR = tempB;
                    tempG = tempB;
                    break;
            }
            // Values came from signed bytes and the casts keep their low eight bits, so bytes
            // above 127 survive unchanged.
            raw[pos + 0] = (byte)tempR;
            raw[pos + 1] = (byte)tempG;
            raw[pos + 2] = (byte)tempB;
            pos += 4;
        }
    }
}
