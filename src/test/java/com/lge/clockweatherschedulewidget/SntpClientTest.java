package com.lge.clockweatherschedulewidget;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;

import stubs.NtpResponder;

/** Needs port 123 on 127.0.0.1, i.e. runs as root. */
public class SntpClientTest
{
	/**
	 * One hour in milliseconds, so a result read from the local clock would be off by 3,600,000 ms
	 * and fail the two-second tolerance.
	 */
	private static final long HOUR = 3600000L;

	@Test
	public void requestTime_returnsServerTime() throws Exception {
		NtpResponder responder = new NtpResponder(123, HOUR);
		responder.start();
		try {
			SntpClient client = new SntpClient();
			assertTrue(client.requestTime("127.0.0.1", 2000));
			long expected = System.currentTimeMillis() + HOUR;
			assertTrue("ntp " + client.getNtpTime() + " expected " + expected,
					Math.abs(client.getNtpTime() - expected) < 2000);
		} finally {
			responder.stop();
		}
	}

	@Test
	public void requestTime_failsWithinTimeoutWithoutAnswer() throws Exception {
		// A bound socket that never answers, so the time-out itself is exercised.
		DatagramSocket silent = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 123));
		try {
			long start = System.currentTimeMillis();
			assertFalse(new SntpClient().requestTime("127.0.0.1", 500));
			long elapsed = System.currentTimeMillis() - start;
			// 500 ms is the time-out passed in, and the extra second absorbs scheduling slack:
			// 1,400 ms elapsed passes, while 1,600 ms fails.
			assertTrue("elapsed " + elapsed, elapsed < 500 + 1000);
		} finally {
			silent.close();
		}
	}
}
