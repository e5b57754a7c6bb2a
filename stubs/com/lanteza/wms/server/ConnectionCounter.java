// Stand-in for the Lanteza media server's connection counter: how many connections of one kind are open now.
package com.lanteza.wms.server;

public class ConnectionCounter
{
	public static final int SESSION_TYPES = 8;

	private long current = 0;

	public long getCurrent()
	{
		return current;
	}

	public void setCurrent(long current)
	{
		this.current = current;
	}

	public void add(ConnectionCounter counter)
	{
		current += counter.getCurrent();
	}
}
