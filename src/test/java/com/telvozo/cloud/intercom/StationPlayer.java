package com.telvozo.cloud.intercom;

import com.tutk.IOTC.Station;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Plays a door station on the TUTK stand-in link: reads the app's IOCtrl frames (17-byte header, AES
 * body keyed by the frame's session id, checksum) and answers them the same way. Alive checks (293)
 * are acknowledged at once, as a station does.
 */
public final class StationPlayer {
    /**
     * Every frame starts with these three bytes. decode() rejects frames that don't.
     */
    private static final byte[] MAGIC = {(byte) 0xD1, (byte) 0xD2, (byte) 0xD5};
    public final Station station;

    public StationPlayer(String uid) {
        station = Station.online(uid);
    }

    /** one frame the app sent: its command, session id and SDP lines */
    public static final class Request {
        public final int command;
        public final int sessionId;
        /**
         * Keeps the SDP lines in order. putIfAbsent keeps the first value of a repeated key.
         */
        public final Map<String, String> sdp = new LinkedHashMap<>();

        Request(int command, int sessionId, String sdp) {
            this.command = command;
            this.sessionId = sessionId;
            for (String line : sdp.split("\n")) {
                int eq = line.indexOf('=');
                // Lines with no '=' or with an empty key are skipped.
                if (eq > 0) {
                    this.sdp.putIfAbsent(line.substring(0, eq), line.substring(eq + 1));
                }
            }
        }
    }

    /** the first request of that command the app has sent, or null; alive checks on the way are acknowledged */
    public Request poll(int command) throws Exception {
        Station.Frame frame;
        // A zero timeout returns null at once on an empty queue, so this never waits. Frames of
        // other commands are consumed and lost.
        while ((frame = station.receive(0)) != null) {
            Request request = decode(frame.data);
            if (request.command == command) {
                return request;
            }
            if (request.command == 293) {
                answer(request, 272);
            }
        }
        return null;
    }

    /** acknowledges every request the app sends (272), on a thread of its own */
    public void answerAll() {
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    // A timeout gives null and the loop waits again. Only an exception, such as an
                    // undecodable frame or an interrupt, ends the thread.
                    Station.Frame frame = station.receive(60000);
                    if (frame != null) {
                        Request request = decode(frame.data);
                        // Acknowledgements (272 to 274) get no answer, so acks are never
                        // acknowledged in turn.
                        if (request.command < 272 || request.command > 274) {
                            answer(request, 272);
                        }
                    }
                }
            } catch (Exception e) {
                // the run is over
            }
        }, "station " + station.uid);
        // A daemon, so a thread still waiting never keeps the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    /** answers a request with 272 (accepted), 273 (busy) or 274 (refused), plus extra SDP lines */
    public void answer(Request request, int ack, String... extra) throws Exception {
        StringBuilder sdp = new StringBuilder();
        // From and To are swapped for the reply. A key missing from the request appends the text
        // "null".
        sdp.append("From=").append(request.sdp.get("To")).append('\n')
                .append("To=").append(request.sdp.get("From")).append('\n')
                .append("RID=").append(request.sdp.get("RID")).append('\n');
        for (String line : extra) {
            sdp.append(line).append('\n');
        }
        send(ack, request.sessionId, sdp.toString());
    }

    /** an acknowledgement frame: it keeps the request's session id and carries the proxy flag */
    private void send(int command, int session, String sdp) throws Exception {
        byte[] text = sdp.getBytes(StandardCharsets.UTF_8);
        // The length prefix counts a terminating zero byte. The rest is zero-filled up to whole
        // 16-byte blocks, as NoPadding needs. For example, 20 bytes of text give 4+20+1=25,
        // rounded to 32.
        ByteBuffer plain = ByteBuffer.allocate((4 + text.length + 1 + 15) / 16 * 16).order(ByteOrder.LITTLE_ENDIAN);
        plain.putInt(text.length + 1).put(text);
        // decode() reads the app's frames with PKCS5Padding. These frames are zero-filled instead,
        // and the length prefix gives the real size.
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(session));
        byte[] body = cipher.doFinal(plain.array());
        // 17-byte header, body, one checksum byte. Command at offset 5, session at 7, total frame
        // length (checksum included) at 13.
        ByteBuffer frame = ByteBuffer.allocate(17 + body.length + 1).order(ByteOrder.LITTLE_ENDIAN);
        frame.put(MAGIC).put((byte) 3).put((byte) 0).putShort((short) command).putInt(session)
                .put((byte) 1).put((byte) 0x11).putInt(frame.capacity()).put(body);
        // Sums every byte while the last one is still 0, then stores the negation, so all bytes of
        // the frame sum to 0 mod 256. For example, a sum of 0x37 gives 0xC9.
        byte sum = 0;
        for (byte b : frame.array()) {
            sum += b;
        }
        frame.put((byte) -sum);
        station.send(command, frame.array());
    }

    private static Request decode(byte[] frame) throws Exception {
        // copyOf pads short frames with zeros, so a frame under 3 bytes fails this check instead
        // of throwing an index error.
        if (!Arrays.equals(MAGIC, Arrays.copyOf(frame, 3))) {
            throw new IllegalStateException("no frame header: " + Arrays.toString(frame));
        }
        ByteBuffer header = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
        // Masked so that commands above 32767 stay positive.
        int command = header.getShort(5) & 0xFFFF;
        int session = header.getInt(7);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key(session));
        // The body lies between the header and the trailing checksum byte. Neither the checksum
        // nor the header length is checked.
        byte[] plain = cipher.doFinal(frame, 17, frame.length - 18);
        int length = ByteBuffer.wrap(plain).order(ByteOrder.LITTLE_ENDIAN).getInt();
        // The length counts the terminating byte, so the text is length - 1 bytes.
        return new Request(command, session, new String(plain, 4, length - 1, StandardCharsets.UTF_8));
    }

    /** the AES key of a session: the zero base key mixed with the session id's bytes */
    private static SecretKeySpec key(int session) {
        // Session 0x04030201 gives s = 01 02 03 04. Key bytes 4-7 become 04, 8-11 become 01 and
        // 12-15 become 03. s[1] is not used.
        byte[] s = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(session).array();
        byte[] key = new byte[16];
        for (int i = 0; i < 4; i++) {
            key[i] = 0;
            key[4 + i] = s[3];
            key[8 + i] = s[0];
            key[12 + i] = s[2];
        }
        return new SecretKeySpec(key, "AES");
    }
}
