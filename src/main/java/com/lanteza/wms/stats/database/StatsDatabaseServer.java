/*
 * Specializes the generic stats database for server entries and sets its class name when
 * constructed.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.stats.entry.StatsEntryServer;

public class StatsDatabaseServer extends StatsDatabase<StatsEntryServer>
{
	public StatsDatabaseServer()
	{
		this.className = Utils.replace("", 9*55);
	}
}
