/*
 * Lets queued Connection objects take turns, using a linked list through their
 * NextConnectionToWrite fields. Queue appends a sender at the tail. The loop in run notifies the
 * head connection's monitor, blocks until Done is called, then advances to the next link. While
 * the list is empty or Paused is set, the loop polls every 10 ms; Stop ends it once the current
 * turn is over.
 */
package tether.android.threads;

import tether.android.premium.Connection;
import tether.android.premium.UsbThread;

public class UsbOutput extends Thread {

	boolean running = true;

	boolean waiting = false;

	public boolean Paused = false;

	Connection PrevTop = null;
	Connection CurrentTop = null;

	UsbThread usb = null;

	public UsbOutput (UsbThread Usb) {

		usb = Usb;

	}

	public synchronized void Queue(Connection Sender) {

		if (CurrentTop == null) {

			CurrentTop = Sender;

		} else {

			recursiveQueue(CurrentTop, Sender);

		}

	}

	/**
	 * Follows the chain one link per call until a link has no successor, so the queue length sets
	 * the recursion depth.
	 */
	private void recursiveQueue(Connection SpotHolder, Connection NextConnection) {

		if (SpotHolder.NextConnectionToWrite == null) {

			SpotHolder.NextConnectionToWrite = NextConnection;

		} else {

			recursiveQueue (SpotHolder.NextConnectionToWrite, NextConnection);

		}

	}

	public synchronized void Done() {

		// Clearing waiting inside the lock before notify lets the wait loop in run tell a real
		// Done from a spurious wakeup.
		waiting = false;

		notify();

	}

	public void Stop() {
		
		running = false;
			
		Paused = false;

	}

	public void run() {

		running = true;

		while (running) {

			if (CurrentTop != null && !Paused) {

				// Wake the connection at the head of the queue and wait until it calls Done()
				waiting = true;

				synchronized (CurrentTop) {

					CurrentTop.notify();

				}

				synchronized (this) {

					while (waiting) {
						try {
							wait();
						} catch (InterruptedException e) {}
					}

					// The head advances under the same lock that Queue holds, so an append cannot
					// interleave with unlinking the finished head.
					PrevTop = CurrentTop;

					if (PrevTop.NextConnectionToWrite != null) {

						CurrentTop = PrevTop.NextConnectionToWrite;

						// Unlinking the finished connection leaves it with no successor, so it can
						// be queued again later.
						PrevTop.NextConnectionToWrite = null;

					} else {

						CurrentTop = null;

					}

				}

			} else {

				try {
					sleep(10);
				} catch (InterruptedException e) {}

			}

		}

	}

}
