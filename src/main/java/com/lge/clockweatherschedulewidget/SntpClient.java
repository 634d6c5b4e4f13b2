package com.lge.clockweatherschedulewidget;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Minimal SNTP client after RFC 4330: one unicast request (version 4, mode 3) to port 123 of the
 * host. The answer gives the clock offset ((T2 - T1) + (T3 - T4)) / 2, which is added to the local
 * receive time T4 to obtain the network time. Plain java.net only, so it also runs on the JVM.
 */
public class SntpClient
{
	private static final int NTP_PORT = 123;
	private static final int PACKET_SIZE = 48;
	private static final int MODE_CLIENT = 3;
	private static final int VERSION = 4;
	private static final int ORIGINATE_OFFSET = 24;
	private static final int RECEIVE_OFFSET = 32;
	private static final int TRANSMIT_OFFSET = 40;
	// Seconds from 1900-01-01 (NTP era 0) to 1970-01-01 (Unix epoch).
	private static final long SECONDS_1900_TO_1970 = 2208988800L;

	private long mNtpTime;

	/**
	 * Returns false on a null or unknown host, a time-out, a network error or an answer that is
	 * not a valid server reply to this request; getNtpTime is then left unchanged.
	 */
	public boolean requestTime(String host, int timeoutMs) {
		if(host == null) {
			return false;
		}
		DatagramSocket socket = null;
		try {
			InetAddress address = InetAddress.getByName(host);
			socket = new DatagramSocket();
			socket.setSoTimeout(timeoutMs);
			// Connected, so only datagrams from the server are received.
			socket.connect(address, NTP_PORT);

			byte[] buffer = new byte[PACKET_SIZE];
			buffer[0] = (byte) ((VERSION << 3) | MODE_CLIENT);
			long requestTime = System.currentTimeMillis();
			long requestTicks = System.nanoTime();
			writeTimestamp(buffer, TRANSMIT_OFFSET, requestTime);
			socket.send(new DatagramPacket(buffer, buffer.length));

			byte[] answer = new byte[PACKET_SIZE];
			DatagramPacket response = new DatagramPacket(answer, answer.length);
			socket.receive(response);
			// T4 from the monotonic clock, so a local clock step meanwhile does not matter.
			long responseTime = requestTime + (System.nanoTime() - requestTicks) / 1000000L;

			int leap = (answer[0] >> 6) & 0x3;
			int mode = answer[0] & 0x7;
			int stratum = answer[1] & 0xff;
			if(response.getLength() < PACKET_SIZE || leap == 3 || (mode != 4 && mode != 5)
					|| stratum == 0 || isZero(answer, TRANSMIT_OFFSET)) {
				return false;
			}
			// The originate timestamp must echo our transmit timestamp (RFC 4330, section 5).
			for(int i = 0; i < 8; i++) {
				if(answer[ORIGINATE_OFFSET + i] != buffer[TRANSMIT_OFFSET + i]) {
					return false;
				}
			}
			long receiveTime = readTimestamp(answer, RECEIVE_OFFSET);
			long transmitTime = readTimestamp(answer, TRANSMIT_OFFSET);
			long clockOffset = ((receiveTime - requestTime) + (transmitTime - responseTime)) / 2;
			mNtpTime = responseTime + clockOffset;
			return true;
		} catch(Exception e) {
			return false;
		} finally {
			if(socket != null) {
				socket.close();
			}
		}
	}

	/** Network time in milliseconds since the Unix epoch, as of the last successful answer. */
	public long getNtpTime() {
		return mNtpTime;
	}

	private static boolean isZero(byte[] buffer, int offset) {
		for(int i = 0; i < 8; i++) {
			if(buffer[offset + i] != 0) {
				return false;
			}
		}
		return true;
	}

	private static long read32(byte[] buffer, int offset) {
		return ((buffer[offset] & 0xffL) << 24) | ((buffer[offset + 1] & 0xffL) << 16)
				| ((buffer[offset + 2] & 0xffL) << 8) | (buffer[offset + 3] & 0xffL);
	}

	/** NTP 64-bit timestamp to Unix milliseconds. */
	private static long readTimestamp(byte[] buffer, int offset) {
		long seconds = read32(buffer, offset);
		long fraction = read32(buffer, offset + 4);
		// RFC 4330, section 3: with the top bit clear the time is in era 1 (from 2036-02-07).
		if((seconds & 0x80000000L) == 0) {
			seconds += 0x100000000L;
		}
		return (seconds - SECONDS_1900_TO_1970) * 1000L + ((fraction * 1000L) >>> 32);
	}

	/** Unix milliseconds to NTP 64-bit timestamp. */
	private static void writeTimestamp(byte[] buffer, int offset, long time) {
		long seconds = time / 1000L + SECONDS_1900_TO_1970;
		long fraction = ((time % 1000L) << 32) / 1000L;
		for(int i = 3; i >= 0; i--) {
			buffer[offset + i] = (byte) seconds;
			buffer[offset + 4 + i] = (byte) fraction;
			seconds >>= 8;
			fraction >>= 8;
		}
	}
}
