package com.valdenix.util;

import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

/**
 * Represent an operation that may take too long to complete. In this model,
 * work can be executed and if it does not complete within a certain timeout
 * period, then processing can continue in the original thread of execution.
 */
public abstract class TimeoutTask
{
	private static final Logger logger = Logger.getLogger(TimeoutTask.class);

	public static final String RES_OK = "OK";
	private long timeOut = -1;
	private String name = "Timeout Task";

	private Throwable throwable;
	private Object result;
	private long startTime;

	public TimeoutTask(String name, long timeout)
	{
		this.name = name;
		this.timeOut = timeout;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public long getTimeOut()
	{
		return timeOut;
	}

	public void setTimeOut(long timeOut)
	{
		this.timeOut = timeOut;
	}

	/**
	 * executes the task being controlled.
	 *
	 * @return the result of the task.
	 * @throws TimeoutException
	 *             if the execution times out.
	 * @throws InterruptedException
	 *             if the calling thread is interrupted while it waits.
	 * @throws Error
	 *             rethrows any error that the the task itself throws.
	 * @throws Exception
	 *             rethrows any exception that the the task itself throws.
	 */
	public Object run() throws TimeoutException, Exception
	{
		// The work runs on a separate thread named after the task; it hands back its outcome
		// through the result and throwable fields, cleared here of any earlier run.
		result = null;
		throwable = null;
		Thread operationThread = new Thread(getName())
		{
			@Override
			public void run()
			{
				logger.info(getName() + " - started");
				try
				{
					result = doTask();
					logger.info(getName() + " - completed");
				} catch (Exception ex)
				{
					throwable = ex;
				} catch (Throwable uncaught)
				{
					throwable = uncaught;
				}
				// Wakes the waiting caller at once instead of leaving it until the next 100 ms
				// poll.
				synchronized (TimeoutTask.this)
				{
					TimeoutTask.this.notifyAll();
				}
			}

			@Override
			public synchronized void start()
			{
				super.start();
			}
		};
		operationThread.start();
		startTime = System.currentTimeMillis();
		synchronized (this)
		{
			while (operationThread.isAlive())
			{
				// A timeout of -1 waits until the thread ends. When the timeout is reached, the
				// worker is left running and is not interrupted.
				if (getTimeOut() != -1 && System.currentTimeMillis() >= startTime + getTimeOut())
					break;
				// Loop in wait to protect from spurious interrupt.
				try
				{
					// An interrupt of the caller ends the wait; the flag is set again and the
					// exception rethrown.
					wait(100);
				} catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
					throw e;
				}
			}
		}
		// The task's own exception or error is rethrown in the caller's thread.
		if (throwable != null)
		{
			if (throwable instanceof Exception)
			{
				throw (Exception) throwable;
			} else if (throwable instanceof Error)
			{
				throw (Error) throwable;
			}
		}
		// A task that returns null cannot be told apart from one with no result yet.
		if (result != null)
		{
			return result;
		}
		if (getTimeOut() != -1 && System.currentTimeMillis() >= startTime + getTimeOut())
			throw new TimeoutException("Task '" + getName() + "' timed out after " + getTimeOut() + " ms");
		throw new Exception("No result, no exception, and no timeout!");
	}

	/**
	 * The work this task will execute in order to produce a result within under
	 * the timeout period.
	 *
	 * @return the result of the operation.
	 * @throws Exception
	 *             any problem accomplishing the result.
	 */
	public abstract Object doTask() throws Exception;

	public boolean isTaskSuccess()
	{
		if (result != null)
		{
			// Only the string "OK" or Boolean.TRUE counts as success.
			if (RES_OK.equals(result) || result instanceof Boolean && Boolean.parseBoolean(String.valueOf(result)))
				return true;

		}
		return false;
	}

	public static void main(String[] args) throws Throwable
	{
		// It sleeps 2000 ms against a 1900 ms timeout, so run throws TimeoutException.
		TimeoutTask tt = new TimeoutTask("Test timeout", 1900)
		{
			@Override
			public Object doTask() throws Exception
			{
				try
				{
					Thread.sleep(2000);
				} catch (InterruptedException e)
				{
				}
				return TimeoutTask.RES_OK;
			}
		};
		Object o = tt.run();
		System.out.println(o);
		System.out.println("success:" + tt.isTaskSuccess());
	}

}
