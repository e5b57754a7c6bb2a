/*
 * Holds one server sample in a four-slot inherited data array, read and written through
 * fixed-index accessors: bandwidth in at 0, out at 1, connection count at 2 and heap memory at 3.
 */
package com.lanteza.wms.stats.entry;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.joda.time.DateTime;

@JsonAutoDetect(JsonMethod.NONE)
public class StatsEntryServer extends StatsEntry {

	private final void init()
	{
		super.data = new int[4];
		for (int i = 0; i < 4; ++i) {
			super.data[i] = 0;
		}
	}

	public StatsEntryServer() {
		init();
	}

	public StatsEntryServer(DateTime timeStamp) {
		// The timestamp goes to the superclass first; init then swaps in the four zeroed slots.
		super(timeStamp);
		init();
	}

	public void setBandwidthIn(int value) {
		super.data[0] = value;
	}

	public int getBandwidthIn() { 
		return super.data[0];
	}

	public void setBandwidthOut(int value) {
		super.data[1] = value;
	}

	public int getBandwidthOut() {
		return super.data[1];
	}

	public void setHeapMemory( int value) {
		super.data[3] = value;
	}

	public int getHeapMemory() { 
		return super.data[3];
	}

	public void setConnectionCount(int value) {
		super.data[2] = value;
	}

	public int getConnectionCount() {
		return super.data[2];
	}


	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(Utils.replace("",-60 - -26)+this.dateTime);
		 sb.append(Severity.toString(38-11,"")  + getBandwidthIn()+ Severity.toString(37 - -60,"") + getBandwidthOut());
		  // Heap memory is printed before the connection count, the reverse of their slot order.
		  sb.append(Severity.toString(1308 / 233,"") + getHeapMemory()+Severity.toString(1375 / 232,"") + getConnectionCount());

    	return sb.toString();
	}
}
