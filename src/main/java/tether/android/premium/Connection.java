/*
 * Relays one connection from the PC over a real TCP or UDP socket to the remote address and port
 * named in its frames. The constructor registers the connection with Tether and queues the socket
 * opening on a single-thread writer. That writer then starts this thread, which reads from the
 * socket and turns each read into a frame for the PC. Because send queues each write on the same
 * writer, writes run after the opening and in the order they arrived. When the remote ends or the
 * opening fails, remoteClosed closes the connection and sends the PC a frame with size -1.
 */
package tether.android.premium;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tether.android.runnables.ConnectionWriter;
import tether.android.threads.PacketCounter;
import tether.android.threads.UsbOutput;

/**
 * One of the PC's connections, relayed over a real socket. Opening the socket and the writes run in
 * order on the connection's own writer; this thread reads what the remote sends and hands it to
 * the PC as frames through UsbOutput's queue.
 */
public class Connection extends Thread {

	public Connection NextConnectionToWrite = null;

	private int localPort, remoteIp, remotePort;
	private short protocol;
	private long key;
	private UsbThread usb = null;

	private Socket tcpSocket = null;
	private DatagramSocket udpSocket = null;
	private volatile boolean closed = false;

	private ExecutorService writer = Executors.newSingleThreadExecutor();

	public Connection(int LocalPort, int RemoteIp, int RemotePort, short Protocol, UsbThread Usb) {

		localPort = LocalPort;
		remoteIp = RemoteIp;
		remotePort = RemotePort;
		protocol = Protocol;
		usb = Usb;
		// The key packs all three values into one long. For example, remoteIp 0x7F000001,
		// remotePort 80 and localPort 50000 give 0x7F0000010050C350.
		key = computeKey(remoteIp, remotePort, localPort);

		setDaemon(true);

		Tether.addTcpConnection(this);
		Tether.addUdpConnection(this);

		writer.execute(new Runnable() {
			public void run() {
				try {
					InetAddress address = InetAddress.getByAddress(ByteBuffer.allocate(4).putInt(remoteIp).array());
					if (isTCP()) {
						tcpSocket = new Socket(address, remotePort);
					} else {
						udpSocket = new DatagramSocket();
						udpSocket.connect(address, remotePort);
					}
					// The thread starts only once the socket exists, so run never reads a null
					// socket.
					start();
				} catch (Throwable t) {
					Tether.logText("Failed to open connection: " + t.toString());
					remoteClosed();
				}
			}
		});
	}

	public static long computeKey(int remoteIp, int remotePort, int localPort) {
		// Masking to 16 bits keeps each port in its own field. Shifting the sign-extended IP by 32
		// discards its upper bits.
		return ((long) remoteIp << 32) | ((long) (remotePort & 0xFFFF) << 16) | (localPort & 0xFFFF);
	}

	public long getKey() {
		return key;
	}

	public boolean isTCP() {
		return protocol == 6;
	}

	public boolean isUDP() {
		return protocol == 0x11;
	}

	public void send(byte[] data) {
		PacketCounter.PacketsSent++;
		// The write runs on the writer after the socket opening and after any earlier sends. Once
		// close has shut the executor down, the executor rejects new tasks.
		writer.execute(new ConnectionWriter(this, data));
	}

	public void write(byte[] data) {
		try {
			if (isTCP()) tcpSocket.getOutputStream().write(data);
			else udpSocket.send(new DatagramPacket(data, data.length));
		} catch (Throwable t) { Tether.logText("Connection Write Error: " + t.toString()); }
	}

	public synchronized void close() {

		// This check, together with synchronized, makes close run its steps only once, even when
		// the reader and another caller both close.
		if (closed) return;

		closed = true;

		Tether.removeTcpConnection(this);
		Tether.removeUdpConnection(this);

		// Closed after the writes already handed on
		writer.execute(new Runnable() {
			public void run() {
				try {
					if (tcpSocket != null) tcpSocket.close();
					if (udpSocket != null) udpSocket.close();
				} catch (Throwable t) {}
			}
		});
		// Shutdown still lets the tasks already queued run, including the socket close above.
		writer.shutdown();
	}

	public void run() {

		// Each read or datagram fills at most 65535 bytes. A longer UDP datagram is cut to this
		// size by receive.
		byte[] data = new byte[65535];

		try {
			while (!closed) {
				int size;
				if (isTCP()) {
					size = tcpSocket.getInputStream().read(data);
				} else {
					DatagramPacket packet = new DatagramPacket(data, data.length);
					udpSocket.receive(packet);
					size = packet.getLength();
				}
				// Only a TCP stream returns -1, at its end. An empty UDP datagram still goes to
				// the PC as a frame with size 0.
				if (size < 0) break;
				writeToUsb(data, size);
			}
		} catch (Throwable t) {}

		// The loop also ends when close shuts the socket and the read throws. In that case closed
		// is already true, so the PC is not sent a second size -1 frame.
		if (!closed) remoteClosed();
	}

	private void remoteClosed() {
		close();
		try {
			writeToUsb(null, -1);
		} catch (Throwable t) {}
	}

	// Waits for its turn in UsbOutput's queue, then writes one frame to the PC
	private void writeToUsb(byte[] data, int size) throws InterruptedException {

		// The header is 13 bytes: size and remoteIp as little-endian ints, the two ports as
		// big-endian shorts, then the protocol byte. So 3 bytes of data make a 16-byte frame, and
		// size -1 makes a bare header.
		ByteBuffer frame = ByteBuffer.allocate(13 + Math.max(size, 0));
		frame.putInt(Integer.reverseBytes(size)).putInt(Integer.reverseBytes(remoteIp));
		frame.putShort((short) remotePort).putShort((short) localPort).put((byte) protocol);
		if (size > 0) frame.put(data, 0, size);

		UsbOutput output = usb.getUsbOutput();

		// Any notify on this object needs its monitor, and wait releases that monitor. So a notify
		// given after Queue cannot slip in before the wait starts.
		synchronized (this) {
			output.Queue(this);
			wait();
			// The position is the number of bytes put in the frame.
			usb.write(frame.array(), frame.position());
			PacketCounter.PacketsReceived++;
		}

		output.Done();
	}
}
