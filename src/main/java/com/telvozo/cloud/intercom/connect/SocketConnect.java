/*
 * Keeps one TCP connection to serverHost and drives it through connect, logon and heartbeat.
 * connect starts rConnect on a new thread, which opens the socket, starts receiveRunnable on
 * TaskExecutor to pass incoming chunks to onReceive, and posts the result to a main-looper
 * handler. open schedules heartbeatRunnable, and sendHeartbeat uses connectStatus, the logon state
 * and whether the last heartbeat was answered to decide whether to connect, log on, send, or tear
 * down and reconnect. reset clears connection state and closes the socket; close also stops the
 * heartbeat.
 */
package com.telvozo.cloud.intercom.connect;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.telvozo.cloud.intercom.common.IntercomConstants;
import com.telvozo.cloud.intercom.request.TaskExecutor;
import com.telvozo.core.utils.LogUtils;

import java.io.BufferedInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class SocketConnect {
    /**
     * Static, so every instance shares one host and each constructor call replaces it for all of
     * them.
     */
    public static String serverHost = null;
    public String logTag = "BaseConnect";

    protected int serverPort;
    // 备用主机地址（当前未使用）
    private String spareHostA;
    private String spareHostB;

    // 连接重试次数
    protected int connectRetryCount = 0;
    // 最大连接重试次数
    protected int maxConnectRetry = 3;
    // 心跳间隔（秒）
    protected int heartbeatInterval = 30;
    // 心跳最后发送时间
    protected long lastSendTime = -1;
    // 是否收到心跳回复
    protected boolean heartbeatAnswered = false;
    // 心跳最后收到回复时间
    protected long lastReceiveTime = -1;
    /**
     * Holds one of the ConnectStatus ints; it is written from the connect, send and receive
     * threads and read on the main thread.
     */
    int connectStatus = ConnectStatus.DISCONNECTED;
    /**
     * Logon progress, tracked separately from socket status; reset returns it to None.
     */
    private ConnectState state = ConnectState.None;

    // 接收数据的线程是否在运行
    protected Boolean receiving = false;
    /**
     * Guards the check-and-set of receiving so at most one receive loop runs at a time.
     */
    private final Object receivingLock = new Object();

    protected Socket socket = null;
    protected OutputStream outputStream = null;

    private ScheduledThreadPoolExecutor heartbeatExecutor;
    /**
     * Runs on the heartbeat executor at each interval, or once on TaskExecutor when open is called
     * again.
     */
    protected Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtils.v(logTag, "runHeartbeat");
            sendHeartbeat(heartbeatData);
        }
    };

    public SocketConnect(String host) {
        serverHost = host;
        serverPort = IntercomConstants.SERVER_TCP_PORT;
        spareHostA = null;
        spareHostB = null;
        // createHeartbeatData is called from this constructor, so a subclass override runs before
        // the subclass's own field initializers and constructor body.
        heartbeatData = createHeartbeatData();

        // 启动定时器，定时检测需要重发的内容。
        LogUtils.i(logTag, "timer start");
        // Starting after one second, fires every second; it sends each array in resendData through
        // sendData and then empties the set.
        resendTimer = new Timer();
        resendTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Iterator<byte[]> iterator = resendData.iterator();
                while (iterator.hasNext()) {
                    byte[] temp = iterator.next();
                    LogUtils.i(logTag, "resend data:" + new String(temp));
                    sendData(temp);
                }
                resendData.clear();
            }
        }, 1000, 1000);
    }

    public final void setState(ConnectState state) {
        this.state = state;
        // Entering LoggedOn counts as a heartbeat answer and stamps lastReceiveTime, so the first
        // heartbeat after logon is sent; any other state clears heartbeatAnswered.
        heartbeatAnswered = (state == ConnectState.LoggedOn);
        if (heartbeatAnswered) {
            lastReceiveTime = System.currentTimeMillis();
        }
    }

    /**
     * 连接结果回调
     */
    protected abstract void onConnectResult(boolean connectOk);

    protected abstract void sendLogon();

    protected abstract void onReceive(byte[] data);

    protected abstract byte[] createHeartbeatData();

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            LogUtils.v(logTag, "handleMessage");
            switch (msg.what) {
            case 0:
                LogUtils.v(logTag, "msg.what = msgtype_connect_result");
                // Successes are always reported, but failures only while connectRetryCount is
                // below maxConnectRetry. With a maximum of 3, the first two failed attempts since
                // the last reset are reported and the third and later are not.
                if (connectStatus == ConnectStatus.CONNECTED || connectRetryCount < maxConnectRetry) {
                    onConnectResult(connectStatus == ConnectStatus.CONNECTED);
                }
                break;
            // Posted when serverHost is empty; no connect result message follows in that case.
            case 1:
                LogUtils.v(logTag, "msg.what = msgtype_serverhost_empty");
                onServerHostEmpty();
                break;
            default:
                break;
            }
        }
    };

    protected abstract void onServerHostEmpty();

    public final void sendData(final byte[] data) {
        LogUtils.v(logTag, "sendData");
        if (data == null) {
            LogUtils.e(logTag, "sendData = null");
            return;
        }

        // While disconnected, this data is neither sent nor queued; the call only starts a
        // connect. While connecting, it is not sent either.
        if (connectStatus == ConnectStatus.DISCONNECTED) {
            LogUtils.w(logTag, "socket not connected yet.");
            connect();
        } else if (connectStatus == ConnectStatus.CONNECTING) {
            LogUtils.w(logTag, "socket is connecting..., ignore.");
        } else {
            if (outputStream != null) {
                // Each write runs on its own new thread, so writes from several calls can finish
                // in any order; a failed write resets the whole connection.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            outputStream.write(data);
                            outputStream.flush();
                            LogUtils.i(logTag, "outputStream.flush");
                        } catch (Exception e) {
                            LogUtils.e(logTag, "mOutputStream.write exception");
                            e.printStackTrace();
                            reset();
                        }
                    }
                }).start();
            } else {
                LogUtils.w(logTag, "mOutputStream == null, reset.");
                reset();
            }
        }
    }

    protected final void connect() {
        LogUtils.v(logTag, "connect");

        // A quick check that avoids spawning a thread; rConnect.run repeats the check under its
        // own lock for calls that race past this one.
        if (rConnect.isRunning()) {
            LogUtils.w(logTag, "rConnect is running, ignore.");
        } else {
            new Thread(rConnect).start();
        }
    }

    private ConnectTask rConnect = new ConnectTask() {
        boolean running = false;

        @Override
        public boolean isRunning() {
            LogUtils.v(logTag, "rConnect isRunning = " + running);
            return running;
        }

        @Override
        public void run() {
            LogUtils.v(logTag, "rConnect run start.");
            synchronized (this) {
                if (running) {
                    LogUtils.w(logTag, "rConnect is running, ignore.");
                    return;
                }
                running = true;
            }

            // An existing socket that still accepts urgent data is kept, without counting a retry
            // or posting a result.
            if (isAvailable()) {
                LogUtils.i(logTag, "already connected.");
                connectStatus = ConnectStatus.CONNECTED;
            } else {
                LogUtils.v(logTag, "****** connect ****** start.");
                connectStatus = ConnectStatus.CONNECTING;
                // Counted before the host check, and only reset clears it, so successful connects
                // also add to the count that the handler compares with maxConnectRetry.
                connectRetryCount++;
                LogUtils.i(logTag, "connect retry count " + connectRetryCount);

                if (TextUtils.isEmpty(serverHost)) {
                    LogUtils.e(logTag, "server host is empty, can't conenct.");
                    connectStatus = ConnectStatus.DISCONNECTED;
                    handler.sendEmptyMessage(1);
                } else {
                    try {
                        socket = new Socket();
                        socket.setKeepAlive(true);
                        LogUtils.i(logTag, "serverHost " + serverHost + ", serverPort " + serverPort);
                        // Blocks for up to 5000 ms; on a timeout or refusal the exception is
                        // logged and the unconnected socket falls through to the failure branch
                        // below.
                        socket.connect(new InetSocketAddress(serverHost, serverPort), 5000);
                        LogUtils.d(logTag, "remote addr "
                                + socket.getInetAddress()
                                + " port "
                                + socket.getPort()
                                + ", local port "
                                + socket.getLocalPort());
                    } catch (Exception e) {
                        LogUtils.e(logTag, "socket connect exception:" + e.getMessage());
                        e.printStackTrace();
                    }

                    if (socket != null && socket.isConnected()) {
                        LogUtils.i(logTag, "socket connect succeeded.");
                        connectStatus = ConnectStatus.CONNECTED;

                        // Starts the reader only if none is running; the reader re-checks
                        // receiving under the same lock.
                        synchronized (receivingLock) {
                            if (!receiving) {
                                TaskExecutor.getInstance().execute(receiveRunnable);
                            }
                        }

                        try {
                            // Set after the reader starts; sendData resets the connection if it
                            // finds this null while connected.
                            outputStream = socket.getOutputStream();
                        } catch (Exception e1) {
                            LogUtils.e(logTag, "mSocket.getOutputStream() exception");
                            e1.printStackTrace();
                        }
                    } else {
                        LogUtils.w(logTag, "socket connect failed.");
                        connectStatus = ConnectStatus.DISCONNECTED;
                    }
                    // Posted for both success and failure, after status and outputStream are set,
                    // so onConnectResult sees the final state on the main thread.
                    handler.sendEmptyMessage(0);
                }
                LogUtils.v(logTag, "****** connect ****** end.");
            }
            // Cleared so that the next connect call can start a fresh thread.
            running = false;
            LogUtils.v(logTag, "rConnect run end.");
        }

        @Override
        public void stop() {
            LogUtils.v(logTag, "rConnect stop");
            // Closing the socket makes a read blocked in receiveRunnable end with an exception.
            if (socket != null && !socket.isClosed()) {
                try {
                    socket.close();
                } catch (Exception e) {
                    LogUtils.e(logTag, "mSocket.close() exception");
                    e.printStackTrace();
                }
                socket = null;
            }
        }
    };

    interface ConnectTask extends Runnable {
        public boolean isRunning();

        public void stop();
    }

    protected final void logon() {
        LogUtils.v(logTag, "logon");
        // Logon is sent only when connected and not yet started. Otherwise a connect is started
        // and nothing is retried here; the next heartbeat calls logon again once state is None.
        if (connectStatus == ConnectStatus.CONNECTED) {
            if (ConnectState.None == state) {
                sendLogon();
            } else {
                LogUtils.w(logTag, "logon state is " + state + ", ignore.");
            }
        } else {
            LogUtils.e(logTag, "socket not connected yet.");
            connect();
        }
    }

    /**
     * Subclasses call this when a heartbeat reply arrives; without it, the next due heartbeat
     * finds heartbeatAnswered false and reconnects.
     */
    protected final void onHeartbeatReceived() {
        LogUtils.v(logTag, "rcvHeartbeat");
        // 收到回复表示网络可以正常通信
        heartbeatAnswered = true;
        lastReceiveTime = System.currentTimeMillis();
    }

    /**
     * Arrays are compared by identity, since byte[] uses Object equals and hashCode, so equal
     * contents added twice make two entries.
     */
    private Set<byte[]> resendData = new HashSet<byte[]>();
    protected Runnable receiveRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (receivingLock) {
                if (receiving) {
                    return;
                }
                receiving = true;
            }

            LogUtils.v(logTag, "-- rcvData start --");
            try {
                if (socket != null && !socket.isClosed()) {
                    BufferedInputStream bis = new BufferedInputStream(socket.getInputStream());
                    // Each read fills at most 1000 bytes, and only the count actually read is
                    // copied out for onReceive.
                    final byte[] buff = new byte[1000];
                    // The outer loop repeats while receiving is set; the reset after end of stream
                    // clears it, so the loop exits once the server closes its side.
                    while (receiving) {
                        int count;
                        // read blocks until data arrives and returns -1 only at end of stream;
                        // each chunk is whatever one read returned and need not line up with
                        // protocol frame boundaries.
                        while ((count = bis.read(buff, 0, buff.length)) != -1) {
                            byte[] curBuff = new byte[count];
                            System.arraycopy(buff, 0, curBuff, 0, count);
                            if (count > 0) {
                                onReceive(curBuff);
                            }
                        }
                        // 服务器关闭了连接
                        reset();
                    }
                }
            } catch (Exception e) {
                LogUtils.e(logTag, "rcvData exception:" + e.getMessage());
                e.printStackTrace();
                reset();
            }

            synchronized (receivingLock) {
                // Released on every exit path so that a later connect can start a new reader.
                receiving = false;
            }

            LogUtils.v(logTag, "-- rcvData stop --");
        }
    };

    protected byte[] heartbeatData;
    private Timer resendTimer;

    /**
     * Each call moves the connection one step: connect when disconnected, log on once connected,
     * and send only after logon, skipping while connecting or logging on.
     */
    protected void sendHeartbeat(byte[] data) {
        LogUtils.v(logTag, "sendHeartbeat");
        if (connectStatus == ConnectStatus.DISCONNECTED) {
            LogUtils.w(logTag, "socket not connected yet.");
            connect();
        } else if (connectStatus == ConnectStatus.CONNECTING) {
            LogUtils.i(logTag, "socket is connecting..., ignore.");
        } else if (state == ConnectState.None) {
            LogUtils.w(logTag, "not logged on yet.");
            logon();
        } else if (state == ConnectState.LoggingOn) {
            LogUtils.i(logTag, "socket is logging on..., ignore.");
        } else if (System.currentTimeMillis() - lastSendTime < (heartbeatInterval / 2 * 1000)) {
            // 最后一次发送心跳距离当前时间小于心跳间隔的一半
            LogUtils.i(logTag,
                    "time from pre send to now = " + (System.currentTimeMillis() - lastSendTime)
                            + ", less than half heartbeatInterval(" + heartbeatInterval / 2 + " * 1000), ignore.");
        } else {
            // Reached only when at least half an interval has passed since the last send. With
            // heartbeatInterval 30 that is 30 / 2 * 1000 = 15000 ms, and integer division makes 31
            // give 15000 as well; a lastSendTime of -1 lets the first heartbeat through. If the
            // previous heartbeat got no reply, the link is rebuilt.
            if (!heartbeatAnswered) {
                LogUtils.w(logTag, "last heartbeat doesn't receive answer, re-connect.");
                reset();
                connect();
            } else {
                sendData(data);
                // Cleared right after sending; onHeartbeatReceived must set it again before the
                // next due heartbeat.
                heartbeatAnswered = false;
                lastSendTime = System.currentTimeMillis();
            }
        }
    }

    public final void open() {
        LogUtils.v(logTag, "open");

        // A first call schedules heartbeats at a fixed rate on one thread, starting immediately;
        // later calls run one extra heartbeat now, which the half-interval check in sendHeartbeat
        // may skip.
        if (heartbeatExecutor == null || heartbeatExecutor.isShutdown()) {
            // 启动循环执行心跳线程
            LogUtils.v(logTag, "startHeartbeat");
            if (heartbeatExecutor == null || heartbeatExecutor.isShutdown()) {
                heartbeatExecutor = new ScheduledThreadPoolExecutor(1);
                heartbeatExecutor.scheduleAtFixedRate(heartbeatRunnable, 0, heartbeatInterval, TimeUnit.SECONDS);
            }
        } else {
            // 心跳线程已在运行，立即执行一次心跳逻辑
            LogUtils.v(logTag, "heartbeatOnce");
            TaskExecutor.getInstance().execute(heartbeatRunnable);
        }
    }

    public final void reset() {
        LogUtils.v(logTag, "reset");
        // Clears status, logon state and retry count, closes the socket and output stream, and
        // stops the reader; connect must run again before anything can be sent.
        connectStatus = ConnectStatus.DISCONNECTED;
        setState(ConnectState.None);
        connectRetryCount = 0;

        rConnect.stop();

        synchronized (receivingLock) {
            receiving = false;
        }

        try {
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }

            if (socket != null && !socket.isClosed()) {
                socket.close();
                socket = null;
            }
        } catch (Exception e) {
            LogUtils.e(logTag, "mSocket.close() exception");
            e.printStackTrace();
        }
    }

    public final void close() {
        LogUtils.v(logTag, "close");

        LogUtils.v(logTag, "stopHeartbeat");
        if (heartbeatExecutor != null && !heartbeatExecutor.isShutdown()) {
            // shutdownNow cancels future heartbeats and interrupts a running one; nulling the
            // field lets open create a new executor.
            heartbeatExecutor.shutdownNow();
            heartbeatExecutor = null;
        }

        reset();
    }

    protected final boolean isAvailable() {
        boolean connect = false;
        if (socket != null && socket.isConnected()) {
            try {
                // Sends one byte of TCP urgent data as a probe; a broken connection makes it
                // throw, which yields false.
                socket.sendUrgentData(0xFF);
                connect = true;
            } catch (Exception e) {
                LogUtils.e(logTag, "mSocket.sendUrgentData exception");
                e.printStackTrace();
            }
        }

        LogUtils.i(logTag, "isAvailable = " + connect);
        return connect;
    }

    /**
     * Holds the int constants stored in connectStatus.
     */
    public static final class ConnectStatus {
        public static final int DISCONNECTED = 1, CONNECTING = 2, CONNECTED = 3;
        private static final int[] VALUES = { DISCONNECTED, CONNECTING, CONNECTED };

        protected ConnectStatus() {
        }
    }

    /**
     * Logon progress: sendHeartbeat sends heartbeats only in LoggedOn, and logon proceeds only
     * from None.
     */
    public enum ConnectState {
        None, LoggingOn, LoggedOn
    }
}
