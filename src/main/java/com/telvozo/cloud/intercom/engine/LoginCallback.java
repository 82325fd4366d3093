/*
 * Turns a successful login response into stored session state, then starts the heartbeat service
 * and uploads push tokens. onSuccess resets the IntercomUser singleton and fills it from the JSON
 * and from the credentials given to the constructor. It reports success to the
 * IntercomResponseListener and only afterwards starts HeartbeatService through
 * HttpPostUtil.context. Token values come from CallManager and are posted with HttpPostUtil.post
 * using SetTokenCallback, whose result is only logged; errors go to the listener unchanged.
 */
package com.telvozo.cloud.intercom.engine;

import android.content.Intent;
import android.os.SystemClock;

import com.telvozo.cloud.intercom.common.IntercomConfig;
import com.telvozo.cloud.intercom.common.IntercomUser;
import com.telvozo.cloud.intercom.entity.ResultInfo;
import com.telvozo.cloud.intercom.listener.IntercomResponseListener;
import com.telvozo.cloud.intercom.listener.JsonResponseListener;
import com.telvozo.cloud.intercom.manager.CallManager;
import com.telvozo.cloud.intercom.service.HeartbeatService;
import com.telvozo.core.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LoginCallback implements JsonResponseListener {
    final IntercomResponseListener listener;
    final String username;
    final String password;
    final String prefix;

    /**
     * username and password are copied into IntercomUser on success, and prefix is put in front of
     * username to form the input password.
     */
    public LoginCallback(IntercomResponseListener listener, String username, String password, String prefix) {
        this.listener = listener;
        this.username = username;
        this.password = password;
        this.prefix = prefix;
    }

    @Override
    public final void onError(String e) {
        listener.onError(e);
        LogUtils.e("error", "error:" + e);
    }

    @Override
    public final void onSuccess(String json) throws JSONException {
        LogUtils.e("onSucess", "response:" + json);
        // The singleton is reset before the required keys are read, so a response without
        // accountId, sessionId, normalServer or sipServer throws JSONException after the reset,
        // leaving the user partly filled and not logged in; HttpPostUtil turns that exception into
        // onError.
        JSONObject jObj = new JSONObject(json);
        IntercomUser.getInstance().reset();
        long accountId = jObj.getLong("accountId");
        IntercomUser.getInstance().setAccountId(accountId);
        IntercomUser.getInstance().setUsername(username);
        IntercomUser.getInstance().setPassword(password);
        // For example, prefix "86" and username "1380000" store "861380000".
        IntercomUser.getInstance().setInputPwd(prefix + username);
        String sessionId = jObj.getString("sessionId");
        if (sessionId != null) {
            IntercomUser.getInstance().setSessionId(sessionId);
        }
        String normalServer = jObj.getString("normalServer");
        if (normalServer != null) {
            IntercomUser.getInstance().setNormalServer(normalServer);
        }
        String sipServer = jObj.getString("sipServer");
        if (sipServer != null) {
            IntercomUser.getInstance().setSipServer(sipServer);
        }
        // Login status and the elapsedRealtime timestamp are set only after every required key has
        // been read without error.
        IntercomUser.getInstance().setLoginStatus(true);
        IntercomUser.getInstance().setLastLoginTime(SystemClock.elapsedRealtime());

        // optJSONArray returns null when the key is absent, so an account without bound callers
        // skips this block; only the first entry is used.
        JSONArray jArray = jObj.optJSONArray("bindCallers");
        if (jArray != null && jArray.length() > 0) {
            JSONObject jBindCaller = jArray.getJSONObject(0);
            if (jBindCaller != null) {
                String deviceNo = jBindCaller.getString("deviceNo");
                if (deviceNo != null) {
                    IntercomUser.getInstance().setDeviceNo(deviceNo);
                }
                String neighNo = jBindCaller.getString("neighNo");
                if (neighNo != null) {
                    IntercomUser.getInstance().setNeighNo(neighNo);
                }
            }
        }
        // The listener is notified before the service starts and before the token upload, so its
        // callback runs while this method still has work left.
        listener.onSuccess();
        LogUtils.i("HttpPostUtil", "startLan");
        Intent intent = new Intent(HttpPostUtil.context, HeartbeatService.class);
        HttpPostUtil.context.startService(intent);

        //upload the push tokens
        String md5 = BaseUtils.md5(HttpPostUtil.context.getPackageName());
        SetTokenCallback setTokenCallback = new SetTokenCallback();
        // Each non-empty value becomes one entry: houseNo with code 1, accountId with code 2,
        // deviceNo with code 3; the code and message fields of ResultInfo carry the platform
        // number and the token.
        String jToken = CallManager.getInstance().houseNo;
        String address = CallManager.getInstance().accountId;
        String phone = CallManager.getInstance().deviceNo;
        LogUtils.i("HttpPostUtil", "jToken:" + jToken);
        List<ResultInfo> pushTokens = new ArrayList<ResultInfo>();
        if (jToken != null && !"".equals(jToken)) {
            ResultInfo token = new ResultInfo();
            token.code = 1;
            token.message = jToken;
            pushTokens.add(token);
        }
        if (address != null && !"".equals(address)) {
            ResultInfo token = new ResultInfo();
            token.code = 2;
            token.message = address;
            pushTokens.add(token);
        }
        if (phone != null && !"".equals(phone)) {
            ResultInfo token = new ResultInfo();
            token.code = 3;
            token.message = phone;
            pushTokens.add(token);
        }
        // No request is sent when all three values are null or empty.
        if (pushTokens.size() > 0) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("accountId", String.valueOf(IntercomUser.getInstance().getAccountId()));
            params.put("osType", "1");
            params.put("token", "1");
            // The empty key produces a body segment of the form "=value", with nothing before the
            // equals sign.
            params.put("", md5);
            JSONArray pTokens = new JSONArray();
            for (ResultInfo pToken : pushTokens) {
                JSONObject object = new JSONObject();
                object.put("pushPlatform", pToken.code);
                object.put("token", pToken.message);
                pTokens.put(object);
            }
            // Sent as a single JSON text, e.g. [{"pushPlatform":1,"token":"abc"}]; JSONObject.put
            // can throw JSONException, which leaves this method the same way the parsing errors
            // above do.
            params.put("pushTokens", pTokens.toString());
            // writeAuth is true, so the Authorization header is built from the username and
            // password stored a few lines earlier.
            HttpPostUtil.post("http://" + IntercomConfig.SingletonHolder.getInstance().host + "/rest/app/user/setToken", params, setTokenCallback, true);
        }
        LogUtils.i("HttpPostUtil", "deviceNo:" + IntercomUser.getInstance().getDeviceNo());
    }
}
