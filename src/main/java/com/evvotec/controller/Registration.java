package com.evvotec.controller;

import com.evvotec.view.BlaBlaApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Creates an account on the provider.
 */
public class Registration {

	/**
	 * Returns the reply's "key=value" fields, "result" being "OK" on success, or null when the
	 * provider gave no reply.
	 */
	public HashMap<String, Object> createAccount(String number, String name, String password) {
		WebserviceController webservice = BlaBlaApplication.getWebserviceController();
		String reply;
		try {
			reply = webservice.executeURL("http://" + webservice.ip + "/simpleapi/create_account.php?username="
					+ URLEncoder.encode(number, "utf-8") + "&name=" + URLEncoder.encode(name, "utf-8")
					+ "&password=" + URLEncoder.encode(password, "utf-8"));
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		// An empty reply gives null rather than a map without a useful result.
		if (reply.equals(""))
			return null;
		HashMap<String, Object> fields = new HashMap<String, Object>();
		for (String field : reply.split(";")) {
			int eq = field.indexOf('=');
			// eq > 0 drops fields without '=' or with an empty key; "result=OK;id=7" gives result
			// "OK" and id "7".
			if (eq > 0)
				fields.put(field.substring(0, eq), field.substring(eq + 1));
		}
		// With no result field, the whole reply becomes the result, so it will not equal "OK".
		if (!fields.containsKey("result"))
			fields.put("result", reply);
		return fields;
	}
}
