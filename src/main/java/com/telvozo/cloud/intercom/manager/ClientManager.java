/*
 * Manages one intercom device connection: an IOTC session with an AV client channel for signalling
 * and receiving, plus an AV server channel for sending captured audio. startIoCtrl runs a
 * signalling thread that receives IOCtrl messages into SignalProtocol and sends commands queued in
 * SendQueue. For command 256 or 257 that thread first reconnects. The video and audio receiver
 * threads push frames into EventQueue and PacketQueue, and single-thread scheduled tasks drain
 * them into IntercomMedia, pacing video against the last audio timestamp. closeAll stops
 * signalling, disconnects, then closes both media paths and resets the shared ids, flags and
 * timestamps.
 */
package com.telvozo.cloud.intercom.manager;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.telvozo.cloud.intercom.common.IntercomConfig;
import com.telvozo.cloud.intercom.engine.ByteUtils;
import com.telvozo.cloud.intercom.engine.EventQueue;
import com.telvozo.cloud.intercom.engine.PacketQueue;
import com.telvozo.cloud.intercom.engine.SendQueue;
import com.telvozo.cloud.intercom.engine.SignalProtocol;
import com.telvozo.cloud.intercom.engine.TrafficMonitor;
import com.telvozo.cloud.intercom.entity.DataPacket;
import com.telvozo.cloud.intercom.entity.DeviceCode;
import com.telvozo.core.utils.LogUtils;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.St_SInfo;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 设备连接管理
 */
public final class ClientManager {

	private static final String TAG = "ClientManager";

	// 读取线程
	private Thread audioThread;
	private Thread videoThread;
	/**
	 * Volatile because the signalling loop compares it with its own thread on every pass, so
	 * replacing or nulling it from another thread ends the old loop.
	 */
	private volatile Thread ioCtrlThread;
	// 本地客户端会话ID
	int sessionId = -1;
	// 本地客户端音视频通道ID
	int avIndex = -1;

	// 本地服务端会话ID
	private int serverIndex = -1;
	// 本地服务端音视频通道ID
	private int channel = -1;

	/**
	 * connectIOTCAV dereferences this to read the app uid, so it has to be assigned before any
	 * connect.
	 */
	Context context;

	// 顺序执行调度定时器
	private ScheduledThreadPoolExecutor videoExecutor;
	private ScheduledThreadPoolExecutor audioExecutor;

	/**
	 * Elapsed-realtime of the last throttled video poll; the drain task uses it to space polls at
	 * least 116 ms apart when video runs ahead of audio.
	 */
	long lastPullTime = 0;

	// 信令控制通道是否已打开
	boolean ioCtrlRunning = false;
	// 视频通道是否已打开
	boolean videoRunning = false;
	// 音频通道是否已打开
	boolean audioRunning = false;
	/**
	 * Reset at the start of each VideoReceiver run so notifyRcvFirstVideo fires once per receiver
	 * thread.
	 */
	boolean videoStarted = false;

	// 视频播放是否正常
	boolean videoOk = false;
	// 音频接收是否正常
	public boolean audioOk = false;

	/**
	 * Timestamps of the last video frame decoded and the last audio packet played; the video drain
	 * task compares them, and each close resets its own value to 0.
	 */
	int videoTimestamp = 0;
	int audioTimestamp = 0;

	/**
	 * Set by the first IDR frame decoded after openVideo and cleared in closeVideo, so
	 * notifyPlayFirstVideo fires once per open.
	 */
	boolean keyFrameReceived = false;

	private ClientManager() {
	}

	/**
	 * The holder class is loaded on the first getInstance call, so the instance is created lazily
	 * and only once.
	 */
	private static class SingletonHolder {
		private final static ClientManager instance = new ClientManager();
	}

	/**
	 * 获取单例
	 */
	public static synchronized ClientManager getInstance() {
		return SingletonHolder.instance;
	}

	/**
	 * 连接对讲设备：获取 SessionID 和 AVIndex，为网络连接做准备
	 * 
	 * @param uid
	 *            UID
	 * @return 本地客户端音视频通道ID （失败时返回负数）
	 */
	protected final int connectIOTCAV(String uid) {

		// Steps run in order: get a session id, log a receive-rate sample, connect the session to
		// the UID, then start the AV client on channel 0; the returned avIndex is negative on
		// failure.
		LogUtils.i(TAG, "------ connectIOTCAV start ------");

		// 获取本地客户端会话 ID
		sessionId = IOTCAPIs.IOTC_Get_SessionID();

		LogUtils.i(TAG, "mSid : " + sessionId + ",uid=" + uid);

		// 获取会话 ID 失败
		if (sessionId < 0) {
			// The session id stays stored even when negative, and avIndex is left as it was.
			return -1;
		}

		// 获取当前网速
		String speed;
		TrafficMonitor trafficMonitor = TrafficMonitor.getInstance();
		long curr_rxTotal = TrafficMonitor.getRxKbytes(context.getApplicationInfo().uid);
		long curr_time = System.currentTimeMillis();
		// Kilobytes received since the previous sample divided by elapsed seconds; e.g. 500 KB
		// more over 2000 ms gives 500 * 1000.0 / 2000 = 250.0.
		double kbs = (curr_rxTotal - trafficMonitor.rxTotal) * 1000.0 / (curr_time - trafficMonitor.lastTime);
		// Moves the baseline forward so the next call measures only traffic since this one.
		trafficMonitor.lastTime = curr_time;
		trafficMonitor.rxTotal = curr_rxTotal;
		speed = String.valueOf(kbs) + " kb/s";
		LogUtils.e(TAG, "current speed = " + speed);

		// 连接指定的IOTC设备
		int ret = IOTCAPIs.IOTC_Connect_ByUID_Parallel(uid, sessionId);
		// The connect result is only logged; a failed connect shows up as a negative avIndex from
		// the next step.
		LogUtils.i(TAG, "ret : " + ret);

		// 创建AV客户端，并连接远程AV服务器
		int[] servType = new int[1];
		int[] outResend = new int[1];
		// Uses a 15 second timeout; servType and outResend are output arrays that are not read
		// afterwards.
		avIndex = AVAPIs.avClientStart2(sessionId, // 本地客户端会话ID
				"admin", // IOTC账号名
				"DEVICE_PASSWORD", // IOTC账号密码
				15, // 连接超时时间
				servType, // 服务类型
				0, // 通道ID
				outResend);

		LogUtils.i(TAG, "mAvIndex : " + avIndex);
		LogUtils.i(TAG, "------ connectIOTCAV end ------");

		return avIndex;
	}

	/**
	 * 断开对讲设备：释放 SessionID 和 AVIndex，停止网络连接
	 */
	protected final void disconnectIOTCAV() {

		// Tears down in order: client channel, server channel, session close, connect stop; each
		// step runs only when its id is not negative.
		int ret = -1;

		// 数据发送通道关闭
		if (avIndex >= 0) {
			// 停止客户端监听功能
			ret = AVAPIs.avSendIOCtrlExit(avIndex);
			// 停止AV客户端
			AVAPIs.avClientStop(avIndex);

			LogUtils.i(TAG, "disconnectIOTCAV(): AVclient:" + ret);
		}

		// 数据接收通道关闭
		if (serverIndex >= 0) {
			// 停止AV服务
			AVAPIs.avServStop(serverIndex);
			LogUtils.i(TAG, "disconnectIOTCAV(): AVserver");
		}

		// 注销会话
		if (sessionId >= 0) {
			ret = IOTCAPIs.IOTC_Session_Close(sessionId);
			LogUtils.i(TAG, "disconnectIOTCAV(): IOTCsid");
		}

		// 强制停止连接
		if (sessionId >= 0) {
			ret = IOTCAPIs.IOTC_Connect_Stop_BySID(sessionId);
			LogUtils.i(TAG, "disconnectIOTCAV(): BySID:" + ret);
		}

		// Resetting every id to -1 makes a second call a no-op and makes getFreeChannel query a
		// fresh channel next time.
		sessionId = -1;
		avIndex = -1;
		serverIndex = -1;
		channel = -1;
	}

	/**
	 * 启动信令接收
	 * 
	 * @param cmd
	 *            首次发送指令
	 * @param name
	 *            首次携带sdp请求
	 */
	public final synchronized void startIoCtrl(short cmd, String name) {
		// Synchronized so two callers cannot both start a signalling thread; stopIoCtrl also
		// clears SendQueue, so commands queued before a restart are dropped.
		LogUtils.i(TAG, "startIoCtrl");

		// 信令接收线程已存在时先停止
		if (ioCtrlThread != null) {
			stopIoCtrl();
			LogUtils.i(TAG, "IoCtrlAbnormal");
		}

		// 创建信令接收线程
		ioCtrlThread = new Thread(new IoCtrlReceiver(cmd, name), "IoCtrl Thread");
		// 设置线程优先级
		ioCtrlThread.setPriority(Thread.MAX_PRIORITY);
		// 启动线程
		ioCtrlThread.start();
	}

	/**
	 * ioctrl接收线程
	 */
	final class IoCtrlReceiver implements Runnable {

		/**
		 * The first command; 256 and 257 make the thread reconnect and queue it, other values are
		 * neither sent nor queued here.
		 */
		private short cmd;
		/**
		 * Body text for the first command; an empty value is dropped by queueIoCtrl.
		 */
		private String data;

		protected IoCtrlReceiver(short cmd, String data) {
			this.cmd = cmd;
			this.data = data;
		}

		@Override
		public final void run() {
			// Output slot for the received IOCtrl type, which is passed on to parseSdp.
			int type[] = new int[1];

			byte[] ioCtrlBuf = new byte[1024];
			// For 256 or 257 the old connection is dropped and a new one is made to CallManager's
			// sn; the first command is queued only if a valid avIndex came back.
			if (cmd == 256 || cmd == 257) {
				disconnectIOTCAV();
				String uid = CallManager.getInstance().sn;
				connectIOTCAV(uid);
				if (avIndex >= 0) {
					queueIoCtrl(cmd, data);
					LogUtils.i("IoCtrlThread", "sendIoCtrlType=" + cmd + ",ret=" + 0);
				}
			}
			// Set inside the thread; stopIoCtrl clears it, and the identity check below also ends
			// this loop when startIoCtrl has installed a newer thread.
			ioCtrlRunning = true;
			// Each pass waits up to 20 ms for one incoming message, then sends at most one queued
			// command, so sending and receiving share this single thread.
			while (ioCtrlRunning && ioCtrlThread == Thread.currentThread()) {
				// 接收IOCtrl数据
				int ret = AVAPIs.avRecvIOCtrl(avIndex, type, ioCtrlBuf, ioCtrlBuf.length, 20);

				if (ret >= 0) {
					LogUtils.e("IoCtrlThread", "rcvIoCtrlRet:" + ret);

					// 缓存收到的信令数据
					SignalProtocol signalProtocol = SignalProtocol.getInstance();
					// Inside the ret >= 0 branch this first case means ret == 0; otherwise the
					// received bytes replace rcvBuffer and rcvDataLength becomes exactly ret.
					if (ret <= 0) {
						LogUtils.w("SignalProtocol", "pushSignal() -- no data to push.");
					} else if (ret > 2000) {
						LogUtils.w("SignalProtocol", "pushSignal() -- data.length > BYTE_BUFFER_SIZE");
					} else {
						LogUtils.i("SignalProtocol", "pushSignal() -- start");
						signalProtocol.rcvBuffer = new byte[ret];
						System.arraycopy(ioCtrlBuf, 0, signalProtocol.rcvBuffer, 0, ret);
						signalProtocol.rcvDataLength = 0;
						signalProtocol.rcvDataLength += ret;
						LogUtils.i("SignalProtocol", "pushSignal() -- end,responseData(" + signalProtocol.rcvDataLength
								+ ") " + ByteUtils.bytesToSpacedHexString(signalProtocol.rcvBuffer));
					}
					// 获取实际数据
					byte[] bytes = SignalProtocol.getInstance().pullSdpInfo();
					// The payload is parsed together with the IOCtrl type received with it.
					if (bytes != null) {
						// 解析并缓存SDP信息
						CallManager.getInstance().parseSdp(type[0], bytes, bytes.length);
					}
				} else {
					// 呼出状态下远端关闭会话时，按挂断信令处理
					if (CallManager.getInstance().sendState == 1
							&& ret == AVAPIs.AV_ER_SESSION_CLOSE_BY_REMOTE) {
						// While calling out (sendState 1), a remote session close is turned into a
						// locally built SDP parsed as type 273, the same path a received message
						// of that type takes.
						String sdp = CallManager.wrapNormalSdp(CallManager.getInstance().to,
								CallManager.getInstance().from, null);
						if (!TextUtils.isEmpty(sdp)) {
							CallManager.getInstance().parseSdp(273, sdp.getBytes(), sdp.getBytes().length);
						}
					}
				}
				// 发送指令
				try {
					// poll returns null on an empty queue, so a pass with nothing queued sends
					// nothing.
					DeviceCode deviceCode = SendQueue.getInstance().queue.poll();
					if (deviceCode != null && !TextUtils.isEmpty(deviceCode.name)) {
						LogUtils.i(TAG, "ioCtrlSendBuf: cmd=" + deviceCode.code);
						LogUtils.i(TAG, "\n" + deviceCode.name);
						// Body layout is a 4-byte length, the string bytes, then one zero byte;
						// e.g. a 6-byte name gives slen 7 and an 11-byte buffer.
						int slen = deviceCode.name.getBytes().length + 1;
						ByteBuffer bb = ByteBuffer.allocate(4 + deviceCode.name.getBytes().length + 1);
						bb.put(ByteUtils.intToBytes(slen));
						bb.put(deviceCode.name.getBytes());
						bb.put(new byte[] { 0x00 });
						/**
						 * 代理类指令沿用已有的session，其它指令自动生成session
						 */
						boolean bProxy = deviceCode.code == 272
								|| deviceCode.code == 273
								|| deviceCode.code == 274;

						// 用session派生的密钥封装请求体
						SignalProtocol signalProtocol = SignalProtocol.getInstance();
						// Commands 272 to 274 keep the current SignalProtocol session id; any
						// other command first stores a new id there, which the key derivation and
						// buildHeader below then read.
						byte[] body = bb.array();
						if (!bProxy) {
							signalProtocol.sessionId = signalProtocol.nextSessionId();
						}
						LogUtils.i("SignalProtocol", "BodyISessionId:" + signalProtocol.sessionId);
						// The 16-byte key takes four 4-byte groups: baseKey[8..11] AND session
						// byte 1, baseKey[0..3] XOR byte 3, baseKey[12..15] OR byte 0,
						// baseKey[4..7] plus byte 2 with wraparound; e.g. 0x10 + 0xF5 = 0x105
						// keeps 0x05.
						byte[] baseKey = SignalProtocol.buildZeroIv();
						byte[] sessionBytes = ByteUtils.intToBytes(signalProtocol.sessionId);
						// baseKey must hold at least 16 bytes; a shorter one makes the indexing or
						// puts throw, and the catch below drops the command.
						ByteBuffer keyBuffer = ByteBuffer.allocate(baseKey.length);
						byte[] keyPart1 = { (byte) (baseKey[8] & sessionBytes[1]), (byte) (baseKey[9] & sessionBytes[1]),
								(byte) (baseKey[10] & sessionBytes[1]), (byte) (baseKey[11] & sessionBytes[1]) };
						byte[] keyPart2 = { (byte) (baseKey[0] ^ sessionBytes[3]), (byte) (baseKey[1] ^ sessionBytes[3]),
								(byte) (baseKey[2] ^ sessionBytes[3]), (byte) (baseKey[3] ^ sessionBytes[3]) };
						byte[] keyPart3 = { (byte) (baseKey[12] | sessionBytes[0]), (byte) (baseKey[13] | sessionBytes[0]),
								(byte) (baseKey[14] | sessionBytes[0]), (byte) (baseKey[15] | sessionBytes[0]) };
						byte[] keyPart4 = { (byte) (baseKey[4] + sessionBytes[2]), (byte) (baseKey[5] + sessionBytes[2]),
								(byte) (baseKey[6] + sessionBytes[2]), (byte) (baseKey[7] + sessionBytes[2]) };
						keyBuffer.put(keyPart1);
						keyBuffer.put(keyPart2);
						keyBuffer.put(keyPart3);
						keyBuffer.put(keyPart4);
						// The encrypted body is also stored on the shared SignalProtocol instance.
						signalProtocol.payload = SignalProtocol.aesEncrypt(keyBuffer.array(), body);
						byte[] ioCtrlSend = signalProtocol.payload;
						// The frame sent is header, encrypted body, then the trailer from
						// buildFrame, concatenated into one buffer sized to their sum.
						byte[] ioCtrlCmd = SignalProtocol.getInstance().buildHeader(deviceCode.code, bProxy);
						byte[] ioCtrlMd5 = SignalProtocol.getInstance().buildFrame();
						// 封装
						ByteBuffer byteBuffer = ByteBuffer
								.allocate(ioCtrlCmd.length + ioCtrlSend.length + ioCtrlMd5.length);
						byteBuffer.put(ioCtrlCmd);
						byteBuffer.put(ioCtrlSend);
						byteBuffer.put(ioCtrlMd5);
						LogUtils.i(
								TAG,
								"requestData(" + byteBuffer.array().length + ") "
										+ ByteUtils.bytesToSpacedHexString(byteBuffer.array()));
						// Sent on the client channel with the command code as the IOCtrl type; ret
						// is overwritten, but the next pass receives again first.
						ret = AVAPIs.avSendIOCtrl(avIndex, deviceCode.code, byteBuffer.array(),
								byteBuffer.array().length);
						LogUtils.i(TAG, "sendIoCtrlRet =" + ret);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * 获取成功建立的通道连接模式
	 * 
	 * @return P2P/RLY/LAN/null 注意：当无连接或异常时返回null值，需注意判空
	 */
	protected final String getConnectMode() {

		// Returns null when there is no session, the check fails or the mode is not 0, 1 or 2;
		// openVideo and openAudio use a LAN result to pick shorter start delays.
		St_SInfo stSInfo = new St_SInfo();
		int ret = -1;
		if (sessionId >= 0) {
			ret = IOTCAPIs.IOTC_Session_Check(sessionId, stSInfo);
		}

		if (ret >= 0) {
			switch (stSInfo.Mode) {
			case 0:
				return "P2P";
			case 1:
				return "RLY";
			case 2:
				return "LAN";
			}
		}

		return null;
	}

	/**
	 * 获取空闲通道编号
	 * 
	 * @return 空闲的通道ID
	 */
	protected final int getFreeChannel() {
		// The channel is cached until disconnectIOTCAV resets it; a negative result other than -1
		// stays cached. openAudio reads the field directly, so its value there depends on an
		// earlier call to this method.
		if (channel == -1) {
			channel = IOTCAPIs.IOTC_Session_Get_Free_Channel(sessionId);
		}
		return channel;
	}

	/**
	 * 打开视频接收
	 */
	public final synchronized void openVideo() {
		// An existing video thread is closed first; closeVideo also stops CallManager's heartbeat
		// and rate timers, clears EventQueue and resets the pacing and key-frame state.
		LogUtils.i(TAG, "openVideoLabialSound");

		// 视频接收线程仍在运行时先关闭
		if ((videoThread != null) && (!videoThread.isInterrupted())) {
			closeVideo();
			LogUtils.e(TAG, "VIDEO_ABNORMAL");
		}

		// 打开视频面板
		if (org.linphone.IntercomMedia.getInstance() != null) {
			org.linphone.IntercomMedia.getInstance().intercomVideoStart("8888-8888", "8888-8888");
		}

		// 创建视频接收线程
		videoThread = new Thread(new VideoReceiver(avIndex), "Video Thread");
		// 设置线程优先级
		videoThread.setPriority(9);
		// 启动线程
		videoThread.start();
		boolean isLan = TextUtils.equals(getConnectMode(), "LAN");
		// The first drain runs after 500 ms on LAN or 1000 ms otherwise, so frames collect in
		// EventQueue before playback starts.
		int videoDelayMillis = isLan ? 500 : 1000;
		// Shutting down the previous executor keeps only one drain task polling EventQueue.
		if (videoExecutor != null && !videoExecutor.isShutdown()) {
			videoExecutor.shutdownNow();
			videoExecutor = null;
		}
		videoExecutor = new ScheduledThreadPoolExecutor(1);
		// A single-thread executor at a fixed 10 ms rate, so ticks never overlap and each tick
		// polls at most one frame.
		videoExecutor.scheduleAtFixedRate(new Runnable() {

			@Override
			public void run() {
				try {
					byte[] videoDataBuf;
					DataPacket videoFrameData = null;
					// The queue size is read before any poll on this tick.
					int size = EventQueue.getInstance().events.size();
					LogUtils.d(TAG, "videoTimestamp = " + videoTimestamp + ",audioTimestamp = " + audioTimestamp);
					// While both timestamps are under 220 every tick polls; a later gap above 250
					// with a nonzero audio timestamp takes the next branch, and anything else
					// polls every tick.
					if (videoTimestamp < 220 && audioTimestamp < 220) {
						videoFrameData = EventQueue.getInstance().pollEvent();
						if (videoFrameData != null) {
							LogUtils.e(TAG, "\u97f3\u89c6\u9891\u65f6\u95f4\u6233\u5c0f\u4e8e220 -- pullFrameData");
						}
					}
					// 音视频时间戳相差超过250时调整视频帧的下发速度
					else if ((Math.abs(videoTimestamp - audioTimestamp) > 250) && 0 != audioTimestamp) {
						// Video ahead: with 30 or more frames queued every tick polls; with fewer,
						// polls are spaced at least 116 ms apart. E.g. video 1500 and audio 1200
						// with 12 queued allows about 8 frames per second instead of up to 100.
						if (videoTimestamp - audioTimestamp > 250) {
							if (size >= 30) {
								videoFrameData = EventQueue.getInstance().pollEvent();
								if (videoFrameData != null) {
									LogUtils.e(TAG, "\u7f13\u5b58\u5927\u4e8e30\u4e2a\uff0c\u6b63\u5e38\u64ad\u653e -- pullFrameData");
								}
							} else {
								long currentTime = SystemClock.elapsedRealtime();
								if (currentTime - lastPullTime < 116L) {
									// Returns from this tick without polling; the next tick checks
									// again.
									return;
								}
								lastPullTime = currentTime;
								videoFrameData = EventQueue.getInstance().pollEvent();
								if (videoFrameData != null) {
									LogUtils.e(TAG, "\u6682\u7f13\u64ad\u653e -- pullFrameData");
								}
							}
						} else if (audioTimestamp - videoTimestamp > 250) {
							videoFrameData = EventQueue.getInstance().pollEvent();
							if (videoFrameData != null) {
								LogUtils.e(TAG, "\u52a0\u5feb\u64ad\u653e -- pullFrameData");
							}
						}
					} else {
						videoFrameData = EventQueue.getInstance().pollEvent();
						if (videoFrameData != null) {
							LogUtils.e(TAG, "\u6b63\u5e38\u64ad\u653e -- pullFrameData");
						}
					}
					// Frames polled while videoRunning is false are discarded without decoding.
					if (videoFrameData != null && videoFrameData.payload != null && videoFrameData.payload.length > 0) {
						videoDataBuf = videoFrameData.payload;
						LogUtils.i(TAG, "VideoFrameData: " + videoDataBuf.length + ",size=" + size + ",outFrame="
								+ videoFrameData.packetType + ",timestamp=" + videoFrameData.packetLength);
						if (videoRunning) {
							org.linphone.IntercomMedia.getInstance().intercomVideoDecode(videoDataBuf);
							// packetLength carries the frame timestamp set by VideoReceiver, not a
							// length.
							videoTimestamp = videoFrameData.packetLength;
							// 等待收到关键帧后通知开始播放
							if (!keyFrameReceived) {
								// Only checked until the first IDR frame arrives.
								keyFrameReceived = ByteUtils.isIdrFrame(videoDataBuf);
								if (keyFrameReceived) {
									CallManager.getInstance().notifyPlayFirstVideo();
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, videoDelayMillis, 10, TimeUnit.MILLISECONDS);
	}

	/**
	 * 视频接收是否正常
	 *
	 * @return 视频播放是否正常
	 */
	public final boolean isVideoOK() {

		// True once a pass gets past the error checks, and cleared every 500 receive passes, so it
		// reflects recent frame activity.
		LogUtils.i(TAG, "isVideoOK " + videoOk);
		return videoOk;
	}

	/**
	 * 视频接收线程
	 */
	final class VideoReceiver implements Runnable {

		/**
		 * A copy of the client channel index taken when the thread was created.
		 */
		private int avIndex;
		/**
		 * Counts receive passes, for the every-10th error log and the 500-pass videoOk reset.
		 */
		private int counter;

		protected VideoReceiver(int index) {
			avIndex = index;
		}

		@Override
		public final void run() {
			// Filled by each receive with a 16-byte frame header parsed below.
			byte[] frameInfo = new byte[16];
			// One 100 KiB buffer reused for every frame; frames are copied out before queuing.
			byte[] videoBuffer = new byte[102400];
			int outBufSize[] = new int[1];
			int outFrameSize[] = new int[1];
			int outFrmInfoBufSize[] = new int[1];
			videoStarted = false;
			videoRunning = true;
			while (videoRunning) {
				int baVideoData[] = new int[1];

				// 接收视频数据
				int ret = AVAPIs.avRecvFrameData2(avIndex, videoBuffer, videoBuffer.length, outBufSize, outFrameSize,
						frameInfo, frameInfo.length, outFrmInfoBufSize, baVideoData);

				// 接收数据错误处理
				if (ret < 0) {
					// Error results are logged only on every 10th pass.
					if (counter % 10 == 0) {
						LogUtils.i("VideoThread", "ret=" + ret);
					}
				} else {
					LogUtils.i("VideoThread", "ret=" + ret + ",outBufSize=" + outBufSize[0] + ",outFrmInfoBufSize="
							+ outFrmInfoBufSize[0] + ",frameNumber=" + baVideoData[0]);
				}

				// 首包等待计数重置
				if (++counter % 500 == 0) {
					counter = 0;
					videoOk = false;
				}

				// No data yet: sleep 10 ms and retry; an interrupt from closeVideo during the
				// sleep ends the thread.
				if (ret == AVAPIs.AV_ER_DATA_NOREADY) {

					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						LogUtils.i("VideoThread",
								(e.getMessage() != null) ? e.getMessage() : "no detail exception message");
						break;
					}

					continue;
				} else if (ret == AVAPIs.AV_ER_LOSED_THIS_FRAME) {
					LogUtils.i("VideoThread", Thread.currentThread().getName() + " Lost video frame number "
							+ baVideoData[0]);
					continue;
				} else if (ret == AVAPIs.AV_ER_INCOMPLETE_FRAME) {
					LogUtils.i("VideoThread", Thread.currentThread().getName() + "Incomplete video frame number "
							+ baVideoData[0]);
					continue;
				} else if (ret == AVAPIs.AV_ER_SESSION_CLOSE_BY_REMOTE) {
					LogUtils.i("VideoThread", Thread.currentThread().getName() + " AV_ER_SESSION_CLOSE_BY_REMOTE");
					break;
				} else if (ret == AVAPIs.AV_ER_REMOTE_TIMEOUT_DISCONNECT) {
					LogUtils.i("VideoThread", Thread.currentThread().getName() + " AV_ER_REMOTE_TIMEOUT_DISCONNECT");
					break;
				} else if (ret == AVAPIs.AV_ER_INVALID_SID) {
					LogUtils.i("VideoThread", Thread.currentThread().getName() + " Session cant be used anymore");
					break;
				}

				// The first pass past the error checks notifies CallManager once per thread.
				if (!videoStarted) {
					videoStarted = true;
					CallManager.getInstance().notifyRcvFirstVideo();
				}

				videoOk = true;

				// 视频帧计数
				CallManager.getInstance().videoFrameCount++;

				LogUtils.i("VideoThread", "VideoFrameData: " + ret + "  inframe:" + baVideoData[0]);

				// 取出视频帧
				if (ret > 0) {
					// Copies only outFrameSize bytes, the size reported for this frame, out of the
					// shared buffer.
					DataPacket videoFrameData = new DataPacket();
					videoFrameData.payload = Arrays.copyOfRange(videoBuffer, 0, outFrameSize[0]);
					videoFrameData.packetType = baVideoData[0];

					byte tmp[] = new byte[2];
					System.arraycopy(frameInfo, 0, tmp, 0, 2);
					// Bytes 0 and 1 form codecId low byte first; masking tmp[0] stops sign
					// extension, and the short cast drops the extra bits of tmp[1]. E.g. 0x34,
					// 0x12 gives 0x1234.
					short codecId = (short) ((tmp[1] << 8) | (tmp[0] & 0x000000FF));
					tmp = new byte[1];
					System.arraycopy(frameInfo, 2, tmp, 0, 1);
					String cameraFlags = new String(tmp);
					System.arraycopy(frameInfo, 3, tmp, 0, 1);
					String camIndex = new String(tmp);
					System.arraycopy(frameInfo, 4, tmp, 0, 1);
					String onlineNum = new String(tmp);
					tmp = new byte[3];
					System.arraycopy(frameInfo, 5, tmp, 0, 3);
					String reserve1 = new String(tmp);
					tmp = new byte[4];
					System.arraycopy(frameInfo, 8, tmp, 0, 4);
					// Bytes 8 to 11 and 12 to 15 are read as little-endian ints by bytesToInt.
					int reserve2 = bytesToInt(tmp);
					System.arraycopy(frameInfo, 12, tmp, 0, 4);
					int timestamp = bytesToInt(tmp);
					// codecId 本次建立通道接收帧编码图像格式，音频编码及扩展信息
					String type = "video";
					LogUtils.e(TAG,
							type + " -- frameInfo = " + ByteUtils.bytesToHexString(frameInfo));
					LogUtils.e(
							TAG,
							type + " -- codecId = " + codecId + ",flags = " + cameraFlags + ",camIndex = " + camIndex
									+ ",onlineNum = " + onlineNum + ",reserve1 = " + reserve1 + ",reserve2 = "
									+ reserve2 + ",timestamp = " + timestamp);
					// The drain task compares this timestamp with the audio one to pace video.
					videoFrameData.packetLength = timestamp;
					// 视频帧入队
					EventQueue eventQueue = EventQueue.getInstance();
					// Empty frames are not queued.
					if (videoFrameData.payload != null && videoFrameData.payload.length != 0) {
						eventQueue.events.offer(videoFrameData);
					}

				}

			}
		}

	}

	/**
	 * 将4byte的数组转成一个整数
	 * 
	 * @param b
	 * @return
	 */
	private static int bytesToInt(byte[] b) {

		// Little-endian: b[0] is the lowest byte. E.g. {0x10, 0x27, 0x00, 0x00} gives 0x2710 =
		// 10000; masking turns 0xFF into 255 instead of -1. Needs at least 4 bytes.
		int mask = 0xff;

		int temp[] = new int[4];

		for (int n = 0; n < 4; n++) {

			temp[n] = b[n] & mask;
		}

		return (temp[3] << 24) | (temp[2] << 16) | (temp[1] << 8) | (temp[0] << 0);
	}

	/**
	 * 打开音频接收
	 */
	public final synchronized void openAudio() {

		// Restarts the AV server on the session and channel, then the audio thread and its drain
		// task; AudioReceiver sends captured audio on the resulting serverIndex.
		LogUtils.i(TAG, "openAudioLabialSound()");

		// 启动AV服务，等待远程客户端连接
		int[] outResend = new int[1];
		// Stops a previous server first so its index is not left running when replaced.
		if (serverIndex >= 0) {
			AVAPIs.avServStop(serverIndex);
		}
		serverIndex = AVAPIs.avServStart3(sessionId, "admin", "DEVICE_PASSWORD", 10, 0, channel, outResend);
		LogUtils.i(TAG, "startServer() mServerIndex : " + serverIndex + ",Channel=" + channel);

		// When openVideo has not created a thread, the video start call is made here instead.
		if (videoThread == null) {
			org.linphone.IntercomMedia.getInstance().intercomVideoStart("8888-8888", "8888-8888");
		}

		// 音频接收线程仍在运行时先关闭
		if ((audioThread != null) && (!audioThread.isInterrupted())) {
			closeAudio();
			LogUtils.e(TAG, "AUDIO_ABNORMAL");
		}
		// 音频播放定时器的启动延迟，局域网下较短
		int audioDelayMillis = TextUtils.equals(getConnectMode(), "LAN") ? 1000 : 2000;
		// 打开音频播放
		org.linphone.IntercomMedia.getInstance().intercomAudioStart1("AMR", IntercomConfig.SingletonHolder.getInstance().audioRate,
                IntercomConfig.SingletonHolder.getInstance().audioChannel);

		// 创建音频接收线程
		audioThread = new Thread(new AudioReceiver(avIndex), "AudioRcv Thread");
		// 设置线程优先级
		audioThread.setPriority(9);
		// 启动线程
		audioThread.start();
		// Replacing the old executor keeps only one task draining PacketQueue.
		if (audioExecutor != null && !audioExecutor.isShutdown()) {
			audioExecutor.shutdownNow();
			audioExecutor = null;
		}
		audioExecutor = new ScheduledThreadPoolExecutor(1);
		// Plays at most one packet every 20 ms with no pacing, and records its timestamp for the
		// video drain task.
		audioExecutor.scheduleAtFixedRate(new Runnable() {

			@Override
			public void run() {
				try {
					byte[] outData;
					DataPacket audioFrameData = PacketQueue.getInstance().packetQueue.poll();
					LogUtils.d(TAG, audioFrameData == null ? "scheduleAtFixedRate audio null"
							: "scheduleAtFixedRate audio no null");
					if (audioFrameData != null && audioFrameData.payload != null && audioFrameData.payload.length > 0) {
						outData = audioFrameData.payload;
						int remainSize = PacketQueue.getInstance().packetQueue.size();
						LogUtils.e(TAG, "AudioFrameData: " + outData.length + " size=" + remainSize + " outAudio="
								+ audioFrameData.packetType + ",timestamp=" + audioFrameData.packetLength);
						org.linphone.IntercomMedia.getInstance().intercomSetAudioData(outData);
						audioTimestamp = audioFrameData.packetLength;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, audioDelayMillis, 20, TimeUnit.MILLISECONDS);
	}

	/**
	 * 音频播放线程
	 */
	final class AudioReceiver implements Runnable {

		private int avIndex;
		private int counter;

		protected AudioReceiver(int index) {
			avIndex = index;
		}

		@Override
		public final void run() {
			// audioBuf receives captured audio to send, pcmBuf receives incoming frames; frameInfo
			// holds the incoming frame header.
			byte[] audioBuf = new byte[32];
			byte[] frameInfo = new byte[16];
			byte[] pcmBuf = new byte[1024];

			// On the first pass counter is 0, so nothing is read; the check further down then sets
			// it to 5, so every later pass reads captured audio.
			counter = 0;
			audioRunning = true;
			while (audioRunning) {
				int ret;
				if (counter < 5) {
					ret = 0;
				} else {
					ret = org.linphone.IntercomMedia.getInstance().intercomGetAudioData(audioBuf);
				}
				LogUtils.e("AudioThread", "GetAudioData:" + ret);
				if (ret != 0) {
					// Builds the 16-byte send header: sequence 144 stored low byte first (0x90,
					// 0x00) in bytes 0 and 1, kind 0x02 in byte 2, the rest zero.
					PacketHeader headerModel = new PacketHeader();
					headerModel.sequence = 144;
					byte[] bRet = new byte[1];
					bRet[0] = 0x02;
					headerModel.kind = bRet[0];
					short sequence = headerModel.sequence;
					byte kind = headerModel.kind;
					byte b[] = new byte[16];
					byte bSequence[] = new byte[2];
					bSequence[0] = (byte) sequence;
					bSequence[1] = (byte) (sequence >>> 8);
					byte bkind[] = new byte[1];
					bkind[0] = kind;
					System.arraycopy(bSequence, 0, b, 0, 2);
					System.arraycopy(bkind, 0, b, 2, 1);
					// 发送音频数据
					ret = AVAPIs.avSendAudioData(serverIndex, audioBuf, ret, b, b.length);
					LogUtils.i(TAG, "avSendAudioData: " + ret);
				}
				// The 10 ms sleep on each pass is where an interrupt from closeAudio normally ends
				// the thread.
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					LogUtils.i("AudioThread", (e.getMessage() != null) ? e.getMessage() : "no detail exception message");
					break;
				}
				// After the reset the counter runs from 5 up to 300 before resetting again, so
				// audioOk is cleared every 296 passes.
				if (counter++ % (50 * 6) == 0) {
					counter = 5;
					audioOk = false;
				}

				// 检查缓冲区中音频数据帧的数目
				ret = AVAPIs.avCheckAudioBuf(avIndex);
				// A negative buffer check ends the thread; fewer than 3 frames waits 10 ms and
				// restarts the pass, so capture and sending continue while incoming frames
				// accumulate.
				if (ret < 0) {
					// 检查失败，退出接收
					LogUtils.i("AudioThread", "avCheckAudioBuf 0: " + ret);
					break;
				} else if (ret < 3) {
					try {
						LogUtils.i("AudioThread", "avCheckAudioBuf 1: " + ret);
						// 缓冲区不足3帧时等待10毫秒再检查
						Thread.sleep(10);
						continue;
					} catch (InterruptedException e) {
						LogUtils.i(
								"AudioThread",
								(e.getMessage() != null) ? e.getMessage() : "no detail exception message");
						break;
					}
				}

				int frmNo[] = new int[1];
				// Receives one incoming frame into pcmBuf; frmNo gets its frame number.
				ret = AVAPIs.avRecvAudioData(avIndex, pcmBuf, pcmBuf.length, frameInfo, frameInfo.length, frmNo);
				LogUtils.i("AudioThread", "AudioFrameData ret=" + ret + " frameNumber=" + frmNo[0]);

				// 接收数据错误处理
				if (ret == AVAPIs.AV_ER_SESSION_CLOSE_BY_REMOTE) {
					LogUtils.i("AudioThread", Thread.currentThread().getName() + " AV_ER_SESSION_CLOSE_BY_REMOTE");
					break;
				} else if (ret == AVAPIs.AV_ER_REMOTE_TIMEOUT_DISCONNECT) {
					LogUtils.i("AudioThread", Thread.currentThread().getName() + " AV_ER_REMOTE_TIMEOUT_DISCONNECT");
					break;
				} else if (ret == AVAPIs.AV_ER_INVALID_SID) {
					LogUtils.i("AudioThread", Thread.currentThread().getName() + " Session cant be used anymore");
					break;
				} else if (ret == AVAPIs.AV_ER_LOSED_THIS_FRAME) {
					LogUtils.i("AudioThread", Thread.currentThread().getName() + " Audio frame losed");
					continue;
				}

				// 音频帧计数
				CallManager.getInstance().audioFrameCount++;
				audioOk = true;

				// 初始化数据帧数组
				if (ret > 0) {
					// Copies exactly ret bytes; the header is parsed the same way as for video.
					DataPacket audioFrameData = new DataPacket();
					audioFrameData.payload = Arrays.copyOfRange(pcmBuf, 0, ret);
					audioFrameData.packetType = frmNo[0];

					byte tmp[] = new byte[2];
					System.arraycopy(frameInfo, 0, tmp, 0, 2);
					short codecId = (short) ((tmp[1] << 8) | (tmp[0] & 0x000000FF));
					tmp = new byte[1];
					System.arraycopy(frameInfo, 2, tmp, 0, 1);
					String cameraFlags = new String(tmp);
					System.arraycopy(frameInfo, 3, tmp, 0, 1);
					String camIndex = new String(tmp);
					System.arraycopy(frameInfo, 4, tmp, 0, 1);
					String onlineNum = new String(tmp);
					tmp = new byte[3];
					System.arraycopy(frameInfo, 5, tmp, 0, 3);
					String reserve1 = new String(tmp);
					tmp = new byte[4];
					System.arraycopy(frameInfo, 8, tmp, 0, 4);
					int reserve2 = bytesToInt(tmp);
					System.arraycopy(frameInfo, 12, tmp, 0, 4);
					int timestamp = bytesToInt(tmp);
					// codecId 本次建立通道接收帧编码图像格式，音频编码及扩展信息
					String type = "audio";
					LogUtils.e(TAG,
							type + " -- frameInfo = " + ByteUtils.bytesToHexString(frameInfo));
					LogUtils.e(
							TAG,
							type + " -- codecId = " + codecId + ",flags = " + cameraFlags + ",camIndex = " + camIndex
									+ ",onlineNum = " + onlineNum + ",reserve1 = " + reserve1 + ",reserve2 = "
									+ reserve2 + ",timestamp = " + timestamp);
					// The audio drain task reads this as the packet timestamp and stores it in
					// audioTimestamp.
					audioFrameData.packetLength = timestamp;
					// 音频帧入队
					PacketQueue packetQueue = PacketQueue.getInstance();
					if (audioFrameData.payload != null && audioFrameData.payload.length != 0) {
						packetQueue.packetQueue.offer(audioFrameData);
					}

				}
			}
		}

	}

	/**
	 * 关闭视频接收
	 */
	private synchronized void closeVideo() {

		// Besides video, this stops CallManager's heartbeat and rate timers, even if audio stays
		// open.
		LogUtils.i(TAG, "closeVideo()");
		// 停止心跳定时器
		CallManager.getInstance().stopHeartBeatTimer();
		// 停止速率定时器
		CallManager.getInstance().stopRateTimer();
		// 视频接收线程运行标志
		videoRunning = false;

		// The interrupt wakes the receiver from its sleep; the cleared flag ends the loop
		// otherwise. The thread is not joined.
		if (videoThread != null) {
			videoThread.interrupt();
			videoThread = null;
		}

		if (videoExecutor != null && !videoExecutor.isShutdown()) {
			videoExecutor.shutdownNow();
			videoExecutor = null;
		}
		// 关闭视频面板
		if (org.linphone.IntercomMedia.getInstance() != null) {
			org.linphone.IntercomMedia.getInstance().intercomVideoStop();
		}
		// Resetting these makes the next openVideo start in the startup pacing branch and wait for
		// a new IDR frame.
		videoTimestamp = 0;
		EventQueue.getInstance().events.clear();
		keyFrameReceived = false;
	}

	/**
	 * 关闭音频接收
	 */
	private synchronized void closeAudio() {
		// Mirrors closeVideo for audio; the cleared flag and the interrupt end the receiver loop.
		LogUtils.i(TAG, "closeAudio()");
		// 音频接收线程运行标志
		audioRunning = false;
		
		if (audioThread != null) {
			audioThread.interrupt();
			audioThread = null;
		}

		if (audioExecutor != null && !audioExecutor.isShutdown()) {
			audioExecutor.shutdownNow();
			audioExecutor = null;
		}
		// 清空音频缓冲队列
		PacketQueue.getInstance().packetQueue.clear();
		// With audioTimestamp at 0 the video drain task no longer takes its pacing branch, so a
		// running video task polls every tick.
		audioTimestamp = 0;
	}

	/**
	 * 关闭音视频接收
	 */
	protected final void closeMedia() {

		// Video is closed before audio; both calls are synchronized on this instance.
		LogUtils.i(TAG, "closeMedia()");

		// 关闭视频并清空视频缓冲区
		closeVideo();

		// 关闭音频并清空音频缓冲区
		closeAudio();
	}

	/**
	 * 队列接口
	 * 
	 * @param cmdInt
	 * @param cmdName
	 * @return
	 */
	public static int queueIoCtrl(short cmdInt, String cmdName) {

		// Commands are only queued here and sent later by the signalling loop; empty names are
		// dropped, the return value is always 0, and stopIoCtrl discards anything still queued.
		DeviceCode deviceCode = new DeviceCode();
		deviceCode.code = cmdInt;
		deviceCode.name = cmdName;

		SendQueue sendQueue = SendQueue.getInstance();

		if (!TextUtils.isEmpty(deviceCode.name)) {
			sendQueue.queue.offer(deviceCode);
		}
		return 0;
	}

	public final void closeAll() {
		// Signalling is stopped first so its loop stops using avIndex before disconnectIOTCAV
		// tears the channels down.
		LogUtils.i(TAG, "closeAll()");
		stopIoCtrl();// 关闭会话
		disconnectIOTCAV();// 断开连接
		closeMedia();
	}

	/**
	 * 信令传输通道停止
	 */
	private synchronized void stopIoCtrl() {

		// Clearing the flag and nulling the thread makes the signalling loop exit at its next
		// check; the thread is not joined and pending commands are discarded.
		LogUtils.i(TAG, "stopIoCtrl()");

		// 禁用信令传输通道运行标志
		ioCtrlRunning = false;

		// 信令传输接口停止
		if (ioCtrlThread != null) {
			ioCtrlThread.interrupt();
			ioCtrlThread = null;
		}
		// 清空待发送指令缓冲区
		SendQueue.getInstance().queue.clear();

	}
}
