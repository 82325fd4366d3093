/*
 * Performs blocking HTTP POST and GET calls with the Apache client. Each call uses a new
 * DefaultHttpClient that is shut down when the call ends, so no cookies carry over between calls.
 * A call succeeds only on status 200 with a body that parses as a JSON object, and that body is
 * returned as a string. Encoding, protocol, I/O and non-200 failures become an SHTException with
 * code E_HTTP; invalid JSON gets E_JSON.
 */
package com.lantavia.alife.utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtils {

	private static String LOGTAG = HttpUtils.class.getSimpleName();

	/**
	 * In seconds, multiplied by 1000 because the connection timeout parameter takes milliseconds;
	 * it bounds connecting, not waiting for the response.
	 */
	private final static int REQUEST_CONNECTION_TIMEOUT = 30;

	public static String post(String posturl, Map<String, String> params)
			throws SHTException {
		try {
			// Rethrows as a new SHTException with the same message and code, dropping the original
			// stack trace.
			return post(posturl, params, REQUEST_CONNECTION_TIMEOUT);
		} catch (SHTException e) {
			throw new SHTException(e.getMessage(), e.getCode());
		}
	}

	/* 请求服务器 */
	public static String post(String posturl, Map<String, String> params,
			int requestTimeout) throws SHTException {

		ArrayList<NameValuePair> postdata = new ArrayList<NameValuePair>();
		// A null params map throws NullPointerException here; null keys or values become empty
		// strings, so {a=null} posts a=.
		Iterator<?> iter = params.entrySet().iterator();
		List<String> keys = new ArrayList<String>();
		while (iter.hasNext()) {
			Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iter.next();
			String key = "";
			String val = "";

			if (entry.getKey() != null) {
				key = entry.getKey().toString();
			}

			if (entry.getValue() != null) {
				val = entry.getValue().toString();
			}

			postdata.add(new BasicNameValuePair(key, val));
		}

		// 追加随机参数，避免请求被缓存
		if (posturl.indexOf("?") != -1) {
			posturl = posturl + "&js_id=" + Math.random();
		} else {
			posturl = posturl + "?js_id=" + Math.random();
		}
		HttpPost httpPost = new HttpPost(posturl);
		Header[] cookicHeaders = httpPost.getHeaders("Cookie");
		for (int i = 0; i < cookicHeaders.length; i++) {
		}
		Header[] accountHeaders = httpPost.getHeaders("account");
		for (int i = 0; i < accountHeaders.length; i++) {
		}
		Header[] passwordHeaders = httpPost.getHeaders("password");
		for (int i = 0; i < passwordHeaders.length; i++) {
		}

		Header[] areapaths = httpPost.getHeaders("currentareapath");
		for (int i = 0; i < areapaths.length; i++) {
		}

		HttpResponse httpResponse = null;
		try {
			// UrlEncodedFormEntity sends the pairs as a form-encoded UTF-8 body; an unsupported
			// charset maps to E_HTTP.
			httpPost.setEntity(new UrlEncodedFormEntity(postdata, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e1) {
			throw new SHTException("httppost error", SHTException.E_HTTP);
		}
		HttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter("http.connection.timeout",
				requestTimeout * 1000);
		try {
			int statusCode = -1;
			httpResponse = httpClient.execute(httpPost);
			// Only 200 counts as success; any other code, including other 2xx codes, throws E_HTTP
			// without reading the body.
			if ((statusCode = httpResponse.getStatusLine().getStatusCode()) == HttpStatus.SC_OK) {
				String resultString = EntityUtils.toString(
						httpResponse.getEntity(), HTTP.UTF_8);
				// Parsed only as a check, so a 200 body that is not a JSON object, such as an
				// array, throws E_JSON.
				JSONObject jsonObj = new JSONObject(resultString);

				List<Cookie> cookies = ((AbstractHttpClient) httpClient)
						.getCookieStore().getCookies();
				if (cookies.isEmpty()) {
					System.out.println("Cookies为空");
				} else {
					for (int i = 0; i < cookies.size(); i++) {
					}
				}

				httpPost.abort();

				return resultString;
			} else {
				throw new SHTException("http error", SHTException.E_HTTP);
			}
		} catch (ClientProtocolException e) {
			throw new SHTException("protocol error", SHTException.E_HTTP);
		} catch (IOException e) {
			throw new SHTException("io error", SHTException.E_HTTP);
		} catch (JSONException e) {
			throw new SHTException("json error", SHTException.E_JSON);
		} finally {
			// Runs on every path, so the client's connections are released after both success and
			// failure.
			httpClient.getConnectionManager().shutdown();
		}
	}

	/* 请求服务器 */
	public static String get(String geturl) throws SHTException {

		// Same status check, JSON check and error mapping as post, but the URL is used unchanged,
		// with no cache-busting parameter and no body.
		HttpGet httpGet = new HttpGet(geturl);
		HttpResponse httpResponse = null;
		HttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter("http.connection.timeout", REQUEST_CONNECTION_TIMEOUT * 1000);
		try {
			if ((httpResponse = httpClient.execute(httpGet)).getStatusLine()
					.getStatusCode() == HttpStatus.SC_OK) {
				String resultString = EntityUtils.toString(
						httpResponse.getEntity(), HTTP.UTF_8);

				JSONObject jsonObj = new JSONObject(resultString);

				CookieStore mCookieStore = ((AbstractHttpClient) httpClient)
						.getCookieStore();
				List<Cookie> cookies = mCookieStore.getCookies();
				if (cookies.isEmpty()) {
					System.out.println("Cookies为空");
				} else {
					for (int i = 0; i < cookies.size(); i++) {
					}
				}

				httpGet.abort();

				return resultString;
			} else {
				throw new SHTException("http error", SHTException.E_HTTP);
			}
		} catch (ClientProtocolException e) {
			throw new SHTException("protocol error", SHTException.E_HTTP);
		} catch (IOException e) {
			throw new SHTException("io error", SHTException.E_HTTP);
		} catch (JSONException e) {
			throw new SHTException("json error", SHTException.E_JSON);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}
}
