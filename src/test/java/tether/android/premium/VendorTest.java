/*
 * Tests the features that talk to the web server: downloading the setup file to internal memory or
 * the SD card, the email check for instructions, and registration. Each test starts an HTTP server
 * on port 80 and an HTTPS server on port 443, using a key store and a folder of files. The
 * registration endpoint refuses every code.
 */
package tether.android.premium;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Environment;
import android.view.KeyEvent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import tether.android.dialogs.InstructionsPrompt;
import tether.android.dialogs.RegistrationPrompt;
import vendor.VendorServer;

public class VendorTest extends TetherRunner {

	/**
	 * An empty array lets stopServing run safely in tests that never start a server, and run again
	 * after a test has already stopped it.
	 */
	private HttpServer[] servers = {};

	private void serve(String folder) throws Exception {
		servers = VendorServer.start("target/vendor.jks", "changeit", folder);
	}

	@After
	public void stopServing() {
		for (HttpServer server : servers) server.stop(0);
	}

	private void menu(String button) {
		key(KeyEvent.KEYCODE_MENU);
		click(button);
	}

	@Test
	public void downloadSavesTheSetupFile() throws Exception {
		serve("stubs/www");
		byte[] served = Files.readAllBytes(new File("stubs/www/a/setup.exe").toPath());
		start("5550100");

		menu("Download PC Files");
		// External storage is not mounted yet, so only internal memory is offered.
		assertNull(button(latestDialog(), "SD Memory"));
		click("Internal Memory");
		await(() -> alertShown("Download Complete."));
		assertArrayEquals(served, Files.readAllBytes(Tether.current.getFileStreamPath("TetherSetup.exe").toPath()));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File download = new File(Environment.getExternalStorageDirectory(), "Download");
		download.mkdirs();
		menu("Download PC Files");
		click("SD Memory");
		// The alert from the first download may still be showing, so the test also waits for the
		// file to reach its full length.
		await(() -> new File(download, "TetherSetup.exe").length() == served.length && alertShown("Download Complete."));
		assertArrayEquals(served, Files.readAllBytes(new File(download, "TetherSetup.exe").toPath()));
	}

	@Test
	public void downloadReportsServerAndLocalErrors() throws Exception {
		// The empty folder has no setup file, so the server answers 404.
		serve(Files.createTempDirectory("empty").toString());
		start("5550100");
		menu("Download PC Files");
		click("Internal Memory");
		await(() -> alertShown("Server Error, Please try again later."));

		stopServing();
		menu("Download PC Files");
		click("Internal Memory");
		// With no server listening, the connection itself fails, which gives the local error
		// instead of the server error.
		await(() -> alertShown("Local Error, Check internet connectivity and try again."));
	}

	@Test
	public void getInstructionsChecksTheEmail() throws Exception {
		serve("stubs/www");
		start("5550100");
		menu("Get Instructions");
		Dialog prompt = latestDialog();
		// The prompt consumes the back key and stays open.
		assertTrue(prompt.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(prompt.isShowing());

		// An address with no at sign is rejected with the invalid-address alert.
		InstructionsPrompt.EmailText.setText("no-at-sign.example");
		click("Submit");
		await(() -> alertShown("Invalid Email Address."));

		InstructionsPrompt.EmailText.setText("user@mail.example");
		button(prompt, "Submit").performClick();
		await(() -> !prompt.isShowing());
	}

	@Test
	public void getInstructionsWithoutServerOffersRetry() {
		start("5550100");
		menu("Get Instructions");
		click("Submit");
		// No server was started in this test, so sending fails and the retry message is shown.
		await(() -> alertShown("Failed to send information, you may be seeing this message because your device is unable to connect"));
	}

	@Test
	public void registerIsRefusedByTheLicenceServer() throws Exception {
		serve("stubs/www");
		start("5550100");
		menu("Register");
		// The server answers 0 to any code, so the code's value does not matter and registration
		// is always refused.
		RegistrationPrompt.RegCodeText.setText("ANY-CODE");
		click("Submit");
		await(() -> alertShown("Invalid Registration Code."));
		assertFalse(Tether.LicenseStatus.getText().equals("Registered"));
	}
}
