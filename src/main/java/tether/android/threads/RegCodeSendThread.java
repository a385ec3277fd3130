/*
 * Sends the phone code and the registration code typed in RegistrationPrompt as a UTF-8 form POST
 * to a fixed endpoint, adding status=1 when WillTakeOverCode is set. It reports the outcome
 * through RegistrationPrompt.DoneWaiting: 1 when the trimmed reply is "1", -1 when it is "-1", and
 * 0 for any other reply. It reports -2 for a non-200 status or non-positive content length, and -3
 * on any exception.
 */
package tether.android.threads;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

import tether.android.dialogs.RegistrationPrompt;
import tether.android.premium.Tether;

public class RegCodeSendThread extends Thread {

	public RegCodeSendThread() {}

	public void run() {

		try {

			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("http://vendor.example/andregcodecheck.php");

			List <NameValuePair> nvps = new ArrayList <NameValuePair>();
			nvps.add(new BasicNameValuePair("pn", Tether.PhoneCode));
			nvps.add(new BasicNameValuePair("regcode", RegistrationPrompt.RegCodeText.getText().toString()));

			// When WillTakeOverCode is false the status field is left out entirely, not sent as 0.
			if (RegistrationPrompt.WillTakeOverCode) nvps.add(new BasicNameValuePair("status", "1"));

			httppost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));

			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();

			// A missing or zero content length is reported as -2, which keeps it apart from the
			// server's own "-1" reply.
			if (response.getStatusLine().getStatusCode() == 200 && entity.getContentLength() > 0) {

				byte[] data = new byte[(int)entity.getContentLength()];
				InputStream dis = entity.getContent();
				dis.read(data);
				dis.close();

				if ((new String(data)).trim().equals("1")) {
					RegistrationPrompt.DoneWaiting(1);
				} else if ((new String(data)).trim().equals("-1")) {
					RegistrationPrompt.DoneWaiting(-1);
				} else {
					RegistrationPrompt.DoneWaiting(0);
				}
			
			} else {

				RegistrationPrompt.DoneWaiting(-2);

			}
			
		} catch (Throwable t) {
			// Failures of any kind, such as network errors or a null widget, are logged and
			// reported as -3.
			Tether.logText("Error Sending Reg Code: "+t.toString());
			RegistrationPrompt.DoneWaiting(-3);
		}

	}

}
