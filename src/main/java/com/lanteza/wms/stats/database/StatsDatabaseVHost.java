/*
 * Specializes the generic stats database for virtual host entries and sets its class name when
 * constructed.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.stats.entry.StatsEntryVHost;

public class StatsDatabaseVHost extends StatsDatabase<StatsEntryVHost>
{
	public StatsDatabaseVHost()
	{
		this.className = Severity.toString(104-97, "");
	}
}
