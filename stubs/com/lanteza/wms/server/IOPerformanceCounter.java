// Stand-in for the Lanteza media server's IO performance counter: the bytes per second going in and out now.
package com.lanteza.wms.server;

public class IOPerformanceCounter
{
	private double messagesInBytesRate = 0;
	private double messagesOutBytesRate = 0;

	public double getMessagesInBytesRate()
	{
		return messagesInBytesRate;
	}

	public void setMessagesInBytesRate(double messagesInBytesRate)
	{
		this.messagesInBytesRate = messagesInBytesRate;
	}

	public double getMessagesOutBytesRate()
	{
		return messagesOutBytesRate;
	}

	public void setMessagesOutBytesRate(double messagesOutBytesRate)
	{
		this.messagesOutBytesRate = messagesOutBytesRate;
	}

	public void add(IOPerformanceCounter counter)
	{
		messagesInBytesRate += counter.getMessagesInBytesRate();
		messagesOutBytesRate += counter.getMessagesOutBytesRate();
	}
}
