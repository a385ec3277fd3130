/*
 * Stand-in for the License Verification Library's callback type (no registry here serves the
 * library). The checker answers through one of these three.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

	public void allow(int reason);

	public void dontAllow(int reason);

	public void applicationError(int errorCode);
}
