/*
 * Tests the four POST methods of RemoteDAO against LocalServer.http, with a fresh server for each
 * test. Each test sets the reply, checks the boolean result and the parsed jsonResults, then takes
 * the recorded request to check its headers and body encoding. The last test covers status
 * handling. A 400 with a JSON body still returns true and stores the reply. A 500, or a 200 whose
 * body is not JSON, returns false and leaves jsonResults as the earlier object.
 */
package br.com.lordeto.xcommerce.insinuante;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RemoteDAOTest {

	private LocalServer server;
	/**
	 * JUnit 4 makes a new instance for each test method, so every test starts with its own dao.
	 */
	private final RemoteDAO dao = new RemoteDAO();

	@Before
	public void startServer() throws Exception {
		server = LocalServer.http();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Builds a form with a single field, so the expected body holds just one key=value pair.
	 */
	private static HashMap<String, String> form(String key, String value) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(key, value);
		return params;
	}

	@Test
	public void postRequestSendsFormAndParsesReply() throws Exception {
		server.reply = "{\"id\":7}";
		assertTrue(dao.doPostRequest(server.url("/form"), form("nome", "João Silva")));
		assertEquals(7, dao.jsonResults.getInt("id"));
		LocalServer.Request request = server.requests.take();
		assertEquals("/form", request.path);
		assertEquals("application/x-www-form-urlencoded; charset=UTF-8",
				request.headers.getFirst("Content-Type"));
		// The ã becomes its two UTF-8 bytes %C3%A3 and the space becomes +, as form encoding does.
		assertEquals("nome=Jo%C3%A3o+Silva", request.body);
	}

	@Test
	public void postRequestAuthSendsBasicToken() throws Exception {
		server.reply = "{\"logado\":true}";
		assertTrue(dao.doPostRequestAuth(server.url("/auth"), form("k", "v"), "abc123"));
		assertTrue(dao.jsonResults.getBoolean("logado"));
		LocalServer.Request request = server.requests.take();
		// The scheme is lower-case "basic" followed by the token as given, with no Base64 step.
		assertEquals("basic abc123", request.headers.getFirst("Authorization"));
		assertEquals("k=v", request.body);
	}

	@Test
	public void postRequestJsonSendsObjectText() throws Exception {
		server.reply = "{\"total\":12.5}";
		JSONObject order = new JSONObject().put("pedido", 12).put("itens", 3);
		assertTrue(dao.doPostRequestJson(server.url("/json"), order, "tk"));
		assertEquals(12.5, dao.jsonResults.getDouble("total"), 0);
		LocalServer.Request request = server.requests.take();
		assertEquals("application/json", request.headers.getFirst("Content-Type"));
		assertEquals("basic tk", request.headers.getFirst("Authorization"));
		// The body is exactly the object's toString, so key order follows that method.
		assertEquals(order.toString(), request.body);
	}

	@Test
	public void postRequestWithImageSendsMultipart() throws Exception {
		server.reply = "{\"foto\":\"ok\"}";
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("legenda", "foto nova");
		// A byte[] value is sent as a file part named img.jpg; a String value is sent as a plain
		// field.
		params.put("foto", new byte[] { 'J', 'P', 'G' });
		assertTrue(dao.doPostRequestWithImage(server.url("/img"), params));
		assertEquals("ok", dao.jsonResults.getString("foto"));
		LocalServer.Request request = server.requests.take();
		assertTrue(request.headers.getFirst("Content-Type").startsWith("multipart/form-data; boundary="));
		assertTrue(request.body.contains("name=\"legenda\""));
		// Text fields are form-encoded even inside the multipart body, so the space arrives as +.
		assertTrue(request.body.contains("\r\n\r\nfoto+nova\r\n"));
		assertTrue(request.body.contains("name=\"foto\"; filename=\"img.jpg\""));
		assertTrue(request.body.contains("\r\n\r\nJPG\r\n"));
	}

	@Test
	public void errorRepliesKeepEarlierResults() throws Exception {
		server.status = 400;
		server.reply = "{\"erro\":\"token\"}";
		// Status 400 still counts as success: the JSON error body is parsed and true is returned.
		assertTrue(dao.doPostRequest(server.url("/bad"), form("a", "1")));
		assertEquals("token", dao.jsonResults.getString("erro"));
		// A null token is accepted, and the object stored here is the one kept through the
		// failures below.
		assertTrue(dao.doPostRequestJson(server.url("/bad"), new JSONObject(), null));
		JSONObject earlier = dao.jsonResults;

		server.status = 500;
		assertFalse(dao.doPostRequest(server.url("/down"), form("a", "1")));
		assertFalse(dao.doPostRequestJson(server.url("/down"), new JSONObject(), null));
		assertFalse(dao.doPostRequestWithImage(server.url("/down"), new HashMap<String, Object>()));
		// assertSame proves that no failed call replaced the object.
		assertSame(earlier, dao.jsonResults);

		server.status = 200;
		server.reply = "<html>ok</html>";
		// A 200 whose body is not JSON still returns false and keeps the earlier results.
		assertFalse(dao.doPostRequest(server.url("/html"), form("a", "1")));
		assertSame(earlier, dao.jsonResults);
	}
}
