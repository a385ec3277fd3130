/*
 * Stand-in for the License Verification Library's LicenseChecker. The real one asks the market
 * app's licence service, which is not on this machine; this one is a licence server that always
 * refuses. Nothing makes it allow.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

	public LicenseChecker(Context context, String encodedPublicKey) {}

	public synchronized void checkAccess(LicenseCheckerCallback callback) {
		callback.dontAllow(0);
	}

	public synchronized void onDestroy() {}
}
