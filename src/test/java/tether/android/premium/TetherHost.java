package tether.android.premium;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Not a test: the device for the README's start command. It gives the phone a number, starts Tether
 * on Robolectric, keeps the main looper running and prints the main screen's texts when they change
 * and each new log line. It ends on Quit, at the end of standard input, or on Ctrl-C.
 */
@RunWith(RobolectricTestRunner.class)
public class TetherHost {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(TetherHost.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		Thread input = new Thread(() -> {
			try {
				while (System.in.read() >= 0) {}
			} catch (Exception e) {}
		});
		input.setDaemon(true);
		input.start();

		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setLine1Number("5550100");
		ActivityController<Tether> controller = Robolectric.buildActivity(Tether.class).setup();
		Tether app = controller.get();
		String screen = "", log = "";
		while (!app.isFinishing() && input.isAlive()) {
			shadowOf(Looper.getMainLooper()).idle();
			String now = "device " + TetherRunner.text(R.id.deviceid) + " | status " + TetherRunner.text(R.id.status) + " | packets " + TetherRunner.text(R.id.packets)
					+ " | licence " + TetherRunner.text(R.id.license);
			if (!now.equals(screen)) System.out.println(screen = now);
			ViewGroup lines = (ViewGroup) Tether.MainLog.getChildAt(0);
			String logNow = lines.getChildCount() > 0 ? ((TextView) lines.getChildAt(0)).getText().toString() : "";
			if (logNow.length() > log.length()) System.out.println("log: " + logNow.substring(log.length()).trim().replace("\n", "\nlog: "));
			log = logNow;
			Thread.sleep(100);
		}
		controller.destroy();
	}
}
