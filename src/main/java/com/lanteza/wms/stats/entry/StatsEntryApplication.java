/*
 * Holds one application's statistics sample as ten integer slots in the inherited data array. The
 * virtual host and application names are kept in their own fields. Each setter and getter pair
 * reads or writes one fixed slot. toString joins the inherited dateTime with the slot values in a
 * set order.
 */
package com.lanteza.wms.stats.entry;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

/**
 * With auto-detection set to NONE, Jackson does not pick up fields or getters by itself, and the
 * members shown here carry no annotations of their own.
 */
@JsonAutoDetect(JsonMethod.NONE)
public class StatsEntryApplication extends StatsEntry { 

	/**
	 * The name fields live outside data, so toString does not print them, and they stay null until
	 * set.
	 */
	protected String vhost = null;
	protected String applicationName = null;

	public StatsEntryApplication() {
		super();
		// Replaces the inherited array with ten slots: 0 and 1 hold bandwidth in and out, and 2 to
		// 9 hold the eight per-protocol connection counts. The accessors index it directly, so a
		// smaller array would throw ArrayIndexOutOfBoundsException.
		super.data = new int[10];
		for (int i = 0; i < 10; ++i) {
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
	public String getVHost() { 
		return vhost; 
	}

	/**
	 * @param applicationName the applicationName to set
	 */
	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	/**
	 * @return the applicationName
	 */
	public String getApplicationName() { 
		return applicationName; 
	}

	public void setRTMPConnectionCount(int value) { 
		super.data[2] = value; 
	}

	public int getRTMPConnectionCount() { 
		return super.data[2];
	}

	public void setRTSPConnectionCount(int value) { 
		super.data[3] = value; 
	}

	public int getRTSPConnectionCount() { 
		return super.data[3];
	}

	public void setSanJoseConnectionCount(int value) { 
		super.data[4] = value; 
	}

	public int getSanJoseConnectionCount() { 
		return super.data[4];
	}

	public void setCupertinoConnectionCount(int value) { 
		super.data[5] = value; 
	}

	public int getCupertinoConnectionCount() { 
		return super.data[5];
	}

	public void setSmoothConnectionCount(int value) { 
		super.data[6] = value; 
	}

	public int getSmoothConnectionCount() { 
		return super.data[6];
	}

	public void setWebRTCConnectionCount(int value) { 
		super.data[7] = value; 
	}

	public int getWebRTCConnectionCount() { 
		return super.data[7];
	}

	public void setWebMConnectionCount(int value) { 
		super.data[8] = value; 
	}

	public int getWebMConnectionCount() { 
		return super.data[8];
	}

	public void setMPEGDashConnectionCount(int value) { 
		super.data[9] = value; 
	}

	public int getMPEGDashConnectionCount() { 
		return super.data[9]; 
	}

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

	@Override
	public String toString()
	{
		// Starts with the timestamp, then appends bandwidth in and out, then the connection counts
		// in slot order from 2 to 9. Each value is preceded by a label fetched from
		// Severity.toString or Utils.replace.
		StringBuilder sb = new StringBuilder(Severity.toString(-2-38,"")+this.dateTime);
		sb.append(Utils.replace("",594/179)+getBandwidthIn()+Severity.toString(91+46,"")+getBandwidthOut());
		sb.append(Severity.toString(7*57,"") + getRTMPConnectionCount()+Severity.toString(61*33,"")+getRTSPConnectionCount());
		sb.append(Utils.replace("",816/219)+getSanJoseConnectionCount()+Utils.replace("",122-39)+getCupertinoConnectionCount());
		sb.append(Utils.replace("",712/224)+getSmoothConnectionCount()+Severity.toString(25*47,"")+getWebRTCConnectionCount());
		sb.append(Utils.replace("",33- -39)+getWebMConnectionCount()+Utils.replace("",676/113)+getMPEGDashConnectionCount());

    	return sb.toString();
	}
}
