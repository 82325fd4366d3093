/*
 * Builds the body of the app logon packet from one lazily created shared instance. Callers set
 * appUser and appPwd first. buildBody then checks their lengths and copies them into bodyData,
 * while the header fields come from ProtocolPacket with sourceId set to APP_LOGON.
 */
package com.telvozo.cloud.intercom.protocol;

import com.telvozo.cloud.intercom.connect.ProtocolPacket;
import com.telvozo.cloud.intercom.common.IntercomConstants;
import com.telvozo.core.utils.LogUtils;

import java.nio.ByteBuffer;

public final class AppLogonProtocol extends ProtocolPacket {

    public byte[] appUser;
    public byte[] appPwd;

    private AppLogonProtocol() {
        super();
        sourceId = IntercomConstants.APP_LOGON;
    }

    final static class AppLogonHolder {
        private static final AppLogonProtocol instance = new AppLogonProtocol();
    }

    public static synchronized AppLogonProtocol getInstance() {
        return AppLogonHolder.instance;
    }

    @Override
    public final boolean buildBody() {
        boolean result = false;

        if (appUser == null || appUser.length != 20) {
            LogUtils.e("AppLogonProtocol", "field 'appUser' invalid.");

        } else if (appPwd == null || appPwd.length != 32) {
            LogUtils.e("AppLogonProtocol", "field 'appPwd' invalid.");

        } else {

            // The 52 bytes are exactly 20 for the user plus 32 for the password, so the buffer
            // fills with no padding. On any other length the method returns false and leaves
            // bodyData unchanged.
            ByteBuffer buffer = ByteBuffer.allocate(52);
            buffer.put(appUser);
            buffer.put(appPwd);
            bodyData = buffer.array();
            result = true;
        }

        return result;
    }

}
