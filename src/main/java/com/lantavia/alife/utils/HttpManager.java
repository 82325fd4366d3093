/*
 * Runs requests for the app and turns their outcome into an HttpResult. getHttpResult and
 * checkVersion first check connectivity, then call the private post or get wrappers, which hand
 * off to HttpUtils, and then parse the JSON reply. The setHttpResult...ERR helpers map network,
 * HTTP and JSON failures to a code from HttpConstant and a localized message. POSTs from post,
 * postToMain and postToTest go through setReqBaseParam, which adds version, platform and device id
 * to the caller's map. The context field is shared state: it starts as the application instance,
 * and checkVersion replaces it.
 */
package com.lantavia.alife.utils;

import android.app.Activity;
import android.content.Context;

import com.lantavia.alife.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpManager {

	private Context context = HApplication.getInstance();
	
	public static final String TAG ="HttpManager" ; 
	public HttpManager() {
		super();
	}

	/**
	 * 获取http请求的结果，参数 httpurl-访问uri地址,parmam_page-参数数据
	 * */
	public HttpResult getHttpResult(String httpurl, Map parmam_page) {
		// With no network the status is 9000. Any SHTException from post, even one with code
		// E_JSON, gives 9003, and a reply without an int status field gives 9004. jsonData is set
		// before parsing, so it keeps the raw text after a JSON error; on success the result's own
		// status stays 0 and the server's status sits in a BaseInfo in info.
		HttpResult httpresult = new HttpResult();

		if (!NetWorkTool.isNetworkAvailable(context)) {
			httpresult = setHttpResultNetERR(httpresult);
		} else {
			try {

				String json_result = post(httpurl, parmam_page);
				httpresult.setJsonData(json_result);
				try {
					BaseInfo baseinfo = new BaseInfo();
					JSONObject json = new JSONObject(json_result);
					baseinfo.setStatus(json.getInt("status"));
					// errmsg is read only for a non-zero status; if such a reply lacks it,
					// getString throws and the whole result becomes a JSON error.
					if (baseinfo.getStatus() != HttpConstant.HTTP_SUCCESS) {
						baseinfo.setErrmsg(json.getString("errmsg"));
					}
					httpresult.setInfo(baseinfo);
				} catch (JSONException e) {
					httpresult = setHttpResultJsonERR(httpresult);
				}
			} catch (SHTException e) {
				httpresult = setHttpResultHttpERR(httpresult);
			}
		}
		return httpresult;
	}

	/**
	 * A missing or unconvertible key yields the empty string instead of an exception, with the
	 * message printed to standard output.
	 */
	public String getJSONObjectValue(JSONObject jSONObject,String name){
	String value="";
	try {
		value = jSONObject.getString(name);
	} catch (Exception e) {
		System.out.println(e.getMessage());
	}
	return value;
	}
	

	/**
	 * 检测当前版本
	 * 
	 * */
	public HttpResult checkVersion(Activity activity) {

		HttpResult httpresult = new HttpResult();
		// Overwrites the shared context, so later calls on this instance also use the activity's
		// application context.
		context = activity.getApplicationContext();

		if (!NetWorkTool.isNetworkAvailable(context)) {
			httpresult = setHttpResultNetERR(httpresult);
		} else {
			try {

				int curVersion = DeviceUtil.getAppVersionCode(context);

				String json_result = get(HttpConstant.VERSION_DETECTION_URL);
				httpresult.setJsonData(json_result);

				try {
					BaseInfo baseinfo = new BaseInfo();
					JSONObject json = new JSONObject(json_result);
					int newVersion = json.getInt("version");

					// If installUrl or changelog is missing below, the JSON error handler
					// overwrites this status with 9004.
					httpresult.setStatus(HttpConstant.HTTP_SUCCESS);
					httpresult.setJsonData(json_result);

					// Example: installed code 5 and server version 6 give BaseInfo status 0, true
					// in resultObject3, the install URL in resultObject and the changelog in
					// resultObject2. A server version of 5 or lower gives status 1 and false.
					if (newVersion > curVersion) {
						baseinfo.setStatus(0);
						httpresult.setResultObject3(true);
						httpresult.setResultObject(json.getString("installUrl"));
						httpresult
								.setResultObject2(json.getString("changelog"));
					} else {
						baseinfo.setStatus(1);
						httpresult.setResultObject3(false);
					}
					httpresult.setInfo(baseinfo);
				} catch (JSONException e) {
					httpresult = setHttpResultJsonERR(httpresult);
				}
			} catch (SHTException e) {
				httpresult = setHttpResultHttpERR(httpresult);
			}
		}
		return httpresult;
	}

	/**
	 * The one-argument helpers pass a null object, and every helper ends in the four-argument
	 * setHttpResult, which always assigns resultObject, so a value stored earlier is cleared.
	 */
	private HttpResult setHttpResultJsonERR(HttpResult httpresult) {
		return setHttpResultJsonERR(httpresult, null);
	}

	private HttpResult setHttpResultJsonERR(HttpResult httpresult, Object obj) {
		return setHttpResult(httpresult, HttpConstant.ERROR_JSON_EXCEPTION,
				context.getString(R.string.json_error), obj);
	}

	private HttpResult setHttpResultNetERR(HttpResult httpresult) {
		return setHttpResultNetERR(httpresult, null);
	}

	private HttpResult setHttpResultNetERR(HttpResult httpresult, Object obj) {
		return setHttpResult(httpresult, HttpConstant.ERROR_NET_NOT_CONNECTEED,
				context.getString(R.string.net_connect_error), obj);
	}

	private HttpResult setHttpResultNetERR(HttpResult httpresult, int code) {
		return setHttpResult(httpresult, code,
				context.getString(R.string.net_connect_error), null);
	}

	private HttpResult setHttpResultHttpERR(HttpResult httpresult) {
		return setHttpResultHttpERR(httpresult, null);
	}

	private HttpResult setHttpResultHttpERR(HttpResult httpresult,
			Object resultObject) {
		return setHttpResult(httpresult, HttpConstant.ERROR_HTTP_EXCEPTION,
				context.getString(R.string.http_error), resultObject);
	}

	private HttpResult setHttpResultSendERR(HttpResult httpresult) {
		return setHttpResultSendERR(httpresult, null);
	}

	public HttpResult setHttpResultSendERR(HttpResult httpresult,
			Object resultObject) {
		return setHttpResult(httpresult, HttpConstant.ERROR_SEND_PARAM,
				context.getString(R.string.send_error), resultObject);
	}

	/**
	 * Status -1 keeps the current status and a null message keeps the current message; a null
	 * httpresult is returned as is.
	 */
	private HttpResult setHttpResult(HttpResult httpresult, int status,
			String errorMsg, Object resultObject) {
		if (httpresult == null)
			return httpresult;
		if (status != -1)
			httpresult.setStatus(status);
		if (errorMsg != null)
			httpresult.setErrorMsg(errorMsg);
		httpresult.setResultObject(resultObject);
		return httpresult;
	}

	/**
	 * Unlike the four-argument form, null objects here leave the existing values in place instead
	 * of clearing them.
	 */
	private HttpResult setHttpResult(HttpResult httpresult, int status,
			String errorMsg, Object resultObject, Object resultObject2,
			Object resultObject3) {
		if (httpresult == null)
			return httpresult;
		if (status != -1)
			httpresult.setStatus(status);
		if (errorMsg != null)
			httpresult.setErrorMsg(errorMsg);
		if (resultObject != null)
			httpresult.setResultObject(resultObject);
		if (resultObject2 != null)
			httpresult.setResultObject2(resultObject2);
		if (resultObject3 != null)
			httpresult.setResultObject3(resultObject3);
		return httpresult;
	}

	/* 请求服务器 */
	private String post(String trade, Map<String, String> parmam)
			throws SHTException {

		return HttpUtils.post(trade, setReqBaseParam(parmam));
	}

	/* 请求正式服务器 */
	private String postToMain(String trade, Map<String, String> parmam)
			throws SHTException {

		return HttpUtils.post(trade, setReqBaseParam(parmam));
	}

	/* 请求服务器 */
	private String get(String keys) throws SHTException {

		return HttpUtils.get(keys);
	}

	/* 请求测试服务器 */
	private String postToTest(String key, Map<String, String> parameters)
			throws SHTException {
		// Joins the host name and key directly, adding no scheme, separator or port.
		key = HttpConstant.SERVER_IP + key;
		return HttpUtils.post(key, setReqBaseParam(parameters));
	}

	/* 设置通参 */
	private Map<String, String> setReqBaseParam(Map<String, String> map) {
		// A null map is replaced by a new one. Otherwise the caller's map is changed in place, and
		// any existing version, platform or uuid entries are overwritten.
		if (map == null) {
			map = new HashMap<String, String>();
		}

		// 版本号
		map.put("version", DeviceUtil.getAppVersionName(context));
		// 操作系统android
		map.put("platform", "android");
		// 设置IMEI号
		map.put("uuid", DeviceUtil.getIMEI(context));
		return map;
	}

	/*
	 * 
	 * 读取测试JSON数据
	 */
	public String postDemo(String url) throws SHTException {
		// Example: url home opens the asset www/home.json. An IOException becomes an SHTException
		// with E_HTTP, while a failed read inside the helper returns null instead.
		url = "www/" + url + ".json";
		try {
			return readContentByInputStream(context.getAssets().open(url));
		} catch (IOException e) {
			e.printStackTrace();
		}
		throw new SHTException("io error", SHTException.E_HTTP);
	}

	/**
	 * Each line is trimmed and the lines are joined with no separator, so lines " a " and "b "
	 * give "ab". Returns null on a read error and closes the reader in finally.
	 */
	public String readContentByInputStream(InputStream in) {
		BufferedReader br = null;
		try {
			StringBuilder eSb = new StringBuilder();
			br = new BufferedReader(new InputStreamReader(in));
			String line = null;
			while ((line = br.readLine()) != null) {
				eSb.append(line.trim());
			}
			return eSb.toString().trim();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (br != null)
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

	public String getPictureUrl(String key) {
		if (StringUtils.isBlank(key) || !key.startsWith(HttpConstant.HTTP)) {
		}
		return key;
	}

	public String getBoolean(boolean b) {
		if (b) {

			return "true";
		} else {
			return "false";
		}
	}

	public String getString(String string) {
		// Input that StringUtils.isBlank reports as blank, null included, comes back as the empty
		// string; anything else is returned unchanged.
		if (StringUtils.isBlank(string)) {

			return "";
		} else {
			return string;
		}

	}
}
