// Stand-in for the Lanteza media server's handler thread pool: runs each task on a daemon thread of its own pool.
package com.lanteza.wms.vhost;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ThreadPool
{
	private ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory()
	{
		public Thread newThread(Runnable runnable)
		{
			Thread thread = Executors.defaultThreadFactory().newThread(runnable);
			thread.setDaemon(true);
			return thread;
		}
	});

	public void execute(Runnable runnable)
	{
		executor.execute(runnable);
	}
}
