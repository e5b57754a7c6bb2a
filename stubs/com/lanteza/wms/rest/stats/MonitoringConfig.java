// Stand-in for the Lanteza media server's REST monitoring settings: the three switches come from Java system properties.
package com.lanteza.wms.rest.stats;

public class MonitoringConfig
{
	public static final String ENABLED_PROPERTY = "wms.stats.enabled";
	public static final String STATS_MANAGER_DEBUG_PROPERTY = "wms.stats.manager.debug";
	public static final String STATS_DATABASE_MANAGER_DEBUG_PROPERTY = "wms.stats.databasemanager.debug";

	private boolean enabled = false;
	private boolean statsManagerDebugEnabled = false;
	private boolean statsDatabaseManagerDebugEnabled = false;

	public void loadObject()
	{
		enabled = Boolean.getBoolean(ENABLED_PROPERTY);
		statsManagerDebugEnabled = Boolean.getBoolean(STATS_MANAGER_DEBUG_PROPERTY);
		statsDatabaseManagerDebugEnabled = Boolean.getBoolean(STATS_DATABASE_MANAGER_DEBUG_PROPERTY);
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public boolean isStatsManagerDebugEnabled()
	{
		return statsManagerDebugEnabled;
	}

	public boolean isStatsDatabaseManagerDebugEnabled()
	{
		return statsDatabaseManagerDebugEnabled;
	}
}
