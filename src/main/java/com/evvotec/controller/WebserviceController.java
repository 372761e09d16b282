package com.evvotec.controller;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * The Class WebserviceController.
 */
public class WebserviceController {

	public String ip = "sbc.voip-provider.example";
	/**
	 * URLbalance and URLrates are built from ip when the object is created. Assigning ip later
	 * does not change them; only getIP() rebuilds them.
	 */
	private String URLbalance = "http://" + ip + "/simpleapi/available_credit.php?username=";
	private String URLrates = "http://" + ip + "/simpleapi/get_destination_rate.php?username=";
	private String URLcompany = "http://www.whitelabel-portal.example/webservices/rest/enableService/";
	private String URLinitateCall = "http://www.whitelabel-portal.example/whitelabel/initiateCall/tenant/android";
	private String URLendCall = "http://www.whitelabel-portal.example/whitelabel/endCall/tenant/android";
	private String URLIP = "http://www.whitelabel-portal.example/whitelabel/getIp/tenant";

	/** The client. */
	private HttpClient client = new DefaultHttpClient();

	public WebserviceController(){
		
	}
	/**
	 * Whatever executeURL returns becomes ip, including its "" failure value. Both host-based URLs
	 * are then rebuilt around it.
	 */
	public String getIP(){
		ip = executeURL(URLIP);
		URLbalance = "http://" + ip + "/simpleapi/available_credit.php?username=";
		URLrates = "http://" + ip + "/simpleapi/get_destination_rate.php?username=";
		return ip;
	}
	/**
	 * Gets the balance.
	 *
	 * @param mobileNumber the mobile number
	 * @return the balance
	 */
	public String getBalance(String mobileNumber) {
		return executeURL(URLbalance + mobileNumber);
	}

	/**
	 * Gets the company.
	 *
	 * @param companyName the company name
	 * @return the company
	 */
	public String getCompany(String companyName) {
		return executeURL(URLcompany + companyName);
	}

	/**
	 * Gets the rate.
	 *
	 * @param sourceNumber the source number
	 * @param CLD the CLD
	 * @return the rate
	 */
	public String getRate(String sourceNumber, String CLD) {

		try {
			// Only the destination is URL-encoded. For example, "+44 20" becomes "%2B44+20".
			CLD = URLEncoder.encode(CLD,"utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String rateUrl = URLrates + sourceNumber + "&destination=" + CLD;
		return executeURL(rateUrl);
	}	
	
	/**
	 * Initate call.
	 *
	 * @return the string
	 */
	public String initateCall(){
		return executeURL(URLinitateCall);
	}
	
	/**
	 * End call.
	 *
	 * @return the string
	 */
	public String endCall(){
		return executeURL(URLendCall);
	}
	

	/**
	 * Execute URL.
	 *
	 * @param URL the URL
	 * @return the response body, or an empty string on failure
	 */
	synchronized String executeURL(String URL) {
		Log.d("webservice", URL);
		HttpGet get = new HttpGet(URL);
		try {

			HttpResponse response = client.execute(get);

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				String message = EntityUtils.toString(entity);
				entity.consumeContent();
				response.getEntity().consumeContent();
				Log.d("message", message);
				return message;				
			}
			// Any other reply is read to its end too, so the client's connection is released.
			if (response.getEntity() != null)
				response.getEntity().consumeContent();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}
}
