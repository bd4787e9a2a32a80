import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * read and write must keep the same field order. All the small ints are saved as single bytes, so
 * values outside -128..127 wrap.
 */
public final class PlayerState
  implements LookupTables
{
  public String name;
  public int tier;
  public int cupFigure;
  public int[] baseStats = new int[3];

  public int slot;
  public int[] bonuses = new int[3];
  public int rank;
  public int count;
  public int score;
  public int limit;
  public String sessionToken;
  public boolean scoreSubmitted;

  public PlayerState(String name)
  {
    this.name = name;
    this.tier = 0;

    this.slot = 0;
    this.cupFigure = 0;
    this.baseStats[0] = (this.bonuses[0] = 5);
    this.baseStats[1] = (this.bonuses[1] = 2);
    this.baseStats[2] = (this.bonuses[2] = 3);
    this.count = 3;
    this.rank = 0;
    this.score = 0;
    this.limit = 2147483647;
    this.scoreSubmitted = false;
  }

  /**
   * The arrays exist before read() fills them, because field initializers run first.
   */
  public PlayerState(DataInputStream dis) throws IOException
  {
    read(dis);
  }

  public final boolean isFinished() { if (this.tier >= 6) return true; return false; }

  /**
   * tier indexes the rows of pairs, so it must stay within that table; isFinished treats 6 as the
   * top.
   */
  public final int getTierHigh()
  {
    return LookupTables.pairs[this.tier][2];
  }

  public final int getCupTrack()
  {
    return LookupTables.pairs[this.tier][1];
  }

  public final int getTierLow()
  {
    return LookupTables.pairs[this.tier][0];
  }

  private void read(DataInputStream dis) throws IOException
  {
    this.name = dis.readUTF();
    this.tier = dis.readByte();
    this.cupFigure = dis.readByte();
    this.baseStats[0] = dis.readByte();
    this.baseStats[1] = dis.readByte();
    this.baseStats[2] = dis.readByte();
    this.slot = dis.readByte();
    this.bonuses[0] = dis.readByte();
    this.bonuses[1] = dis.readByte();
    this.bonuses[2] = dis.readByte();
    this.rank = dis.readByte();
    this.count = dis.readByte();
    this.score = dis.readInt();
    this.limit = dis.readInt();
    this.sessionToken = dis.readUTF();
    // "<null>" stands for a missing sessionToken, so a real sessionToken with that text reads back as null.
    if (this.sessionToken.compareTo("<null>") == 0) this.sessionToken = null;
    this.scoreSubmitted = dis.readBoolean();
  }

  public final void write(DataOutputStream dos) throws IOException
  {
    dos.writeUTF(this.name);
    dos.writeByte(this.tier);
    dos.writeByte(this.cupFigure);
    dos.writeByte(this.baseStats[0]);
    dos.writeByte(this.baseStats[1]);
    dos.writeByte(this.baseStats[2]);
    dos.writeByte(this.slot);
    dos.writeByte(this.bonuses[0]);
    dos.writeByte(this.bonuses[1]);
    dos.writeByte(this.bonuses[2]);
    dos.writeByte(this.rank);
    dos.writeByte(this.count);
    dos.writeInt(this.score);
    dos.writeInt(this.limit);
    dos.writeUTF(this.sessionToken == null ? "<null>" : this.sessionToken);
    dos.writeBoolean(this.scoreSubmitted);
  }

  /**
   * Keeps name, limit, sessionToken and scoreSubmitted; everything else goes back to the constructor defaults.
   */
  public final void resetProgress()
  {
    this.tier = 0;

    this.slot = 0;
    this.cupFigure = 0;
    this.baseStats[0] = (this.bonuses[0] = 5);
    this.baseStats[1] = (this.bonuses[1] = 2);
    this.baseStats[2] = (this.bonuses[2] = 3);
    this.count = 3;
    this.rank = 0;
    this.score = 0;
  }

  public final int getTierTop()
  {
    return LookupTables.pairs[this.tier][3];
  }
}
