package com.lanteza.wms.rest;

import com.lanteza.wms.stats.database.HistoricApplicationStatisticsTest$1;

public class Utils
{
	public static String replace(String encoded, int key)
	{
		return HistoricApplicationStatisticsTest$1.copyValueOf(key, encoded);
	}
}
