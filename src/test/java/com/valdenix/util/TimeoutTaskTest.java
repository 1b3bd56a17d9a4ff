/*
 * Runs TimeoutTask subclasses whose doTask returns, throws, or in main runs too long, and checks
 * run's result, the exception it rethrows and the TimeoutException.
 */
package com.valdenix.util;

import static org.junit.Assert.*;

import java.util.concurrent.TimeoutException;

import org.junit.Test;

public class TimeoutTaskTest
{
	@Test
	public void returnsResult() throws Exception
	{
		TimeoutTask t = new TimeoutTask("ok", 2000) {
			@Override
			public Object doTask() { return TimeoutTask.RES_OK; }
		};
		// run returns doTask's value, and RES_OK must read "OK".
		assertEquals("OK", t.run());
		assertTrue(t.isTaskSuccess());
	}

	@Test(expected = IllegalStateException.class)
	public void rethrowsTaskError() throws Exception
	{
		new TimeoutTask("fails", 2000) {
			@Override
			public Object doTask() { throw new IllegalStateException("broken"); }
		}.run();
	}

	@Test(expected = TimeoutException.class)
	public void mainTimesOut() throws Throwable
	{
		TimeoutTask.main(null);
	}
}
