/*
 * Runnable that passes one stored byte array to a Connection's write method when run, so that
 * write can be handed to another thread.
 */
package tether.android.runnables;

import tether.android.premium.Connection;

public class ConnectionWriter implements Runnable {

	private Connection outputConnection = null;
	private byte[] outputData = null;

	public ConnectionWriter (Connection OutputConnection, byte[] OutputData) {
		outputConnection = OutputConnection;
		outputData = OutputData;
	}

	public void run() {

		outputConnection.write(outputData);

	}

}
