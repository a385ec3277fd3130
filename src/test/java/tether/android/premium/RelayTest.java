package tether.android.premium;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import pc.UsbPc;
import pc.UsbPc.Frame;
import tether.android.threads.PacketCounter;

public class RelayTest extends TetherRunner {

	private static final int LOOPBACK = 0x7F000001, LOCAL_PORT = 50000;

	private Socket usb;
	private DataOutputStream toPhone;
	private DataInputStream fromPhone;
	private ServerSocket tcpServer;

	@Before
	public void connectOverUsb() throws Exception {
		start("5550100");
		usb = new Socket("127.0.0.1", 4779);
		// With a read timeout, a frame that never arrives fails the test instead of hanging it.
		usb.setSoTimeout(5000);
		toPhone = new DataOutputStream(usb.getOutputStream());
		fromPhone = new DataInputStream(usb.getInputStream());
		// Port 0 lets the system pick a free port, which the tests read back with getLocalPort.
		tcpServer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
	}

	@After
	public void close() throws Exception {
		usb.close();
		tcpServer.close();
	}

	private void send(int size, int port, int protocol, String data) throws Exception {
		UsbPc.writeFrame(toPhone, new Frame(size, LOOPBACK, port, LOCAL_PORT, protocol, data.getBytes()));
	}

	private String receive(int port, int protocol, int length) throws Exception {
		StringBuilder received = new StringBuilder();
		// TCP can split or join data across frames, so frames are read until enough bytes have
		// arrived.
		while (received.length() < length) {
			Frame frame = UsbPc.readFrame(fromPhone);
			assertEquals(LOOPBACK, frame.remoteIp());
			assertEquals(port, frame.remotePort());
			assertEquals(LOCAL_PORT, frame.localPort());
			assertEquals(protocol, frame.protocol());
			received.append(new String(frame.data()));
		}
		return received.toString();
	}

	@Test
	public void tcpRoundTripKeepsOrderAndCountsPackets() throws Exception {
		new Thread(() -> {
			try (Socket remote = tcpServer.accept()) {
				remote.getInputStream().transferTo(remote.getOutputStream());
			} catch (Exception e) {}
		}).start();
		long sent = PacketCounter.PacketsSent, received = PacketCounter.PacketsReceived;
		int port = tcpServer.getLocalPort();

		send(0, port, 6, "");
		send(5, port, 6, "first");
		send(6, port, 6, "second");

		assertEquals("firstsecond", receive(port, 6, 11));
		// Only the two data frames go through Connection.send and count; the opening frame with
		// size 0 does not.
		assertEquals(sent + 2, PacketCounter.PacketsSent);
		// The received count rises only after the frame has been written to the PC, so it is
		// polled rather than read once.
		await(() -> PacketCounter.PacketsReceived > received);
	}

	@Test
	public void udpRoundTrip() throws Exception {
		try (DatagramSocket remote = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			int port = remote.getLocalPort();
			send(0, port, 0x11, "");
			send(4, port, 0x11, "ping");

			DatagramPacket packet = new DatagramPacket(new byte[100], 100);
			remote.receive(packet);
			assertEquals("ping", new String(packet.getData(), 0, packet.getLength()));
			// The reply goes to the address the datagram came from, which is the relay's socket.
			remote.send(new DatagramPacket("pong".getBytes(), 4, packet.getSocketAddress()));

			assertEquals("pong", receive(port, 0x11, 4));
		}
	}

	@Test
	public void eitherSideClosesTheConnection() throws Exception {
		int port = tcpServer.getLocalPort();

		// The PC closes: the remote reads the end of its stream
		send(0, port, 6, "");
		try (Socket remote = tcpServer.accept()) {
			remote.setSoTimeout(5000);
			send(-1, port, 6, "");
			assertEquals(-1, remote.getInputStream().read());
		}

		// The remote closes: the PC gets the rest of the data, then a frame with size -1
		send(0, port, 6, "");
		try (Socket remote = tcpServer.accept()) {
			remote.getOutputStream().write("bye".getBytes());
		}
		assertEquals("bye", receive(port, 6, 3));
		assertEquals(-1, UsbPc.readFrame(fromPhone).size());

		// The connection fails: a frame with size -1
		tcpServer.close();
		send(0, port, 6, "");
		assertEquals(-1, UsbPc.readFrame(fromPhone).size());
	}
}
