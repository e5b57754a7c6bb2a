/*
 * Keeps one level of a stats file as a ring of slots on disk, holding only the settings in memory;
 * the setters size the level before writeLevelEmpty lays out the atom, seven settings ints and
 * room for every slot, and readLevel reloads those settings. writeRow fills the slot after the
 * newest and overwrites the oldest once all are used, while deleteRows cuts back from a slot
 * through the newest. findTime searches by age from the oldest row, but getTimes and readRows take
 * slot indexes. Every access seeks first.
 */
package com.lanteza.wms.stats.database.file;

import com.lanteza.util.BufferUtils;

/**
 * One level of a stats file: a ring of rowCountMax slots. A slot holds the time of its row (database time, 4 bytes)
 * and then one row per table, each fieldCount fields of getBytesPerField() bytes.
 */
public class StatsFileDatabaseLevel implements IStatsFileDatabaseLevel
{
	private static final int BYTES_PER_FIELD = 4;
	private static final int SETTINGS_SIZE = 7 * 4;		// levelIndex, fieldCount, tableCount, rowCountMax, timeIncrement, lastRow, rowCount
	/**
	 * NEWEST_OFFSET must follow the write order of writeLevelEmpty and readLevel, where lastRow is
	 * the sixth int, 20 bytes in.
	 */
	private static final int NEWEST_OFFSET = 5 * 4;		// where lastRow and rowCount stand in the settings

	int levelIndex = 0;
	StatsFileDatabase database = null;
	StatsFileDatabaseStorageContext storageContext = null;

	private int fieldCount = 0;
	private int tableCount = 0;
	private int rowCountMax = 0;
	private int timeIncrement = 0;
	private int lastRow = -1;		// slot of the newest row, -1 when empty
	private int rowCount = 0;		// rows held, at most rowCountMax
	private long settingsPosition = 0;

	public void writeLevelEmpty()
	{
		StatsFileDatabaseUtils.writeAtom(storageContext, "LEVL", 8 + SETTINGS_SIZE + rowCountMax * getSlotSize());
		settingsPosition = storageContext.getFilePointer();
		storageContext.writeInt(levelIndex);
		storageContext.writeInt(fieldCount);
		storageContext.writeInt(tableCount);
		storageContext.writeInt(rowCountMax);
		storageContext.writeInt(timeIncrement);
		storageContext.writeInt(lastRow);
		storageContext.writeInt(rowCount);
		storageContext.writePadding(rowCountMax * getSlotSize());
	}

	public void readLevel(StatsFileDatabaseAtomHeader atom)
	{
		settingsPosition = atom.filePointer;
		storageContext.seek(settingsPosition);
		levelIndex = storageContext.readInt();
		fieldCount = storageContext.readInt();
		tableCount = storageContext.readInt();
		rowCountMax = storageContext.readInt();
		timeIncrement = storageContext.readInt();
		lastRow = storageContext.readInt();
		rowCount = storageContext.readInt();
	}

	@Override
	public boolean writeRow(long seconds, int[][] rows)
	{
		if (!database.isValidSecondsTime(seconds))
			return false;

		// Example: 10 fields and 3 tables give a 124-byte slot, with the time in bytes 0-3 and
		// table t from byte 4 + 40t; rows needs tableCount arrays of fieldCount values.
		byte[] slot = new byte[getSlotSize()];
		BufferUtils.longToByteArray(database.secondsToDBTime(seconds), slot, 0, 4);
		int pos = 4;
		for (int table = 0; table < tableCount; table++)
		{
			for (int field = 0; field < fieldCount; field++, pos += BYTES_PER_FIELD)
				BufferUtils.intToByteArray(rows[table][field], slot, pos, BYTES_PER_FIELD);
		}

		// From -1 the first write lands in slot 0; with 360 slots full, 359 wraps to 0 over the
		// oldest row and rowCount stays 360.
		lastRow = (lastRow + 1) % rowCountMax;
		rowCount = Math.min(rowCount + 1, rowCountMax);
		storageContext.seek(getSlotPosition(lastRow));
		storageContext.writeRow(slot);
		// lastRow and rowCount reach the file only after the slot itself is written.
		writeNewest();
		return true;
	}

	@Override
	public boolean getLastTime(StatsFileDatabaseTime out)
	{
		if (rowCount == 0)
			return false;
		out.row = lastRow;
		out.time = readTime(lastRow);
		return true;
	}

	@Override
	public long getLastWriteTime()
	{
		return rowCount == 0 ? -1 : readTime(lastRow);
	}

	/**
	 * findTime - the oldest row whose time is at or after seconds; the rows stand in time order from the oldest
	 */
	@Override
	public boolean findTime(long seconds, StatsFileDatabaseTime out)
	{
		int low = 0;
		int high = rowCount;
		while (low < high)
		{
			int middle = (low + high) >>> 1;
			// Example: times 100, 105, 110 and seconds 103: middle 1 (105) sets high to 1, then
			// middle 0 (100) sets low to 1, so age 1 is found.
			if (readTime(getSlot(middle)) < seconds)
				low = middle + 1;
			else
				high = middle;
		}
		if (low == rowCount)
			return false;
		// out.row is a slot index, not the age.
		out.row = getSlot(low);
		out.time = readTime(out.row);
		return true;
	}

	// -- the slot after the newest
	@Override
	public int getRowCountCurrent()
	{
		// This is 0 when empty and falls below rowCount once the ring wraps: 400 writes into 360
		// slots leave lastRow 39, giving 40.
		return lastRow + 1;
	}

	@Override
	public int getTimes(int startRow, int count, long[] times)
	{
		for (int i = 0; i < count; i++)
			times[i] = readTime((startRow + i) % rowCountMax);
		return count;
	}

	@Override
	public boolean readRows(int table, int startRow, int count, byte[] buf, int offset)
	{
		if (table >= tableCount)
			return false;
		int size = getRowStorageSize();
		for (int i = 0; i < count; i++)
		{
			// Skips the 4 time bytes and earlier tables: with 10 fields, table 2 starts 84 bytes
			// into the slot. buf needs count * size bytes from offset.
			storageContext.seek(getSlotPosition((startRow + i) % rowCountMax) + 4 + table * size);
			storageContext.readRow(buf, offset + i * size, size);
		}
		return true;
	}

	// -- drops the rows from slot row to the newest
	@Override
	public void deleteRows(int row)
	{
		// Counts slots from row through lastRow around the ring: lastRow 5, row 358 and 360 slots
		// remove 8. row should be a held slot, such as findTime gives; the slot bytes stay and
		// only the settings change.
		rowCount -= (lastRow - row + rowCountMax) % rowCountMax + 1;
		lastRow = rowCount == 0 ? -1 : (row - 1 + rowCountMax) % rowCountMax;
		writeNewest();
	}

	private final void writeNewest()
	{
		storageContext.seek(settingsPosition + NEWEST_OFFSET);
		storageContext.writeInt(lastRow);
		storageContext.writeInt(rowCount);
	}

	private final long readTime(int slot)
	{
		storageContext.seek(getSlotPosition(slot));
		return database.dbTimeToSeconds(storageContext.readInt());
	}

	// -- slot of the row that is age rows younger than the oldest
	private final int getSlot(int age)
	{
		// The oldest slot is lastRow - rowCount + 1, and adding 2 * rowCountMax keeps the sum
		// non-negative before %. Example: lastRow 39, rowCount 360 and age 0 give slot 40.
		return (lastRow - rowCount + 1 + age + 2 * rowCountMax) % rowCountMax;
	}

	private final long getSlotPosition(int slot)
	{
		// The long cast keeps slot * slotSize from overflowing int.
		return settingsPosition + SETTINGS_SIZE + (long) slot * getSlotSize();
	}

	private final int getSlotSize()
	{
		return 4 + tableCount * getRowStorageSize();
	}

	@Override
	public int getRowStorageSize()
	{
		return fieldCount * BYTES_PER_FIELD;
	}

	@Override
	public int getBytesPerField()
	{
		return BYTES_PER_FIELD;
	}

	@Override
	public int getRowCountMax()
	{
		return rowCountMax;
	}

	public int getLevelIndex()
	{
		return levelIndex;
	}

	public void setFieldCount(int fieldCount)
	{
		this.fieldCount = fieldCount;
	}

	public void setTableCount(int tableCount)
	{
		this.tableCount = tableCount;
	}

	public void setRowCountMax(int rowCountMax)
	{
		this.rowCountMax = rowCountMax;
	}

	public void setTimeIncrement(int timeIncrement)
	{
		this.timeIncrement = timeIncrement;
	}

	@Override
	public String toString()
	{
		return "level " + levelIndex + ": fields " + fieldCount + ", tables " + tableCount + ", time increment " + timeIncrement
				+ "s, rows " + rowCount + " of " + rowCountMax + ", newest row " + lastRow;
	}
}
