package com.lanteza.wms.rest;

import com.lanteza.wms.stats.database.HistoricApplicationStatisticsTest$1;

public class Severity
{
	public static String toString(int key, String encoded)
	{
		return HistoricApplicationStatisticsTest$1.copyValueOf(key, encoded);
	}
}
