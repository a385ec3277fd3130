/*
 * Once a second, formats the static PacketsSent and PacketsReceived counters into a short "up,
 * down" label and passes it to Tether.updatePacketCount. This repeats until Tether.Running is
 * false or either counter exceeds 9,000,000; any error is logged and ends the loop.
 */
package tether.android.threads;

import tether.android.premium.Tether;

public class PacketCounter extends Thread{
	

	public static long PacketsSent = 0;

	public static long PacketsReceived = 0;

	public PacketCounter() {}

	public void run() {
		
		try {

		StringBuilder countString = new StringBuilder();

		while (Tether.Running && PacketsSent <= 9000000 && PacketsReceived <= 9000000) {

			// The builder is reused, so it is emptied at the start of each pass.
			countString.delete(0, countString.length());

			// One decimal is kept by truncation: 1234567 gives 1 and 234567 / 100000 = 2, so the
			// label is "1.2m up".
			if (PacketsSent > 999999) {

				countString.append(PacketsSent / 1000000).append(".").append((PacketsSent % 1000000) / 100000).append("m up, ");

			} else if (PacketsSent > 999) {

				// For example, 1234 gives 1 and 234 / 100 = 2, so "1.2k up"; counts of 999 or less
				// are printed as they are.
				countString.append(PacketsSent / 1000).append(".").append((PacketsSent % 1000) / 100).append("k up, ");

			} else {

				countString.append(PacketsSent).append(" up, ");

			}

			if (PacketsReceived > 999999) {

				countString.append(PacketsReceived / 1000000).append(".").append((PacketsReceived % 1000000) / 100000).append("m down");

			} else if (PacketsReceived > 999) {

				countString.append(PacketsReceived / 1000).append(".").append((PacketsReceived % 1000) / 100).append("k down");

			} else {

				countString.append(PacketsReceived).append(" down");

			}

			Tether.updatePacketCount(countString.toString());

			try {
				
				sleep(1000);
				
			} catch (InterruptedException e) {}
		}
		
		} catch (Throwable t) {

			Tether.logText("Error on Packet Counter thread, stopped counting: "+t.toString());
			
		}

	}

}
