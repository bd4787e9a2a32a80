/*
 * Holds one unit's mutable record: a name, a stage, three base stats, three growth values,
 * counters and an optional label, all in public fields. A unit is built either with fixed defaults
 * or from a stream. writeState and readState use the same field order and widths, so a record
 * written by one reads back through the other. The stage getters read columns of the cupRounds row
 * for the current stage.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class UnitState implements LookupTables
{
	public String name;
	public int stage;
	public int kind;
	public int[] baseStats;
	public int rank;
	public int[] growth;
	public int priority;
	public int maxCount;
	public int experience;
	public int cap;
	public String label;
	public boolean active;
	
	public UnitState( String name )
	{
		baseStats = new int[3];
		growth = new int[3];
		this.name = name;
		stage = rank = kind = 0;
		baseStats[0] = growth[0] = 5;
		baseStats[1] = growth[1] = 2;
		baseStats[2] = growth[2] = 3;
		maxCount = 3;
		priority = experience = 0;
		cap = Integer.MAX_VALUE;
		active = false;
	}

	/**
	 * The arrays must exist before readState runs, because it fills them element by element rather
	 * than replacing them.
	 */
	public UnitState( DataInputStream dis )
			throws IOException
	{
		baseStats = new int[3];
		growth = new int[3];
		readState(dis);
	}

	public final boolean isMaxStage()
	{
		if ( stage >= 6 ) return true;
		return false;
	}// isMaxStage

	public final int getPrimary()
	{
		// Every stage getter indexes cupRounds by stage, so stage must stay within the table's
		// rows.
		return cupRounds[stage][2];
	}// getPrimary

	public final int getSecondary()
	{
		return cupRounds[stage][1];
	}// getSecondary

	public final int getTertiary()
	{
		return cupRounds[stage][0];
	}// getTertiary

	/**
	 * Must mirror writeState exactly; each byte field comes back as a signed byte, so a value of
	 * 200 written with writeByte reads back as -56.
	 */
	private void readState( DataInputStream dis )
			throws IOException
	{
		name = dis.readUTF();
		stage = dis.readByte();
		kind = dis.readByte();
		baseStats[0] = dis.readByte();
		baseStats[1] = dis.readByte();
		baseStats[2] = dis.readByte();
		rank = dis.readByte();
		growth[0] = dis.readByte();
		growth[1] = dis.readByte();
		growth[2] = dis.readByte();
		priority = dis.readByte();
		maxCount = dis.readByte();
		experience = dis.readInt();
		cap = dis.readInt();
		// Turns the sentinel that writeState writes for a missing label back into null.
		if ( (label = dis.readUTF()).compareTo("<null>") == 0 ) label = null;
		active = dis.readBoolean();
	}// readState

	public final void writeState( DataOutputStream dos )
			throws IOException
	{
		dos.writeUTF(name);
		dos.writeByte(stage);
		dos.writeByte(kind);
		dos.writeByte(baseStats[0]);
		dos.writeByte(baseStats[1]);
		dos.writeByte(baseStats[2]);
		dos.writeByte(rank);
		dos.writeByte(growth[0]);
		dos.writeByte(growth[1]);
		dos.writeByte(growth[2]);
		dos.writeByte(priority);
		dos.writeByte(maxCount);
		dos.writeInt(experience);
		dos.writeInt(cap);
		dos.writeUTF(label == null ? "<null>" : label);
		dos.writeBoolean(active);
	}// writeState

	/**
	 * Restores the constructor's defaults for stage and stats but leaves name, cap, label and
	 * active unchanged.
	 */
	public final void reset()
	{
		stage = rank = kind = 0;
		baseStats[0] = growth[0] = 5;
		baseStats[1] = growth[1] = 2;
		baseStats[2] = growth[2] = 3;
		maxCount = 3;
		priority = experience = 0;
	}// reset

	public final int getQuaternary()
	{
		return cupRounds[stage][3];
	}// getQuaternary
}// UnitState
