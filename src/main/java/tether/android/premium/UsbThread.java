/*
 * Serves a local TCP endpoint on port 4779 and reads framed packets from one client at a time,
 * passing each one to the Connection returned by Tether.getConnection. A frame is a little-endian
 * size and remote IP, then the big-endian remote and local ports, a protocol byte and size payload
 * bytes. When a client drops, the streams close, UsbOutput is paused and the loop accepts again.
 * shutdown clears both flags and closes the sockets, so blocked reads and accepts fail and run
 * returns.
 */
package tether.android.premium;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import tether.android.threads.UsbOutput;

public class UsbThread extends Thread {

	private volatile boolean reConnect = true;
	private volatile boolean continueRunning = true;
	private ServerSocket serverSocket = null;
	private Socket socket = null;
	private DataInputStream dataInputStream = null;
	private DataOutputStream dataOutputStream = null;
	private UsbOutput usbOutput = null;
	
	public void run() {
		
		usbOutput = new UsbOutput(this);
		
		try {
			// getByName(null) gives the loopback address, so only clients on the device itself can
			// connect; 50 is the accept backlog.
			serverSocket = new ServerSocket( 4779, 50, InetAddress.getByName(null) );
		} 
		catch( Throwable t ) { 
			Tether.displayText("Fatal error constructing socket on port 4779");
			// Clearing reConnect skips the accept loop entirely and goes straight to closing the
			// server socket.
			reConnect = false;
		}
		
		while(reConnect) {

			try {
				
				Tether.displayText("Waiting for connection over USB");
				
				socket = serverSocket.accept();
				
				Tether.displayText("Got a connection over USB");

				// The UsbOutput thread is started on the first client only; later clients unpause
				// it, because a Thread cannot be started twice.
				if(usbOutput.Paused)
					usbOutput.Paused = false;
				else
					usbOutput.start();
				
				dataInputStream = new DataInputStream(socket.getInputStream());
				dataOutputStream = new DataOutputStream(socket.getOutputStream());

				while(continueRunning) {

					// DataInputStream reads big-endian, so the size and IP are byte-swapped: bytes
					// 10 00 00 00 read as 0x10000000 and become 16.
					int size = Integer.reverseBytes(dataInputStream.readInt());
					int remoteip = Integer.reverseBytes(dataInputStream.readInt());
					int remoteport = dataInputStream.readUnsignedShort();
					int localport = dataInputStream.readUnsignedShort();
					short protocol = (short) dataInputStream.readUnsignedByte();

					byte[] data = null;

					// A size of zero carries no payload and a negative size carries none either;
					// only a positive size reads bytes.
					if(size > 0) {
						data = new byte[size];

						dataInputStream.readFully(data);
					}
					
					Connection c = Tether.getConnection(remoteip, remoteport, localport, protocol);
					
					// A negative size tells the connection to close, and a positive size forwards
					// the payload; a zero-size frame does nothing.
					if(size < 0) c.close();
					else if(data != null) c.send(data);

				}

			}
			catch(EOFException eofe) {
			}
			catch(Throwable t) { Tether.displayText("Fatal Connection Error: " + t.toString()); }
			
			// reConnect is false only after shutdown or a failure to open the server socket, so
			// any other exit from the inner loop waits for a new client.
			if(reConnect) {
				
				usbOutput.Paused = true;
				
				Tether.logText("Restarting the USB thread");
				
			}
			else {

				usbOutput.Stop();
				
				Tether.logText("Leaving the USB thread");
				
			}
			
			try {
				if(dataInputStream != null) dataInputStream.close();
				dataInputStream = null;
			}
			catch(Throwable t) { Tether.displayText("Error Closing Data Input: " + t.getMessage()); }

			try {
				if(dataOutputStream != null) dataOutputStream.close();
				dataOutputStream = null;
			}
			catch(Throwable t) { Tether.displayText("Error Closing Data Output: " + t.getMessage()); }
			
			try {
				if(socket != null) socket.close();
				socket = null;
			}
			catch(Throwable t) { Tether.displayText("Error Closing Client Socket: " + t.getMessage()); }

		}
		
		try {
			if(serverSocket != null) serverSocket.close();
			serverSocket = null;
		}
		catch(Throwable t) { Tether.displayText("Error Closing Server Socket: " + t.getMessage()); }
		
	}

	public UsbOutput getUsbOutput() {
		return usbOutput;
	}

	/**
	 * The method is synchronized so that writers from different threads cannot interleave bytes.
	 * While no client is connected the stream is null, and the data is dropped.
	 */
	public synchronized void write(byte[] data, int length) {
		
		try {
			
			if(dataOutputStream != null)
				dataOutputStream.write(data,0,length);
			
		}
		catch(Throwable t) { Tether.logText("USB Write Error: " + t.toString()); }
		
	}
		
	/**
	 * Closing the sockets makes a blocked accept or readInt throw, which is the only way run
	 * leaves its loops while waiting on I/O.
	 */
	public void shutdown() {
		reConnect = false;
		continueRunning = false;
		
		if(dataInputStream != null) try { dataInputStream.close(); } catch(Throwable ter) {}
		if(dataOutputStream != null) try { dataOutputStream.close(); } catch(Throwable ter) {}
		if(socket != null) try { socket.close(); } catch(Throwable ter) {}
		if(serverSocket != null) try { serverSocket.close(); } catch(Throwable ter) {}
		
		Tether.Shutdown();
		
	}
}
