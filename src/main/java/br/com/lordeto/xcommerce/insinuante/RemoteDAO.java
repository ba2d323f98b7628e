/*
 * Sends HTTP POST requests with Apache HttpClient and reads the reply body as text for JSON
 * parsing. Each public do* method wraps one post* method, stores the parsed reply in the shared
 * jsonResults field and returns true, or logs the exception and returns false. Subclasses read
 * jsonResults only after a true result. Form and JSON posts apply timeOut, and all three post
 * methods pass httpContext. A status other than 200 or 400 yields plain text or an empty body,
 * which JSONObject rejects, so the do* call returns false.
 */
package br.com.lordeto.xcommerce.insinuante;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

public class RemoteDAO {
	/** Constantes endereços WEBSERVICE */
	protected static final String SECURE_URL_JSON = "https://push.example";

	/**
	 * Replaced by each successful do* call and left as it was when one fails, so check the
	 * returned boolean before reading it.
	 */
	protected JSONObject jsonResults;
	private static final String LOCAL_TAG = null;

	/**
	 * Calls written as Log.v or Log.e in this class go to this instance of the nested class, which
	 * prints to standard output.
	 */
	private Log Log = new Log();

	private String errorMsg = "Erro conectando ao servidor";

	/**
	 * Milliseconds, used as both connection and socket read timeout; the default 40000 is 40
	 * seconds.
	 */
	private int timeOut = 40000;

	/**
	 * Null unless set; passed to every execute call so requests can share one context, for example
	 * its cookies.
	 */
	private HttpContext httpContext = null;

	public RemoteDAO() {
		super();
	}

	public RemoteDAO(int timeOut) {
		this.timeOut = timeOut;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public int getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	public HttpContext getHttpContext() {
		return httpContext;
	}

	public void setHttpContext(HttpContext value) {
		httpContext = value;
	}

	/**
	 * Sends the params as a form without authentication; for example, a reply of {"ok":1} is
	 * stored in jsonResults and true is returned.
	 */
	public boolean doPostRequest(String url, HashMap<String, String> params) {
		try {
			String response = postRequestWithUrl(url, params, null);
			Log.v("RemoteDAO", "Post " + response.toString());
			jsonResults = new JSONObject(response);
			Log.v("RemoteDAO", "Log Result " + jsonResults.toString());
			return true;
		} catch (Exception e) {
			Log.v("RemoteDAO", "requestFinished Error " + e.getMessage());
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Same as doPostRequest, but a non-null loginToken is added as an Authorization header.
	 */
	public boolean doPostRequestAuth(String url,
			HashMap<String, String> params, String loginToken) {
		try {
			String response = postRequestWithUrl(url, params, loginToken);
			Log.v("RemoteDAO", "Post " + response.toString());
			jsonResults = new JSONObject(response);
			Log.v("RemoteDAO", "Log Result " + jsonResults.toString());
			return true;
		} catch (Exception e) {
			Log.v("RemoteDAO", "requestFinished Error " + e.getMessage());
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Posts the whole JSONObject as the request body instead of form fields.
	 */
	public boolean doPostRequestJson(String url, JSONObject json,
			String loginToken) {
		try {
			String response = postRequestWithJson(url, json, loginToken);
			Log.v("RemoteDAO", "Post " + response.toString());
			jsonResults = new JSONObject(response);
			Log.v("RemoteDAO", "Log Result " + jsonResults.toString());
			return true;
		} catch (Exception e) {
			Log.v("RemoteDAO", "requestFinished Error " + e.getMessage());
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Unlike the other wrappers, this one logs nothing about the reply; an empty reply fails
	 * parsing and returns false.
	 */
	public boolean doPostRequestWithImage(String url, HashMap<String, Object> params) {
		try {
			String response = postRequestWithUrlAndImage(url, params);
			jsonResults = new JSONObject(response);
			return true;
		} catch (Exception e) {
			Log.v("RemoteDAO", "requestFinished Error " + e.getMessage());
			setErrorMsg(errorMsg);
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns the body for status 200 or 400 and the fixed error text for any other status;
	 * network failures propagate as exceptions to the caller.
	 */
	public String postRequestWithUrl(String url,
			HashMap<String, String> params, String loginToken)
			throws ClientProtocolException, IOException {
		Log.v("RemoteDAO postRequestWithUrl1", url);
		StringBuilder builder = new StringBuilder();
		HttpClient httpClient;

		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeOut);
		// The same value limits both connecting and waiting for data between packets.
		HttpConnectionParams.setSoTimeout(httpParameters, timeOut);

		// Any URL containing "https" anywhere takes this branch and gets a client whose scheme
		// registry holds only https on port 443.
		if (url.contains("https")) {
			Log.v("RemoteDAO postRequestWithUrl1", "Allow All");

			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("https", sf, 443));
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					httpParameters, registry);
			httpClient = new DefaultHttpClient(ccm, httpParameters);
		} else
			httpClient = new DefaultHttpClient(httpParameters);

		HttpPost httpPost = new HttpPost(url);
		httpPost.addHeader("Pragma", "no-cache");
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		// HashMap iteration order is unspecified, so form fields may be sent in any order; only
		// the keys are logged.
		Iterator<String> itr = params.keySet().iterator();
		while (itr.hasNext()) {
			String key = itr.next();
			nameValuePairs.add(new BasicNameValuePair(key, params.get(key)));
			Log.v("RemoteDAO postRequestWithUrl param", "key:" + key);
		}

		// Adiciona Header de Autenticação
		if (loginToken != null) {
			// The token is appended as given after "basic "; no encoding is done here.
			httpPost.addHeader("Authorization", "basic " + loginToken);
		}

		httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
		HttpResponse response = httpClient.execute(httpPost, httpContext);
		// A 400 body is returned like a 200 body so that server error JSON still reaches the
		// caller's parser.
		switch (response.getStatusLine().getStatusCode()) {
		case HttpStatus.SC_OK: {
			InputStream inStream = response.getEntity().getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					inStream));
			String line;
			// readLine drops line breaks, so a multi-line body is joined into one line; decoding
			// uses the platform default charset.
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			break;
		}

		// Tratamento Específico de Erros
		case HttpStatus.SC_BAD_REQUEST: {
			InputStream inStream = response.getEntity().getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					inStream));
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			break;
		}

		default: {
			int statusCode = response.getStatusLine().getStatusCode();
			Log.v("RemoteDAO", "Erro conectando ao servidor statusCode: "
					+ statusCode);

			Log.v("RemoteDAO", "Erro conectando ao servidor response: "
					+ response.getStatusLine().getReasonPhrase());

			return "Erro conectando ao servidor";
		}
		}

		return builder.toString();
	}

	/**
	 * Builds the client without the https branch used by postRequestWithUrl, relying on the
	 * default client's scheme handling.
	 */
	public String postRequestWithJson(String url, JSONObject json,
			String loginToken) throws ClientProtocolException, IOException {
		Log.v("RemoteDAO postRequestWithUrl", url);
		StringBuilder builder = new StringBuilder();

		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeOut);
		HttpConnectionParams.setSoTimeout(httpParameters, timeOut);
		HttpClient httpClient = new DefaultHttpClient(httpParameters);

		HttpPost httpPost = new HttpPost(url);
		if (loginToken != null) {
			httpPost.addHeader("Authorization", "basic " + loginToken);
		}
		// Content type is set both as a header and on the entity so the body is sent as JSON.
		httpPost.addHeader("Content-Type", "application/json");
		StringEntity entityPost = new StringEntity(json.toString(),
				HTTP.UTF_8);
		entityPost.setContentType("application/json");
		httpPost.setEntity(entityPost);
		HttpResponse response = httpClient.execute(httpPost, httpContext);
		StatusLine statusLine = response.getStatusLine();
		int statusCode = statusLine.getStatusCode();

		switch (statusCode) {
		case HttpStatus.SC_OK: {
			HttpEntity entity = response.getEntity();
			InputStream inStream = entity.getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					inStream));
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			break;
		}
		// Tratamento Específico de Erros
		case HttpStatus.SC_BAD_REQUEST: {
			InputStream inStream = response.getEntity().getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					inStream));
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			break;
		}
		default: {
			Log.v("RemoteDAO", "Erro conectando ao servidor statusCode: "
					+ statusCode);

			Log.v("RemoteDAO", "Erro conectando ao servidor response: "
					+ response.getStatusLine().getReasonPhrase());
			return "Erro conectando ao servidor";
		}
		}

		return builder.toString();
	}

	/**
	 * Uses a default client without timeOut; any status other than 200 returns an empty string.
	 */
	public String postRequestWithUrlAndImage(String url,
			HashMap<String, Object> params) throws ClientProtocolException,
			IOException {

		StringBuilder builder = new StringBuilder();
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		MultipartEntity mEntity = new MultipartEntity();

		try {

			Iterator<String> itr = params.keySet().iterator();
			while (itr.hasNext()) {
				String key = itr.next();

				// String values are URL-encoded into text parts, so "a b" is sent as "a+b"; other
				// values are cast to byte[] and sent as a file named img.jpg.
				if (params.get(key) instanceof String) {
					mEntity.addPart(key, new StringBody(URLEncoder.encode(
							(String) params.get(key), "UTF-8")));
				} else {
					mEntity.addPart(key, new ByteArrayBody((byte[]) params
							.get(key), "img.jpg"));
				}

			}

		} catch (Exception e) {
			// A value that is neither String nor byte[] throws here, and the request is still sent
			// with the parts added before it.
			Log.e(LOCAL_TAG, "POST failed: " + e.toString());
		}

		httpPost.setEntity(mEntity);
		HttpResponse response = httpClient.execute(httpPost, httpContext);
		StatusLine statusLine = response.getStatusLine();
		if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
			HttpEntity entity = response.getEntity();
			InputStream inStream = entity.getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					inStream));
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
		} else {
			Log.v("RemoteDAO", "Failed to download file");
		}

		return builder.toString();
	}

	/**
	 * Classe para imprimir logs no console da chamada de serviços
	 */
	private class Log {
		/**
		 * v and e print the same way, as the tag and the message separated by one space.
		 */
		void v(String tag, String message) {
			System.out.println(tag + " " + message);
		}

		void e(String tag, String message) {
			System.out.println(tag + " " + message);
		}
	}
}
