package com.lanteza.wms.stats;

import com.lanteza.wms.stats.database.HistoricApplicationStatisticsTest$1;

public class StatsManager$2
{
	public static String toString(String encoded, int key)
	{
		return HistoricApplicationStatisticsTest$1.copyValueOf(key, encoded);
	}
}
