/*
 * Contract for stats collection: a database manager is set, startManager begins collecting for a
 * server and stopManager ends it; rollup summarizes one database and isEnabled reports whether
 * collecting is on.
 */
package com.lanteza.wms.stats;

import com.lanteza.wms.server.IServer;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.database.IStatsDatabaseManager;

public interface IStatsManager
{
	public void startManager(IServer server);

	public void stopManager();

	public void setStatsDatabaseManager(IStatsDatabaseManager statsDatabaseManager);

	public IStatsDatabaseManager getStatsDatabaseManager();

	public void rollup(IStatsDatabase<?> db);

	public boolean isEnabled();
}
