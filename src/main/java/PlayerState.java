/*
 * Holds one player's cup progress and looks: name, tier, figure and texture choices (kept as
 * current and cup copies), track index, count, score and limit, plus a session token and a
 * submitted flag. getLapCount, getCupTrack, getFigureCount and getDifficulty read columns 2, 1, 0
 * and 3 of the cupRounds row for the current tier. write and the stream constructor share one
 * fixed field order, so a new field must go into both at the same position. resetProgress starts a
 * fresh run without losing the identity and submission fields.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PlayerState
  implements LookupTables
{
  public String name;
  public int tier;
  public int cupFigure;
  public int[] cupTextures = new int[3];

  public int figure;
  public int[] textures = new int[3];
  public int trackIndex;
  public int count;
  public int score;
  public int limit;
  public String sessionToken;
  public boolean scoreSubmitted;

  public PlayerState(String name)
  {
    this.name = name;
    this.tier = 0;

    this.figure = 0;
    this.cupFigure = 0;
    // Current and cup texture arrays start equal: 5, 2, 3.
    this.cupTextures[0] = (this.textures[0] = 5);
    this.cupTextures[1] = (this.textures[1] = 2);
    this.cupTextures[2] = (this.textures[2] = 3);
    this.count = 3;
    this.trackIndex = 0;
    this.score = 0;
    // Integer.MAX_VALUE.
    this.limit = 2147483647;
    this.scoreSubmitted = false;
  }

  public PlayerState(DataInputStream dis) throws IOException
  {
    // Throws IOException if the stream ends early or holds bad UTF data.
    read(dis);
  }

  public final boolean isFinished() { if (this.tier >= 6) return true; return false; }

  /**
   * tier indexes the rows of cupRounds, so it must stay within that table; isFinished treats 6
   * as the top.
   */
  public final int getLapCount()
  {
    return LookupTables.cupRounds[this.tier][2];
  }

  public final int getCupTrack()
  {
    return LookupTables.cupRounds[this.tier][1];
  }

  public final int getFigureCount()
  {
    return LookupTables.cupRounds[this.tier][0];
  }

  private void read(DataInputStream dis) throws IOException
  {
    this.name = dis.readUTF();
    // These fields travel as single bytes: writeByte keeps only the low eight bits and readByte
    // sign-extends, so values outside -128..127 come back changed.
    this.tier = dis.readByte();
    this.cupFigure = dis.readByte();
    this.cupTextures[0] = dis.readByte();
    this.cupTextures[1] = dis.readByte();
    this.cupTextures[2] = dis.readByte();
    this.figure = dis.readByte();
    this.textures[0] = dis.readByte();
    this.textures[1] = dis.readByte();
    this.textures[2] = dis.readByte();
    this.trackIndex = dis.readByte();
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
    dos.writeByte(this.cupTextures[0]);
    dos.writeByte(this.cupTextures[1]);
    dos.writeByte(this.cupTextures[2]);
    dos.writeByte(this.figure);
    dos.writeByte(this.textures[0]);
    dos.writeByte(this.textures[1]);
    dos.writeByte(this.textures[2]);
    dos.writeByte(this.trackIndex);
    dos.writeByte(this.count);
    dos.writeInt(this.score);
    dos.writeInt(this.limit);
    // Writes the marker that read turns back into null.
    dos.writeUTF(this.sessionToken == null ? "<null>" : this.sessionToken);
    dos.writeBoolean(this.scoreSubmitted);
  }

  /**
   * Keeps name, limit, sessionToken and scoreSubmitted; everything else goes back to the constructor defaults.
   */
  public final void resetProgress()
  {
    this.tier = 0;

    this.figure = 0;
    this.cupFigure = 0;
    this.cupTextures[0] = (this.textures[0] = 5);
    this.cupTextures[1] = (this.textures[1] = 2);
    this.cupTextures[2] = (this.textures[2] = 3);
    this.count = 3;
    this.trackIndex = 0;
    this.score = 0;
  }

  public final int getDifficulty()
  {
    return LookupTables.cupRounds[this.tier][3];
  }
}
