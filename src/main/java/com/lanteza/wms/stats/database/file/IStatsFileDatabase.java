/*
 * Contents of an open stats file: its levels by index, storage context, epoch, version and flags,
 * plus the time check that StatsFileDatabaseLevel.writeRow makes before writing.
 */
package com.lanteza.wms.stats.database.file;

public interface IStatsFileDatabase
{
	public void close();

	public boolean writeEmptyDatabase(String path);

	public IStatsFileDatabaseLevel getLevel(int l);

	public void putLevel(int l, StatsFileDatabaseLevel sdlevel);

	public boolean isValidSecondsTime(long time);

	public StatsFileDatabaseStorageContext getStorageContext();

	public long getEpoch();

	public int getVersion();

	public int getFlags();
}
