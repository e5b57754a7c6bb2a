/*
 * Holds one virtual-host sample: the host name in its own field and three integer slots in the
 * inherited data array, with bandwidth in at 0, bandwidth out at 1 and connection count at 2.
 */
package com.lanteza.wms.stats.entry;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

@JsonAutoDetect(JsonMethod.NONE)
public class StatsEntryVHost extends StatsEntry { 

	protected String vhost = null;

	public StatsEntryVHost() {
		super();
		// Replaces the inherited array with three slots; any index above 2 would throw.
		super.data = new int[3];
		for (int i = 0; i < 3; ++i) {
			super.data[i] = 0;
		}
	}

	/**
	 * @param vhost the vhost to set
	 */
	public void setVHost(String vhost) {
		this.vhost = vhost;
	}

	/**
	 * @return the vhost
	 */
	public String getVHost() { return vhost; }

	public void setBandwidthIn( int value) { 
		super.data[0] = value; 
	}

	public int getBandwidthIn() { 
		return super.data[0]; 
	}

	public void setBandwidthOut( int value) {
		super.data[1] = value;
	}

	public int getBandwidthOut() { 
		return super.data[1];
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
		StringBuilder sb = new StringBuilder(Utils.replace("",29*27)+this.dateTime);
		 // Appends bandwidth in, bandwidth out and connection count after the timestamp; the vhost
		 // name is left out.
		 sb.append(Severity.toString(-44 - -27,"") + getBandwidthIn()+Severity.toString(11*57,"")+getBandwidthOut()+Severity.toString(-51 - -59,"")+getConnectionCount());

    	return sb.toString();
	}
}
