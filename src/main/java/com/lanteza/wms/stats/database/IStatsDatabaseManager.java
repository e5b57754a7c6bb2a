/*
 * Creates or looks up one stats database each for the machine, the server, a vhost and an
 * application under a storage root, deletes them by the same keys, and reports whether the root
 * can be used.
 */
package com.lanteza.wms.stats.database;

public interface IStatsDatabaseManager
{
	public void setStorageRoot(String root);

	public boolean isStorageAvailable();

	public IStatsDatabase<?> applicationGetDatabase(String vHostName, String applicationName);

	public IStatsDatabase<?> vhostGetDatabase(String vHostName);

	public IStatsDatabase<?> serverGetDatabase();

	public IStatsDatabase<?> machineGetDatabase();

	public void serverDeleteDatabase();

	public void machineDeleteDatabase();

	public void vhostDeleteDatabase(String vHostName);

	public void applicationDeleteDatabase(String vHostName, String applicationName);

	public void setDebugLogging(boolean debugLogging);

	public void checkStorage();
}
