package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Replaces an NTP server (e.g. pool.ntp.org) for tests and runs: a UDP responder on
 * 127.0.0.1 that answers each client request (mode 3) with an RFC 4330 server reply (mode 4,
 * stratum 1, origin = the client's transmit timestamp) from a clock shifted by a fixed offset.
 * Run alone: java stubs.NtpResponder [port (123)] [offset millis (0)]
 */
public class NtpResponder
{
	private static final int PACKET_SIZE = 48;
	private static final long SECONDS_1900_TO_1970 = 2208988800L;

	private final int mPort;
	private final long mOffsetMillis;
	private DatagramSocket mSocket;
	private Thread mThread;

	public NtpResponder(int port, long offsetMillis) {
		mPort = port;
		mOffsetMillis = offsetMillis;
	}

	public synchronized void start() throws IOException {
		mSocket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), mPort));
		final DatagramSocket socket = mSocket;
		mThread = new Thread(new Runnable() {
			public void run() {
				serve(socket);
			}
		}, "NtpResponder");
		mThread.setDaemon(true);
		mThread.start();
	}

	public synchronized void stop() {
		if(mSocket != null) {
			mSocket.close();
		}
		if(mThread != null) {
			try {
				mThread.join(2000);
			} catch(InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		mSocket = null;
		mThread = null;
	}

	private void serve(DatagramSocket socket) {
		byte[] request = new byte[PACKET_SIZE];
		while(!socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(request, request.length);
				socket.receive(packet);
				long receiveTime = now();
				if(packet.getLength() < PACKET_SIZE || (request[0] & 0x7) != 3) {
					continue;
				}
				byte[] reply = new byte[PACKET_SIZE];
				reply[0] = (byte) ((request[0] & 0x38) | 4); // LI 0, client's version, mode 4
				reply[1] = 1;                                 // stratum 1 (primary)
				reply[2] = request[2];                        // poll
				reply[3] = (byte) -20;                        // precision about 1 us
				reply[12] = 'L'; reply[13] = 'O'; reply[14] = 'C'; reply[15] = 'L';
				writeTimestamp(reply, 16, receiveTime);       // reference
				System.arraycopy(request, 40, reply, 24, 8);  // originate
				writeTimestamp(reply, 32, receiveTime);       // receive
				writeTimestamp(reply, 40, now());             // transmit
				socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
			} catch(IOException e) {
				// closed by stop(), or a single failed exchange: the loop condition decides
			}
		}
	}

	private long now() {
		return System.currentTimeMillis() + mOffsetMillis;
	}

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

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 123;
		long offset = args.length > 1 ? Long.parseLong(args[1]) : 0L;
		NtpResponder responder = new NtpResponder(port, offset);
		responder.start();
		System.out.println("NtpResponder on 127.0.0.1:" + port + ", offset " + offset + " ms");
		responder.mThread.join();
	}
}
