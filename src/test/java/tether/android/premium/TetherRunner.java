/*
 * Base class for the Robolectric tests. It starts the Tether activity the way a device would, then
 * presses keys, clicks dialog buttons and reads text views. All UI work goes through
 * Tether.current and the main looper, which is idled after each action so that posted work runs.
 * The test after this one can only listen on port 4779 once the port is free again.
 */
package tether.android.premium;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Starts Tether as the device would, and presses its keys and buttons. */
@RunWith(RobolectricTestRunner.class)
public abstract class TetherRunner {

	protected ActivityController<Tether> controller;

	protected Tether start(String phoneNumber) {
		Tether.Running = true;
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setLine1Number(phoneNumber);
		controller = Robolectric.buildActivity(Tether.class).setup();
		// The activity counts as started only when the status text shows that it is waiting on
		// USB.
		await(() -> text(R.id.status).equals("Waiting for connection over USB"));
		return controller.get();
	}

	@After
	public void destroy() {
		if (controller == null) return;
		controller.destroy();
		// The USB thread's server socket is closed once its accept returns
		await(() -> {
			// Port 4779 counts as free once a new server socket can bind it, which lets the next
			// test's start listen there again.
			try (ServerSocket server = new ServerSocket(4779)) {
				return true;
			} catch (IOException e) {
				return false;
			}
		});
	}

	protected static void await(BooleanSupplier condition) {
		// Polls up to 200 times at 25 ms, so about five seconds. The main looper is idled on each
		// pass so that UI updates posted from other threads run. The final assert fails the test
		// if the condition still does not hold.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {}
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	protected static String text(int id) {
		return ((TextView) Tether.current.findViewById(id)).getText().toString();
	}

	protected static void key(int keyCode) {
		Tether.current.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static boolean alertShown(String message) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Only showing alerts count, and the message is matched by its start. String.valueOf
			// turns a null message into the text "null" instead of throwing.
			if (dialog instanceof AlertDialog && dialog.isShowing() && String.valueOf(shadowOf((AlertDialog) dialog).getMessage()).startsWith(message)) return true;
		}
		return false;
	}

	protected static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	protected static Button button(Dialog dialog, String text) {
		return find(dialog.getWindow().getDecorView(), text);
	}

	protected static void click(String text) {
		button(latestDialog(), text).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Button find(View view, String text) {
		// Searches the view tree depth first and returns the first button whose whole text
		// matches.
		if (view instanceof Button && ((Button) view).getText().toString().equals(text)) return (Button) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		// Returning null lets tests assert that a button is absent. Calling click on a missing
		// button throws NullPointerException.
		return null;
	}
}
