/*
 * Holds a time and an int field array by reference: setFieldData stores the caller's array and
 * getFieldData returns that same array, so changes show through. getFieldCount throws
 * NullPointerException until data is set.
 */
package com.lanteza.wms.stats.entry;

import java.util.Arrays;

import org.joda.time.DateTime;

public class StatsEntry
{
	protected int[] data = null;
	protected DateTime dateTime = null;

	public StatsEntry()
	{
	}

	public StatsEntry(DateTime dateTime)
	{
		this.dateTime = dateTime;
	}

	public DateTime getDateTime()
	{
		return dateTime;
	}

	public void setDateTime(DateTime dateTime)
	{
		this.dateTime = dateTime;
	}

	public int getFieldCount()
	{
		return data.length;
	}

	public int[] getFieldData()
	{
		return data;
	}

	public void setFieldData(int[] data)
	{
		this.data = data;
	}

	@Override
	public String toString()
	{
		return dateTime + " " + Arrays.toString(data);
	}
}
