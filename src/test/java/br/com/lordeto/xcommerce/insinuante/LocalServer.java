/*
 * Runs a JDK HttpServer in this process that answers every path with one handler. The handler
 * queues each request's path, headers and body in requests, then answers with the current status
 * and reply. Tests set status and reply before a call and take from requests afterwards. Both
 * fields are volatile because the server's own thread reads them. The https variant loads the key
 * store named by the JVM's trust-store properties.
 */
package br.com.lordeto.xcommerce.insinuante;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * The shop's web service for the tests, on this machine: records each request and answers with
 * the status and body set.
 */
class LocalServer {

	static class Request {
		String path;
		Headers headers;
		String body;
	}

	final BlockingQueue<Request> requests = new LinkedBlockingQueue<Request>();
	volatile int status = 200;
	volatile String reply = "{}";
	private final HttpServer server;

	/** Plain http on a free port of 127.0.0.1. */
	static LocalServer http() throws Exception {
		// Port 0 lets the system choose a free port; url reads the chosen port back.
		return new LocalServer(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
	}

	/** https://push.example: port 443 with the test keystore that the JVM also trusts. */
	static LocalServer https() throws Exception {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		// Unlike http, this binds the fixed port 443, so the bind fails if that port is in use or
		// not allowed.
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		return new LocalServer(server);
	}

	private LocalServer(HttpServer server) {
		this.server = server;
		server.createContext("/", exchange -> {
			Request request = new Request();
			request.path = exchange.getRequestURI().getPath();
			request.headers = exchange.getRequestHeaders();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			exchange.getRequestBody().transferTo(body);
			// ISO-8859-1 maps each byte to exactly one char, so raw bytes in a multipart body stay
			// comparable as text.
			request.body = body.toString("ISO-8859-1");
			requests.add(request);
			byte[] answer = reply.getBytes("UTF-8");
			// The length is the byte count of the UTF-8 reply, which differs from its char count
			// when it has accented letters.
			exchange.sendResponseHeaders(status, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	void stop() {
		server.stop(0);
	}
}
