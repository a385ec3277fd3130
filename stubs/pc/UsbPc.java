/*
 * Stand-in for the PC program that the setup file installs, which is not on this machine. It
 * connects to the phone's USB relay on 127.0.0.1:4779, opens a connection to HOST:PORT over TCP or
 * UDP, sends TEXT as one frame, prints each frame that comes back until the remote closes or two
 * seconds pass without one, then closes the connection with a negative size.
 * Run: java stubs/pc/UsbPc.java tcp|udp HOST PORT TEXT
 */
package pc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

public class UsbPc {

	public record Frame(int size, int remoteIp, int remotePort, int localPort, int protocol, byte[] data) {

		public String toString() {
			return "size " + size + ", remote " + ip() + ":" + remotePort
					+ ", local port " + localPort + ", protocol " + protocol + (size > 0 ? ", data: " + new String(data) : "");
		}

		private String ip() {
			return (remoteIp >>> 24) + "." + (remoteIp >> 16 & 0xFF) + "." + (remoteIp >> 8 & 0xFF) + "." + (remoteIp & 0xFF);
		}
	}

	public static void main(String[] args) throws Exception {
		int protocol = args[0].equals("udp") ? 0x11 : 6;
		int remoteIp = ByteBuffer.wrap(InetAddress.getByName(args[1]).getAddress()).getInt();
		int remotePort = Integer.parseInt(args[2]);
		int localPort = 50000;
		try (Socket usb = new Socket("127.0.0.1", 4779)) {
			DataOutputStream out = new DataOutputStream(usb.getOutputStream());
			DataInputStream in = new DataInputStream(usb.getInputStream());
			writeFrame(out, new Frame(0, remoteIp, remotePort, localPort, protocol, new byte[0]));
			byte[] text = args[3].replace("\\r\\n", "\r\n").getBytes();
			writeFrame(out, new Frame(text.length, remoteIp, remotePort, localPort, protocol, text));
			usb.setSoTimeout(2000);
			try {
				for (Frame frame = readFrame(in); ; frame = readFrame(in)) {
					System.out.println(frame);
					if (frame.size() < 0) return;
				}
			} catch (SocketTimeoutException e) {}
			writeFrame(out, new Frame(-1, remoteIp, remotePort, localPort, protocol, new byte[0]));
		}
	}

	public static void writeFrame(DataOutputStream out, Frame frame) throws Exception {
		out.writeInt(Integer.reverseBytes(frame.size()));
		out.writeInt(Integer.reverseBytes(frame.remoteIp()));
		out.writeShort(frame.remotePort());
		out.writeShort(frame.localPort());
		out.writeByte(frame.protocol());
		out.write(frame.data());
		out.flush();
	}

	public static Frame readFrame(DataInputStream in) throws Exception {
		int size = Integer.reverseBytes(in.readInt());
		int remoteIp = Integer.reverseBytes(in.readInt());
		int remotePort = in.readUnsignedShort();
		int localPort = in.readUnsignedShort();
		int protocol = in.readUnsignedByte();
		byte[] data = new byte[Math.max(size, 0)];
		in.readFully(data);
		return new Frame(size, remoteIp, remotePort, localPort, protocol, data);
	}
}
