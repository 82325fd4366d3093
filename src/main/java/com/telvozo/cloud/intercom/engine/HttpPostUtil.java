/*
 * Sends form-encoded HTTP POST requests and hands the decoded response text to a
 * JsonResponseListener. It also reads manifest meta-data through a shared Android Context. post
 * builds the body, adds the session cookie and an optional Authorization header from the
 * IntercomUser singleton, and writes the body. On status 200 it passes the connection to
 * handleResponse, which reads the stream and gunzips it when needed. Every failure path shown ends
 * in listener.onError with a text message, and the static context must be assigned before
 * getMetaData is called.
 */
package com.telvozo.cloud.intercom.engine;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.telvozo.cloud.intercom.common.IntercomUser;
import com.telvozo.cloud.intercom.listener.JsonResponseListener;
import com.telvozo.core.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;

public final class HttpPostUtil {
    /**
     * Shared application context that stays null until a caller assigns it; getMetaData and the
     * login and logout callbacks dereference it.
     */
    public static Context context;

    /**
     * 获取应用中的元数据，即AndroidManifest.xml里面的meta-data
     */
    public static String getMetaData(String key) {
        // Stays "" when any exception is thrown, e.g. when context is unset or there is no
        // meta-data bundle; a key missing from an existing bundle gives Bundle.getString's null
        // instead.
        String metaValue = "";
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            metaValue = appInfo.metaData.getString(key);
        } catch (Exception e) {
        }
        return metaValue;
    }

    private static void handleResponse(String encode, JsonResponseListener listener, HttpURLConnection conn) throws IOException {
        // Wraps the stream in GZIPInputStream only when the server reports gzip, which post
        // requests through Accept-Encoding.
        InputStream inStream = "gzip".equals(conn.getContentEncoding()) ? new GZIPInputStream(conn.getInputStream()) : conn.getInputStream();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len ;
        if (inStream != null) {
            // Copies in 1024-byte chunks until read returns -1, so the whole body is buffered
            // before decoding; decoding once at the end keeps multi-byte characters that are split
            // across chunks intact.
            while ((len = inStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, len);
            }
            inStream.close();

            String result = new String(byteArrayOutputStream.toByteArray(), encode);
            LogUtils.e("HttpPostUtil","onSuccess:"+result);
            // A JSONException thrown by the listener's parsing becomes onError here; other runtime
            // exceptions propagate to post, which also reports them through onError.
            try {
                listener.onSuccess(result);
            } catch (JSONException e) {
                e.printStackTrace();
                listener.onError(e.toString());
            }

        }
    }

    /**
     * writeAuth selects whether the Authorization header is sent; params must not be null, because
     * isEmpty is called on it.
     */
    public static void post(String path, Map<String, String> params, JsonResponseListener listener, boolean writeAuth) {
        StringBuffer sbParam = new StringBuffer();
        if (!params.isEmpty()) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Keys and values are appended as they are, without URL encoding; e.g. {a=1, b=2}
                // gives "a=1&b=2" in the map's iteration order.
                sbParam.append(entry.getKey()).append("=").append(entry.getValue())
                        .append("&");
            }
            // Drops the trailing '&'; the isEmpty guard means an empty map yields an empty body.
            sbParam.deleteCharAt(sbParam.length() - 1);
        }
        LogUtils.i("HttpPostUtil", "params:" + sbParam.toString());
        try {
            String encode = "utf-8";
            URL url = new URL(path);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            String sessionId = IntercomUser.getInstance().getSessionId();
            if (sessionId != null) {
                conn.setRequestProperty("Cookie", "JSESSIONID=" + IntercomUser.getInstance().getSessionId());
                LogUtils.i("HttpPostUtil", "Cookie set");
            }
            if (writeAuth) {
                // The header value is Base64 of the username directly followed by the password,
                // with no separator.
                String authInfo = Base64.encodeToString((IntercomUser.getInstance().getUsername() + IntercomUser.getInstance().getPassword()).getBytes(), Base64.DEFAULT);
                // Base64.DEFAULT inserts line breaks, which cannot appear inside a header value.
                authInfo = authInfo.replace("\n", "");
                conn.setRequestProperty("Authorization", authInfo);
                LogUtils.i("HttpPostUtil", "authInfo set");
            }
            conn.setRequestProperty("Accept-Charset", "UTF-8,*");
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setRequestMethod("POST");
            // Only connecting is limited, to 3 seconds; reading the response has no timeout set
            // here.
            conn.setConnectTimeout(3000);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            byte[] paramsByte = sbParam.toString().getBytes();
            // 得到输出流，将请求的数据写入到输出流中
            OutputStream outStream = conn.getOutputStream();
            outStream.write(paramsByte);
            outStream.close();
            // getResponseCode sends the request if needed; any status other than 200, redirects
            // included, is reported as "code message".
            if (conn.getResponseCode() == 200) {
                handleResponse(encode, listener, conn);
            } else {
                listener.onError(conn.getResponseCode() + " " + conn.getResponseMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e("HttpPostUtil", "onError:" + e.toString());
            listener.onError(e.toString());
        }
    }
}
