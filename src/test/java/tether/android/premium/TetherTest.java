/*
 * Checks Tether's main screen and dialogs. The tests cover the device code shown from the phone
 * number, what happens with no number, and the licence refusal with its expired menu, links and
 * retry. They also cover the menu, the log screen, quitting, and how the packet counters are
 * formatted. The licence checker used here always refuses, so each start ends with the expired
 * menu showing.
 */
package tether.android.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import tether.android.dialogs.ExpiredMenu;
import tether.android.dialogs.MainMenu;
import tether.android.dialogs.RegistrationPrompt;
import tether.android.threads.PacketCounter;

public class TetherTest extends TetherRunner {

	@Test
	public void startShowsTheDeviceCodeAndWaitsForUsb() {
		// The MD5 of 5550128 holds a 0x0f byte, which keeps its leading zero
		start("5550128");
		assertEquals("8702a90c6b9ca12e629d71050f7f3c1d", text(R.id.deviceid));
		assertEquals("Waiting for connection over USB", text(R.id.status));
	}

	@Test
	public void startWithoutAPhoneNumberShowsTheFailedIdAlert() {
		start(null);
		// With no phone number there is no code to show, so the screen shows the failure text and
		// an alert.
		assertEquals("Failed to get ID!", text(R.id.deviceid));
		assertTrue(alertShown("Failed to get your Device's ID."));
	}

	@Test
	public void refusedLicenceShowsTheExpiredMenu() {
		start("5550100");
		boolean progressShown = false;
		// By now the expired menu is the latest dialog, so the progress dialog is looked for among
		// every dialog that was shown.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) progressShown |= dialog instanceof ProgressDialog;
		assertTrue(progressShown);
		assertEquals("Not Registered", text(R.id.license));
		assertTrue(latestDialog() instanceof ExpiredMenu && latestDialog().isShowing());

		click("Buy Now");
		Intent order = shadowOf(Tether.current).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, order.getAction());
		// Buy Now opens the order page in a browser view intent.
		assertEquals("http://vendor-site.example/android/order", order.getDataString());

		click("Register");
		assertTrue(latestDialog() instanceof RegistrationPrompt);

		key(KeyEvent.KEYCODE_MENU);
		assertTrue(latestDialog() instanceof MainMenu);
		click("Buy Now");
		assertEquals(Intent.ACTION_VIEW, shadowOf(Tether.current).getNextStartedActivity().getAction());
	}

	@Test
	public void noLicenceAnswerOffersRetry() {
		start("5550100");
		Dialog expired = latestDialog();
		// What the licence check's error answer does
		Tether.ToggleRegistrationProgress(0);
		Tether.ToggleRegistrationProgress(-1);
		await(() -> alertShown("Failed to communicate with license server"));
		click("Yes");
		// Yes runs the check again. The check refuses again and so shows a new expired menu, not
		// the old one.
		assertTrue(latestDialog() instanceof ExpiredMenu && latestDialog() != expired);
	}

	@Test
	public void registeredHidesBuyNowFromTheMenu() {
		start("5550100");
		// The menu reads the licence text, so setting that text is enough to appear registered.
		Tether.LicenseStatus.setText("Registered");
		key(KeyEvent.KEYCODE_MENU);
		assertNull(button(latestDialog(), "Buy Now"));
	}

	@Test
	public void showLogThenBackHidesIt() {
		start("5550100");
		key(KeyEvent.KEYCODE_MENU);
		click("Show Log");
		assertTrue(Tether.MainLog.Displayed);
		assertEquals(Tether.MainLog, shadowOf(Tether.current).getContentView());
		key(KeyEvent.KEYCODE_BACK);
		assertFalse(Tether.MainLog.Displayed);
		assertEquals(Tether.MainScreen, shadowOf(Tether.current).getContentView());
	}

	@Test
	public void backQuitEndsTheAppAndFreesThePort() {
		Tether app = start("5550100");
		key(KeyEvent.KEYCODE_BACK);
		click("Quit");
		assertTrue(app.isFinishing());
		// The app is destroyed here so the port wait runs inside this test. Setting controller to
		// null then makes the @After destroy return at once.
		destroy();
		controller = null;
	}

	@Test
	public void packetCounterShowsKAndMForms() {
		start("5550100");
		// 1500 shows as 1.5k and 2300000 as 2.3m. The counters are static, so they are set back to
		// 0 afterwards for later tests.
		PacketCounter.PacketsSent = 1500;
		PacketCounter.PacketsReceived = 2300000;
		await(() -> text(R.id.packets).equals("1.5k up, 2.3m down"));
		PacketCounter.PacketsSent = 0;
		PacketCounter.PacketsReceived = 0;
	}
}
