/*
 * Registers a push token by posting it as a form to the registerTokenOS.php endpoint under
 * SECURE_URL_JSON, together with fixed app and client codes and the OS marker "A".
 */
package br.com.lordeto.xcommerce.insinuante;

import java.util.HashMap;

public class TokenDAO extends RemoteDAO {

	public void saveToken(String token){
		String url = SECURE_URL_JSON + "/webservice/registerTokenOS.php";
		
		String appId = "YOUR_APP_ID";
		String cliCod = "YOUR_CLIENT_CODE";
		String os = "A";

		HashMap<String, String> params = new HashMap<String, String>();

		params.put("token", token);
		params.put("app", appId);
		params.put("cod", cliCod);
		params.put("os", os);

		doPostRequest(url, params);

	}
}
