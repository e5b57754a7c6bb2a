/*
 * Holds one machine sample as three integer slots in the inherited data array: CPU at 0, memory at
 * 1 and disk at 2. Each slot is reached by a fixed-index setter and getter, and toString prints
 * the timestamp and the three values in that order.
 */
package com.lanteza.wms.stats.entry;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import org.joda.time.DateTime;

public class StatsEntryMachine extends StatsEntry {

	private final void init()
	{
		super.data = new int[3];
		for (int i = 0; i < 3; ++i) {
			super.data[i] = 0;
		}
	}

	public StatsEntryMachine() {
		init();
	}

	public StatsEntryMachine(DateTime timeStamp) {
		// init runs after the superclass constructor, so the three-slot array replaces whatever
		// the superclass set.
		super(timeStamp);
		init();
	}

	public void setCPUUsage( int value) {
		super.data[0] = value;
	}

	public int getCPUUsage(){ 
		return super.data[0];
	}

	public void setMemoryUsage( int memoryUsage) { 
		super.data[1] = memoryUsage;
	}

	public int getMemoryUsage() {
		return super.data[1];
	}

	public void setDiskUsage( int diskUsage) {
		super.data[2] = diskUsage;
	}

	public int getDiskUsage(){
		return super.data[2]; 
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(Severity.toString(19 * 19,"") + this.dateTime);
		 sb.append(Utils.replace("",37 * 5) + getCPUUsage()+ Severity.toString(24 - -3 ,"")+getMemoryUsage()+ Utils.replace("",119 + 23) + getDiskUsage());

    	return sb.toString();
	}
}
