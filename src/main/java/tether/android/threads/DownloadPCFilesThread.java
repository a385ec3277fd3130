/*
 * Downloads a fixed HTTPS file on a background thread into a caller-supplied output stream,
 * reporting through DownloadPCFiles.UpdateDownloadProgress. It first reports the total length,
 * then the running byte count after each chunk, then a closing negative code. The code is -1 when
 * the copy finished, -4 when Running was cleared, -3 for a bad status or length, and -2 on any
 * exception.
 */
package tether.android.threads;

import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import tether.android.dialogs.DownloadPCFiles;
import tether.android.premium.Tether;

public class DownloadPCFilesThread extends Thread {

	private FileOutputStream localFile = null;

	public DownloadPCFilesThread (FileOutputStream LocalFile) {

		localFile = LocalFile;

	}

	/**
	 * Cleared from another thread to stop the copy between chunks; it is checked again after the
	 * loop to choose between -1 and -4.
	 */
	public boolean Running = true;

	public void run() {

		InputStream dis = null;

		try {

			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet("https://vendor.example/a/setup.exe");
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();

			// An unknown length, reported as a negative value, or an empty body falls to the -3
			// branch instead of being streamed.
			if (response.getStatusLine().getStatusCode() == 200 && entity.getContentLength() > 0) {

				DownloadPCFiles.UpdateDownloadProgress((int)entity.getContentLength());

				byte[] data = new byte[4096];
				int BytesRead = 0;
				int TotalBytesRead = 0;
				dis = entity.getContent();

				while (Running) {

					BytesRead = dis.read(data);

					if (BytesRead < 0) {
						break;
					}

					localFile.write(data, 0, BytesRead);

					TotalBytesRead += BytesRead;
					DownloadPCFiles.UpdateDownloadProgress(TotalBytesRead);


					// A 100 ms pause per 4096-byte chunk caps throughput near 4096 × 10 = 40960
					// bytes per second.
					sleep(100);
				}

				dis.close();

				localFile.close();

				if (Running) {
					DownloadPCFiles.UpdateDownloadProgress(-1);
				} else {
				    DownloadPCFiles.UpdateDownloadProgress(-4);
				}
			
			} else {

				DownloadPCFiles.UpdateDownloadProgress(-3);

			}
			
		} catch (Throwable t) {

			Tether.logText("Error Downloading PC Files: "+t.toString());
			
			DownloadPCFiles.UpdateDownloadProgress(-2);
		} finally {

			// This close covers the exception path; on the normal path both streams were already
			// closed above.
			try {
				localFile.close();
				if (dis != null) dis.close();
			} catch (Throwable t) { }
		}

	}

}
