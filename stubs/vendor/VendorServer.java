/*
 * Stand-in for the vendor's web server (vendor.example), which is not on this machine: HTTP on
 * 127.0.0.1:80 and HTTPS on 127.0.0.1:443. A GET serves the file of that path from the given folder
 * (404 for a missing one); /andemailcheck.php answers 1 when the posted email is a well-formed address,
 * else 0; /andregcodecheck.php is the licence server and always refuses with 0.
 * Run from the project's folder after a build: java stubs/vendor/VendorServer.java target/vendor.jks changeit stubs/www
 */
package vendor;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VendorServer implements HttpHandler {

	public static void main(String[] args) throws Exception {
		start(args[0], args[1], args[2]);
		System.out.println("Vendor stand-in serving on 127.0.0.1:80 and 127.0.0.1:443");
	}

	private String folder;

	private VendorServer(String folder) {
		this.folder = folder;
	}

	public static HttpServer[] start(String keyStoreFile, String password, String folder) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keyStoreFile)) {
			keyStore.load(in, password.toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);

		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		HttpServer[] servers = { HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0), https };
		for (HttpServer server : servers) {
			server.createContext("/", new VendorServer(folder));
			server.start();
		}
		return servers;
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String form = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
		int status = 200;
		byte[] reply;
		if (path.equals("/andemailcheck.php")) {
			reply = (field(form, "email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? "1" : "0").getBytes(UTF_8);
		} else if (path.equals("/andregcodecheck.php")) {
			reply = "0".getBytes(UTF_8);
		} else {
			File file = new File(folder, path);
			if (file.isFile()) {
				reply = Files.readAllBytes(file.toPath());
			} else {
				status = 404;
				reply = "Not Found".getBytes(UTF_8);
			}
		}
		exchange.sendResponseHeaders(status, reply.length);
		exchange.getResponseBody().write(reply);
		exchange.close();
	}

	private static String field(String form, String name) {
		for (String pair : form.split("&")) {
			String[] nameValue = pair.split("=", 2);
			if (nameValue.length == 2 && nameValue[0].equals(name)) return URLDecoder.decode(nameValue[1], UTF_8);
		}
		return "";
	}
}
