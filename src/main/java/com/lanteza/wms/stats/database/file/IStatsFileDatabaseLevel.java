/*
 * One level of a stats file holding rows per table at times in seconds: write one row for all
 * tables, find and list row times, copy a table's raw row bytes, and delete rows from a slot on.
 */
package com.lanteza.wms.stats.database.file;

public interface IStatsFileDatabaseLevel
{
	public boolean writeRow(long seconds, int[][] rows);

	public boolean getLastTime(StatsFileDatabaseTime out);

	public long getLastWriteTime();

	public boolean findTime(long seconds, StatsFileDatabaseTime out);

	public int getRowCountCurrent();

	public int getRowCountMax();

	public int getRowStorageSize();

	public int getBytesPerField();

	public int getTimes(int startRow, int count, long[] times);

	public boolean readRows(int table, int startRow, int count, byte[] buf, int offset);

	public void deleteRows(int row);
}
