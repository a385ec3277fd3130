/*
 * Starts the USB and packet-counter threads, creates the licence checker and runs one licence
 * check. The callback's three answers set Tether's registration progress with 1, 0 or -1 and set
 * the licence text.
 */
package tether.android.premium;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

import tether.android.threads.PacketCounter;

public class StartupScript {

	/**
	 * This stays null until run has executed, so StartRegistrationThread may only be called after
	 * run.
	 */
	public static LicenseChecker mChecker = null;

	private static LicenseCheckerCallback mLicenseCheckerCallback = new LicenseCheckerCallback() {

		public void allow(int reason) {
			Tether.ToggleRegistrationProgress(1);
			Tether.setLicense("Registered");
		}

		public void dontAllow(int reason) {
			Tether.ToggleRegistrationProgress(0);
			Tether.setLicense("Not Registered");
			Tether.ShowTrialExpiredMenu();
		}

		public void applicationError(int errorCode) {
			// No answer from the licence service: Tether offers to check again
			Tether.ToggleRegistrationProgress(-1);
		}
	};

	public static void run() {

		Tether.usbThread = new UsbThread();
		Tether.usbThread.start();

		Tether.packetCounter = new PacketCounter();
		Tether.packetCounter.start();

		mChecker = new LicenseChecker(Tether.current, Tether.BASE64_PUBLIC_KEY);

		StartRegistrationThread();
	}

	public static void StartRegistrationThread() {

		// The progress is set to 0 before each check, so a retry begins from the same state as the
		// first check.
		Tether.ToggleRegistrationProgress(0);

		mChecker.checkAccess(mLicenseCheckerCallback);
	}
}
