/*
 * Runs a Bluetooth door-unlock request for an Activity. It parses a JSON key into an UnlockInfo
 * and searches for an allowed device by name, using an LE scan plus classic discovery, then
 * connects through a bound BtSmartService and exchanges framed packets over one GATT
 * characteristic. Control runs from openDoor through parseBleCode and scanLeDevice to the LE
 * callback or doAfterSearch/handlerSearch, then requestUnlock; DeviceHandler2 and BleLinkHandler2
 * drive the handshake, transmitBlePacket sends the request and onStatusPacketReceived reassembles
 * the reply. One shared instance holds the listener, the mIsRequest guard and the receive
 * counters. UnlockEventHandler and the timeout watchdog end a request and clear mIsRequest.
 */
package com.telvozo.access.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.telvozo.access.btsmart.BtSmartService;
import com.telvozo.access.entity.BleScanInfo;
import com.telvozo.access.entity.DeviceInfo;
import com.telvozo.access.entity.TelvozoGateInfo;
import com.telvozo.access.entity.UnlockInfo;
import com.telvozo.access.interfaces.TelvozoBluetoothOperationListener;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/****
 * 功能描述：手机端蓝牙开门处理类
 * 详细描述：该类对蓝牙扫描和开门做进行了封装，用户只需关
 *         注返回的结果即可，内部会将所有逻辑处理完毕而不需要用户处理
 *
 */
public class TelvozoBluetoothOperation {
    /**
     * Service and characteristic UUIDs passed to every writeCharacteristic and indication call;
     * the STR_ copies below are used to compare against the UUID strings carried in service
     * messages.
     */
    protected static final UUID UUID_GOOWI_BLELINK_SERVICE =
            UUID.fromString("039FA342-34C1-11E4-99E2-7845C4A6DF7D");
    protected static final UUID UUID_GOOWI_BLELINK_COMMAND =
            UUID.fromString("039FA343-34C1-11E4-99E3-7845C4A6DF7D");

    /**
     * Sequence byte put in the first outgoing frame; transmitBlePacket advances it after each
     * message, and an ACK write echo advances it when the echoed sequence matches.
     */
    private int mPacketSequence = 1;

    /**
     * Receive state for one incoming message: the expected sequence and total length come from the
     * first frame's header, and mRecvLen counts the raw payload bytes received so far.
     */
    private int mExpectSeq = 0;
    private int mExpectLen = 0;
    private int mRecvLen = 0;
    /**
     * Once set, the rest of the message is appended as hex digits; it is reset only by a new first
     * frame.
     */
    private boolean mRecvHex = false;
    /**
     * Text of the message being received, either printable characters or hex digits; it is cleared
     * after the last frame and on a clean disconnect.
     */
    StringBuilder mRecvBuf = new StringBuilder();

    /**
     * First byte of a write echo: ACK advances the sequence, NAK is only logged; NAK is also the
     * flag reportPacketStatus sends back.
     */
    protected static final byte PACKET_STATUS_ACK = 0x55;
    protected static final byte PACKET_STATUS_NAK = (byte)0x44;

    /**
     * Frame geometry: a frame is 20 bytes; the first frame has a 4-byte header and 16 data bytes;
     * continuation frames have a 2-byte header and 18 data bytes. For example, a 40-byte message
     * goes out as 16 + 18 + a last frame of 6.
     */
    private static final int MAX_BLE_UART_PACKET_SIZE = 20;
    private static final int MAX_BLE_UART_DATA_SIZE = 18;
    private static final int FIRST_BLE_UART_DATA_SIZE = 16;

    /**
     * Static and replaced on every getInstance call, so only the listener from the latest call
     * receives results.
     */
    static TelvozoBluetoothOperationListener mListener;

    Activity mContext;
    final String TAG = TelvozoBluetoothOperation.class.getSimpleName();

    private static final String STR_GOOWI_BLELINK_SERVICE = "039FA342-34C1-11E4-99E2-7845C4A6DF7D";
    private static final String STR_GOOWI_BLELINK_COMMAND = "039FA343-34C1-11E4-99E3-7845C4A6DF7D";

    BtSmartService mService = null;
    boolean mIsRequest = false; //是否请求开门
    /**
     * Created when the class loads, so it is bound to the Looper of that thread; it times the scan
     * rounds and the retry runnable.
     */
    static Handler mHandler = new Handler();
    /**
     * Message codes for mBleLinkHandler, also passed to writeCharacteristic as the request id.
     */
    private static final int REQUEST_DATA_FROM_SERVER = 4;
    private static final int REQUEST_DATA_TO_SERVER = 5;
    private static final int REQUEST_DATA_FROM_SERVER_IND = 6;
    private static final int REQUEST_DATA_TO_SERVER_WRITE = 7;

    HashSet<String> mScanAddreses = new HashSet<String>();//搜索出来的设备
    BluetoothAdapter mBluetoothAdapter = null;//蓝牙适配器
    /**
     * Length of one LE scan round; when it ends, scanTimeout stops the scan and runs
     * doAfterSearch.
     */
    private long mScanPeriodMillis = 500; //搜索设备的时间      

    UnlockInfo mUnlockInfo;
    /**
     * Only readings strictly above -90 dBm count; both the classic receiver and the LE callback
     * drop -90 and below.
     */
    private final int MIN_UNLOCK_DB = -90; //当前开门的蓝牙信号强度要求
    /**
     * Copy-on-write because the broadcast receiver adds to it while handler code iterates it;
     * entries are kept unique by address, ignoring case.
     */
    CopyOnWriteArrayList<BleScanInfo> mScanResults = new CopyOnWriteArrayList<BleScanInfo>();
    private BluetoothManager mBluetoothManager = null; //蓝牙管理器
    /**
     * Shared instance created by getInstance and cleared by destroy; the LE callback requests an
     * unlock only while it is set.
     */
    private static TelvozoBluetoothOperation mBluetoothOperation; //蓝牙操作的实例
    
    /**
     * True once a target gate is chosen. It lets onServiceConnected resume a connect that arrived
     * before binding, and it lets the LE callback accept a device by the chosen gate id.
     */
    boolean mIsReConnect = false; //是否重连


    /**
     * 方法说明：实例化对象
     * mContext 当前Activity的上下文对象
     */
    private TelvozoBluetoothOperation(Activity mContext) {
    	 // Binding completes asynchronously, so mService stays null until onServiceConnected. The
    	 // receiver and binding made here stay active until destroy is called.
    	 this.mContext = mContext;
    	 Intent intent = new Intent(this.mContext, BtSmartService.class);
        this.mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    	 mBluetoothManager = (BluetoothManager) this.mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        
        //注册广播接收者
        IntentFilter discoveryFilter = new IntentFilter();
    	// Classic discovery events feed the same match list as the LE scan; see mReceiver.
    	discoveryFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        discoveryFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        discoveryFilter.addAction(BluetoothDevice.ACTION_FOUND);
        this.mContext.registerReceiver(mReceiver, discoveryFilter);
    }

    /**
     * 方法说明：开门执行的方法
     * 使用该方法进行开门的处理，将开门的信息、超时时间传入，并注册监听该类
     * 将蓝牙开门的结果进行回调，成功或者失败
     * 参数说明：bleCode 开门需要的密钥信息
     *          timeOut  请求开门的超时时间
     */
    public void openDoor(String bleCode, int timeOut) {
        // A second call while a request is running is ignored and gets no callback.
        if (mIsRequest) { //防重机制
            Log.i(TAG, "try to open now!");
        	return;
        }
        
        mIsRequest = true;
        // Clears the gate choice of an earlier request, so this call must find its device by
        // scanning.
        mIsReConnect = false;
        // LE scanning needs API 18; older versions fail at once with code 10007.
        if (Build.VERSION.SDK_INT < 18) { //当前手机不支持蓝牙
            Log.w(TAG, "build version = " + android.os.Build.VERSION.SDK_INT + " ,ble no support!");
            mListener.onFailure(null, "10007");
            mIsRequest = false;
            return;
        }

        final BluetoothAdapter BTAdapter = BluetoothAdapter.getDefaultAdapter();
        if (BTAdapter == null || !BTAdapter.isEnabled()) { //蓝牙不是打开的
            Log.i(TAG, "bluetooth disable");
            mListener.onFailure(null, "10001");
            mIsRequest = false;
            return;
        }

        // Rebinds if the service was lost. A match found before binding completes is dropped by
        // requestUnlock, because mService is still null.
        if (mService == null) { //绑定开门的蓝牙service
			Intent intent = new Intent(mContext, BtSmartService.class);
	        mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (mBluetoothAdapter == null) { //蓝牙适配器为空的处理
        	mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
			mBluetoothAdapter = mBluetoothManager.getAdapter();
        }
        
        try {
			if (!parseBleCode(bleCode)) { //将开门信息解析，并过滤出匹配的内容
				Log.i(TAG, "ble code err!");
				mListener.onFailure(null, "10005");
				mIsRequest = false;
			} else { //开门请求成功
				// Arms the overall watchdog in seconds, so timeOut 10 fires the timeout after
				// 10000 ms; removing it first keeps only one pending.
				mBleEventHander.removeCallbacks(timeout);
				mBleEventHander.postDelayed(timeout, timeOut * 1000);
				 //开始扫描周围设备
				scanLeDevice(true);
			}
		}
        catch (JSONException e) { //解析出现问题的时候回调信息
			e.printStackTrace();
			Log.e(TAG, "JSONException ble code err!");
			mListener.onFailure(null, "10005");
			mIsRequest = false;
		}
    }
    
    
    /**
     * 方法说明：开门
     * 使用该方法进行开门的处理，将必要的开门数据和超时时间进行传入
     * 参数说明：bleCode  开门的密钥信息
     *         timeOut   开门的超时时间
     */
    public void openDoor(String bleCode, int timeOut, TelvozoGateInfo gateInfo) {
		// Variant that skips scanning and connects straight to a gate the caller already chose,
		// such as one returned through onSelect.
		if (mIsRequest) { //防重机制
	         Log.i(TAG, "try to open now!");
	         return;
		}
		mIsRequest = true;
		if (Build.VERSION.SDK_INT < 18) { //手机不支持蓝牙
			Log.w(TAG, "build version = " + android.os.Build.VERSION.SDK_INT + " ,ble no support!");
			mListener.onFailure(null, "10007");
			mIsRequest = false;
			return;
		}

		// The adapter is looked up again for each check, and a disabled adapter fails with code
		// 10001.
		if (BluetoothAdapter.getDefaultAdapter() == null
				|| !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			Log.i(TAG, "bluetooth disable");
			mListener.onFailure(null, "10001");
			mIsRequest = false;
			return;
		}

		if (mService == null) { //绑定蓝牙的service
			Intent intent = new Intent(mContext, BtSmartService.class);
			mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (mBluetoothAdapter == null) {
			mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
			mBluetoothAdapter = mBluetoothManager.getAdapter();
		}
		 try {
			if (!parseBleCode(bleCode)) { //解析开门的密钥，并将相关信息保存
				Log.i(TAG, "ble code err!");
				mListener.onFailure(null, "10005");
				mIsRequest = false;
			} else { //开门状态下重新请求蓝牙开门处理
				// Stores the gate so that the request JSON carries its id as gateDeviceId and
				// onSuccess reports that id.
				mUnlockInfo.setGateInfo(gateInfo);
				mIsReConnect = true;
				mBleEventHander.removeCallbacks(timeout);
				mBleEventHander.postDelayed(timeout, timeOut * 1000);
				// If the service is not bound yet this connect does nothing, and
				// onServiceConnected retries it because mIsRequest and mIsReConnect are both true.
				requestUnlock(gateInfo.getMacAddress());
			}
		 } catch (JSONException e) { //数据解析的异常
				e.printStackTrace();
				Log.e(TAG, "JSONException ble code err!");
				mListener.onFailure(null, "10005");
				mIsRequest = false;
		 }
    }
    
    /**
     * 方法说明：解析密钥方法
     * 使用该方法进行终端请求的密钥解析，返回开门需要的终端MAC地址
     * 参数说明：bleCode  开门的密钥信息
     */
    private boolean parseBleCode(String bleCode) throws JSONException {
        // A new UnlockInfo replaces the previous one on each call. Input shaped like
        // {"useType":1,"cardNo":123,"deviceList":[{"deviceName":"A","deviceNo":"7"}]} gives one
        // allowed device with name A and id 7 and returns true. Missing keys throw JSONException,
        // which both openDoor methods report as 10005.
        mUnlockInfo = new UnlockInfo();
        JSONObject jsonObject=new JSONObject(bleCode);  
        // useType is narrowed to a byte and cardNo read as a long.
        mUnlockInfo.setUseType((byte)jsonObject.getInt("useType"));  
        mUnlockInfo.setCardId(jsonObject.getLong("cardNo")); 
        JSONArray jsonArray = jsonObject.getJSONArray("deviceList");
        if (null != jsonArray && jsonArray.length() > 0) {
        	List<DeviceInfo> rightDevices = new ArrayList<DeviceInfo>();
            for (int i = 0; i < jsonArray.length(); i++) {
            	JSONObject itemObj = jsonArray.getJSONObject(i);
            	if (itemObj == null) {
            		return false;
            	}
            	String deviceName = itemObj.getString("deviceName");
            	if (deviceName == null) {
            		return false;
            	}
            	String deviceNo = itemObj.getString("deviceNo");
            	if (deviceNo == null) {
            		return false;
            	}
            	DeviceInfo deviceInfo = new DeviceInfo();
            	deviceInfo.setDeviceId(deviceNo);
            	deviceInfo.setDeviceName(deviceName);
            	rightDevices.add(deviceInfo);
            }
            mUnlockInfo.setRightDevices(rightDevices);
            return true;
        }
        // An empty deviceList counts as a bad key, so nothing can be matched.
        return false;
    }

    /**
     * 方法说明：停止开门
     * 当退出应用或者开门结束需要断开蓝牙的时候，调用终止开门的方法
     */
    public void close() {
    	// Stops the watchdog, the retry loop, the scan and discovery, but keeps the receiver
    	// registered and the service bound, so the same instance can open again.
    	mIsRequest = false;
    	mBleEventHander.removeCallbacks(timeout);
    	mHandler.removeCallbacks(handlerSearchRunnable);
    	scanLeDevice(false);
    	if (mBluetoothAdapter.isDiscovering()) {
    		mBluetoothAdapter.cancelDiscovery();
    	}
    	if (mService != null) {
    		mService.close();
    	}
    }
    /**
     * Handles classic discovery. Found devices are collected only while a request is active, and
     * the end of a discovery round runs the same post-search step as the LE timeout.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() { //广播接收器
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Log.d(TAG, "mReceiver.onReceive: " + action);
            if (BluetoothDevice.ACTION_FOUND.equals(action) && mIsRequest) {

                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // When the RSSI extra is absent, the default (short)0xFFFF is -1, which passes the
                // signal check.
                short bleStrength = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI , (short)0xFFFF);

                if (bleStrength <= MIN_UNLOCK_DB) { //蓝牙信号过弱
                	return;
                }

                List<DeviceInfo> rightDevices = mUnlockInfo.getRightDevcies();
                if (rightDevices == null) { //没有获取设备列表
                	return;
                }
                String deviceName = device.getName();
                if (deviceName == null) { //设备名称为空的
                	return;
                }
                boolean isRightDevice = false;
                
                // Names must match a deviceList entry exactly, including case.
                for (DeviceInfo d : rightDevices) { //匹配服务器返回的
                    if (d.getDeviceName().equals(deviceName)) {
                    	isRightDevice = true;
                        break;
                    }
                }
                
                if (!isRightDevice) {
                	 Log.i(TAG, "Bluetooth not found device: " + deviceName);
                	return;
                }

                BleScanInfo bleInfo = new BleScanInfo();
                bleInfo.device = device;
                bleInfo.name = device.getName();
                bleInfo.address = device.getAddress();
                bleInfo.setRssi(bleStrength);

                boolean exist = false;
                // The same device can be reported more than once in a round, so it is stored once,
                // keyed by address.
                for (BleScanInfo off : mScanResults) { //List去重操作
                	if (off.address.equalsIgnoreCase(bleInfo.address)) {
                		exist = true;
                		break;
                	}
                }

                if (!exist) {
                	mScanResults.add(bleInfo);
                }
                Log.d(TAG, "Bluetooth device match:" + device.getName() + " size: " + mScanResults.size());
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action) && mIsRequest) { //搜索结束
                // Makes sure the service is bound before doAfterSearch may call requestUnlock.
                if(mService == null){
					Intent i = new Intent(TelvozoBluetoothOperation.this.mContext, BtSmartService.class);
					TelvozoBluetoothOperation.this.mContext.bindService(i, mServiceConnection, Context.BIND_AUTO_CREATE);
		        }
                doAfterSearch();
            }
        }
    };

    /**
     * 方法说明：扫描到设备之后进行后续处理
     * 用于处理扫描到的设备，并进行设备匹配，如果匹配到需要的设备，则断开当前连接进行下一步开门
     * 如果没有则刷新当前list界面
     *
     */
    final void doAfterSearch() {
        // With no results, it restarts classic discovery and schedules another LE round one second
        // later; this loop runs until a device is found or the watchdog fires. With results, it
        // moves on to pick a gate.
        Log.i(TAG, "doAfterSearch bleScanInfo.size = " + mScanResults.size());
        if (mScanResults.size() <= 0) { //当前没有搜索到设备
        	// startDiscovery is always issued on the main thread; off it, the call is posted to
        	// the Activity's UI thread.
        	if(Looper.myLooper() == Looper.getMainLooper()) { //防止出现当前非主线程的处理
        		if(!mBluetoothAdapter.isDiscovering()) {
                    mBluetoothAdapter.startDiscovery();
                }
        	}else {
        		mContext.runOnUiThread(new StartDiscoveryTask());
        	}
        	mHandler.removeCallbacks(handlerSearchRunnable);
        	mHandler.postDelayed(handlerSearchRunnable, 1000);
        }
        else { //当前搜索到可用设备
        	handlerSearch();
        }
    }

    /**
     * Starts a fresh LE round, which also clears mScanResults before the next search.
     */
    private Runnable handlerSearchRunnable = //搜索runnable
            new Runnable() {
                public void run() {
                	scanLeDevice(true);
                }
            };

    /**
     * Cancels discovery, then pairs each scanned result with the first allowed device of the same
     * name. Exactly one pair connects at once. Otherwise message 3 ends the request and passes the
     * list to onSelect: for example, two doors found gives two entries, and no results gives null.
     */
    final void handlerSearch() {
    	if (Looper.myLooper() == Looper.getMainLooper()) { //当前在主线程进行搜索
            if (mBluetoothAdapter.isDiscovering()) {
                mBluetoothAdapter.cancelDiscovery();
            }
    	}else {
    		mContext.runOnUiThread(new  CancelDiscoveryTask());
    	}
    	List<DeviceInfo> devices = mUnlockInfo.getRightDevcies();
    	List<TelvozoGateInfo> gateList = new ArrayList<TelvozoGateInfo>();
    	for (BleScanInfo bleInfo : mScanResults) {
    		for (DeviceInfo d : devices) {
	            if (d.getDeviceName().equals(bleInfo.name)) {
	            	TelvozoGateInfo gateInfo = new TelvozoGateInfo();
	            	gateInfo.setId(d.getDeviceId());
	            	gateInfo.setName(d.getDeviceName());
	            	gateInfo.setMacAddress(bleInfo.address);
	            	gateList.add(gateInfo);
	                break;
	            }
    		}
        }
    	if (gateList.size() == 1) { //如果当前数据是单条
    		TelvozoGateInfo gateInfo = gateList.get(0);
    		mUnlockInfo.setGateInfo(gateInfo);
			mIsReConnect = true;
    		requestUnlock(gateInfo.getMacAddress());
    	}
    	else if (mBleEventHander != null) { //其他情况：多条搜索到，或者当前没有搜索到设备
    		Message notification = new Message();
        	notification.what = 3;
        	if (mScanResults.size() == 0) { //当前没有搜索到设备
        		gateList = null;
        	}
        	notification.obj = gateList;
        	mBleEventHander.sendMessage(notification);
    	}
    	else {
    		Log.w(TAG, "bleHandler is null");
    	}
    }
    
    /**
     * Posted to the UI thread when discovery must be cancelled from another thread.
     */
    private class CancelDiscoveryTask implements Runnable { //取消搜索
		@Override
		public void run() {
			if (mBluetoothAdapter.isDiscovering()) {
				mBluetoothAdapter.cancelDiscovery();
			}
		}
    }

    private class StartDiscoveryTask implements Runnable { //开始搜索
		@Override
		public void run() {
			if(!mBluetoothAdapter.isDiscovering()) {
				 mBluetoothAdapter.startDiscovery();
			}
		}
    }
    
    /**
     * LE scan start and stop are likewise posted to the UI thread when called from elsewhere.
     */
    private class StartLeScanTask implements Runnable { //开始扫描
		@Override
		public void run() {
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		}
    }

    private class StopLeScanTask implements Runnable { //停止扫描
		@Override
		public void run() {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
    }

    /**
     * 方法说明：开始或停止扫描周围的ble设备
     * 用于开始或者停止扫描周围的设备，在开始扫描时会启动超时机制，在超时后调用停止扫描
     * 参数说明：enable  true、false， true表示开始扫描，false停止扫描
     */
    final void scanLeDevice(final boolean enable) {
        // Starting a round clears the earlier results and arms scanTimeout for mScanPeriodMillis.
        // Stopping cancels that timer, so a stopped scan does not run doAfterSearch.
        if (mBluetoothAdapter != null) {
        	Log.v(TAG, "scanLeDevice " + enable);
    		if (enable) { //开始扫描
    			mScanAddreses.clear();
    			mScanResults.clear();
                mHandler.removeCallbacks(scanTimeout);
                mHandler.postDelayed(scanTimeout, mScanPeriodMillis);
                if(Looper.myLooper() == Looper.getMainLooper()) {
                	mBluetoothAdapter.startLeScan(mLeScanCallback);
                }else {
                	mContext.runOnUiThread(new StartLeScanTask());
                }
            }
            else { //停止扫描
                mHandler.removeCallbacks(scanTimeout);
                if(Looper.myLooper() == Looper.getMainLooper()) {
                	mBluetoothAdapter.stopLeScan(mLeScanCallback);
                }else {
                	mContext.runOnUiThread(new StopLeScanTask());
                }
            }
        }
        else {
        	// With no adapter, this call only fetches it again and does not scan.
        	mBluetoothAdapter = mBluetoothManager.getAdapter();
        }
    }

    private Runnable scanTimeout = new ScanTimeoutTask2(); //扫描
    /**
     * Ends one LE round: stops the scan, then decides between retrying and choosing a gate.
     */
    private class ScanTimeoutTask2 implements Runnable { //超时停止扫描
		@Override
		public void run() {
			scanLeDevice(false);
			doAfterSearch();
		}
    }
    
    /**
     * Receives LE advertisements for the whole life of the instance and turns the first suitable
     * match into a connect.
     */
    BluetoothAdapter.LeScanCallback mLeScanCallback = new LeScanCallbackImpl();
    
    private class LeScanCallbackImpl implements BluetoothAdapter.LeScanCallback { //接收扫描到的蓝牙设备
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord){
            StringBuilder s = new StringBuilder("Device found:");
            for (UUID u : parseUUIDs(scanRecord))
                s.append(u.toString()).append(" ");
            Log.v(TAG, s.toString());

            boolean has = false;
            // A name match records a new gate with the scanned device's address.
            List<DeviceInfo> rightDevices = mUnlockInfo.getRightDevcies();
            for (DeviceInfo d : rightDevices) { //当前设备就是搜索的对象，进行下一步连接处理
                if (d.getDeviceName().equals(device.getName())) {
                    has = true;
                    TelvozoGateInfo gateInfo = new TelvozoGateInfo();
                    gateInfo.setId(d.getDeviceId());
                    gateInfo.setName(d.getDeviceName());
                    gateInfo.setMacAddress(device.getAddress());
                    mUnlockInfo.setGateInfo(gateInfo);
                    break;
                }
                
                // In reconnect mode, reaching the allowed entry whose id equals the chosen gate's
                // id also accepts this device, without comparing its name. The gate info is read
                // only when mIsReConnect is true.
                if (mIsReConnect && d.getDeviceId().equals(mUnlockInfo.getGateInfo().getId())) { //每次重连时跟deviceId比较
                	has = true;
                	Log.i(TAG, "jdoe mReceiver.onReceive mIsReConnect");
                	break;
				}
            }

            if (device.getName() != null && has) { //进行下一步处理
                device.fetchUuidsWithSdp();
            	// A weak reading returns without stopping the scan, so a later, stronger
            	// advertisement from the same device can still succeed.
            	if (rssi <= MIN_UNLOCK_DB){
            		Log.v(TAG, "Device found but BLE Signal is too weak!");
            		return;
            	}
                // Stops the scan first, which also cancels scanTimeout, so doAfterSearch does not
                // run while connecting.
                scanLeDevice(false);
                if (mBluetoothOperation != null) {
                    mUnlockInfo.setMacAddress(device.getAddress());
                    requestUnlock(device.getAddress());
                }
            }
        }
    };

    /**
     * 方法说明：请求解锁，请求门的连接
     * 当开门信息齐全并且搜索到正确设备后，进行最后的开门请求
     * 参数说明：address 终端的MAC地址，通过该地址进行蓝牙连接
     */
    final void requestUnlock(String address) { //进行开门的请求命令
        // getRemoteDevice throws IllegalArgumentException for an address that is not a valid MAC.
        // Connection events are delivered to mDeviceHandler.
        final BluetoothDevice deviceToConnect = mBluetoothAdapter.getRemoteDevice(address);
        Log.i(TAG, "deviceToConnect!=null:" + (deviceToConnect != null));
        if (deviceToConnect != null && mService != null) {
        	mService.connect(deviceToConnect, mDeviceHandler);
        }
    }

    private ServiceConnection mServiceConnection = new BtSmartConnection();
    private class BtSmartConnection implements ServiceConnection { //蓝牙连接service管理
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // waiting is true only on the first binding after mService was null; a pending request
            // resumes only if a gate was already chosen.
            boolean waiting = mService == null;
            BtSmartService.LocalBinder binder = (BtSmartService.LocalBinder) iBinder;
            mService = binder.getService();
            if (waiting && mIsRequest && mIsReConnect) { //绑定前收到的开门请求
                requestUnlock(mUnlockInfo.getGateInfo().getMacAddress());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mService = null;
        }
    };

    public void destroy() { //结束
        // Both calls throw if already undone, and the empty catch absorbs that. Clearing the
        // shared instance makes the next getInstance build a new one and register again.
        try {
			mContext.unregisterReceiver(mReceiver);
			mContext.unbindService(mServiceConnection);
            mBluetoothOperation = null;

		} catch (Exception e) {
			
		}
    }

    /**
     * 方法说明：获取操作实例
     * 使用该方法返回蓝牙操作类的对象
     */
    public static TelvozoBluetoothOperation getInstance(Activity context, TelvozoBluetoothOperationListener listener) {
        // The listener is replaced on every call, but the Activity is used only when the instance
        // is first created; later calls get the instance tied to the first Activity.
        mListener = listener;
        if (mBluetoothOperation == null) {
        	mBluetoothOperation = new TelvozoBluetoothOperation(context);
        }
        return mBluetoothOperation;
    }

    /**
     * Watchdog run on mBleEventHander. It stops the retry loop and the scan, disconnects, reports
     * 10006 to the listener and to EntranceControlPlugin's listener when set, and frees the
     * instance for the next request.
     */
    Runnable timeout = new ScanTimeoutTask(); //超时处理
    private class ScanTimeoutTask implements Runnable { //超时
		@Override
		public void run() {
			Log.i(TAG, "No signal...");
			mHandler.removeCallbacks(handlerSearchRunnable);
			scanLeDevice(false);
			mService.disconnect();
			if (mListener != null) {
				mListener.onFailure(null, "10006");
			}
			if (EntranceControlPlugin.getmListener() != null) {
				EntranceControlPlugin.getmListener().onFailure(null, "10006");
			}
			mIsReConnect = false;
			mIsRequest = false;
		}
    }

    private void bleUartRxHandler(byte[] data) {
        Log.i(TAG, Arrays.toString(data));
        // The count uses raw bytes before conversion, so it can be compared with the byte length
        // in the first frame's header.
        mRecvLen += data.length;
        boolean is_print = false;
        String outStr = null;

        // Printable bytes are kept as text, e.g. {0x41,0x42} becomes "AB". Otherwise hex is used,
        // e.g. {0x01,(byte)0xff} becomes "01ff", and every later frame of the message is also hex.
        if (!mRecvHex && packetIsPrintable(data)) { //当前数据可以打印，转换成 utf-8中文读取
            try {
                outStr = new String(data, "UTF-8");
                is_print = true;
            } catch (UnsupportedEncodingException e) { }
        }

        if (!is_print) { //当前数据使用十六进制读取
            StringBuilder builder = new StringBuilder();

            for (Byte b : data) {
                builder.append(String.format("%02x", b));
            }
            outStr = builder.toString();
            mRecvHex = true;
        }

        mRecvBuf.append(outStr);
    }

    private final DeviceHandler2 mDeviceHandler = new DeviceHandler2();

    /**
     * Reacts to BtSmartService events for the connected gate and steps the handshake forward
     * through mBleLinkHandler.
     */
    private final class DeviceHandler2 extends Handler {//控制终端连接服务
        @Override
        public void handleMessage(Message msg) {
          	Bundle data = null;
          	Log.i(TAG, "jdoelog msg.what " + msg.what);
            switch (msg.what) {
                case BtSmartService.ACTION_BLE_SERVICES_DISCOVERED:
                    Log.i(TAG, "jdoelog mDeviceHandler discovered");
                    // API 19 and above enable indications first; older versions write a 33-byte
                    // zero block instead.
                    if(Build.VERSION.SDK_INT >= 19) { //开始执行  握手流程
                        mBleLinkHandler.sendEmptyMessage(REQUEST_DATA_FROM_SERVER_IND);
                    }
                    else {
                        mBleLinkHandler.sendEmptyMessage(REQUEST_DATA_FROM_SERVER);
                    }
                    break;

                case BtSmartService.ACTION_GATT_DISCONNECTED:
                    // Status 0 is a normal disconnect: it reports a short receipt to mHandler and
                    // clears the receive buffer. Any status except 0 and 8 rearms the watchdog for
                    // one second, so failure is reported quickly.
                    if (msg.arg1/*status*/ == 0) {
                        if(mRecvLen < mExpectLen) {
                            Message toast = new Message();
                        	toast.what = 4;
                        	toast.obj = "Recv len " + mRecvLen + " expect len " + mExpectLen;
                        	TelvozoBluetoothOperation.mHandler.sendMessage(toast);
                        }
                        mRecvBuf.delete(0, mRecvBuf.length());
                        mRecvLen = 0;
                    } else if (msg.arg1/*status*/ != 0x08/* 8 disconnected */) {
                        mBleEventHander.removeCallbacks(timeout);
                        if (mBleEventHander != null) { //有些错误回调超时机制不清楚
                        	mBleEventHander.postDelayed(timeout, 1 * 1000);
                        }
                    }
                    Log.i(TAG, "jdoelog ACTION_GATT_DISCONNECTED");
                    break;

                case BtSmartService.ACTION_GATT_CONNECTED:
                    Log.i(TAG, "jdoelog ACTION_GATT_CONNECTED");
                    // Once connected, the watchdog is rearmed to 5 seconds, replacing the caller's
                    // timeout for the rest of the exchange.
                    mBleEventHander.removeCallbacks(timeout);
                    mBleEventHander.postDelayed(timeout, 5 * 1000);
                	mService.discoverServices();
                    break;

                case BtSmartService.ACTION_DATA_READ:
                    data = msg.getData();
                    if (data != null) {
                    	final byte[] rx_data = data.getByteArray(BtSmartService.EXTRA_BLE_UUID_VALUE);
                    	// Both sides are constants equal to 6, so every read value is processed as
                    	// a status packet.
                    	if (REQUEST_DATA_FROM_SERVER_IND == 6) {
                    		Log.v(TAG, "[R]" + hexString(rx_data));
                            onStatusPacketReceived(rx_data);
                    	}
                        Log.i(TAG, "jdoelog ACTION_DATA_READ");
                    }
                    
                    break;

                case BtSmartService.ACTION_DATA_NOTIFY_IND:
                    data = msg.getData();
                    Log.i(TAG, "jdoelog ACTION_DATA_NOTIFY_IND");
                    if (data != null) {
                    	final byte[] rx_data = data.getByteArray(BtSmartService.EXTRA_BLE_UUID_VALUE);
                        Log.v(TAG, "[I]" + hexString(rx_data));
                        onStatusPacketReceived(rx_data);
                    }
                    break;

                case BtSmartService.ACTION_DATA_NOTIFY:
                    data = msg.getData();
                    Log.i(TAG, "jdoelog ACTION_DATA_NOTIFY");
                    // Only notifications from the command characteristic are treated as reply
                    // frames.
                    if (data != null && data.getString(BtSmartService.EXTRA_BLE_UUID_FROM).equalsIgnoreCase(STR_GOOWI_BLELINK_COMMAND)) {
                    	final byte[] rx_data = data.getByteArray(BtSmartService.EXTRA_BLE_UUID_VALUE);
                        Log.v(TAG, "[N]" + hexString(rx_data));
                        onStatusPacketReceived(rx_data);
                    }
                    break;

                case BtSmartService.ACTION_DATA_WRITE:
                    data = msg.getData();
                    Log.i(TAG, "jdoelog ACTION_DATA_WRITE");
                	if (data.getString(BtSmartService.EXTRA_BLE_UUID_FROM).equalsIgnoreCase(STR_GOOWI_BLELINK_COMMAND)) {
                        byte[] rx_data = data.getByteArray(BtSmartService.EXTRA_BLE_UUID_VALUE);
                        Log.v(TAG, "[W]" + hexString(rx_data));
                        // The echo's second byte is compared with the current sequence; a mismatch
                        // sends a NAK status carrying the echoed number and mExpectLen.
                        if (rx_data[0] == PACKET_STATUS_ACK) {
                            if (rx_data[1] == mPacketSequence) {
                                mPacketSequence++;
                            }
                            else {
                                reportPacketStatus(rx_data[1], mExpectLen, PACKET_STATUS_NAK); //ERROR packet
                            }
                        }
                        else if (rx_data[0] == PACKET_STATUS_NAK) {
                            Log.w(TAG, "reTransmit pkt #" + mPacketSequence);
                        }
                    }
                    break;
                // Result of enabling indications, carried as a Boolean: true sends the unlock
                // request, false fails the request through message 2 with no code, which
                // UnlockEventHandler reports as 10003.
                case BtSmartService.ACTION_DATA_CHARACTERISTIC_CHANGE_IND:
                	if (msg.obj != null) {
                		if((boolean)msg.obj) { //Android4.4设置成功
                			Log.i(TAG, "jdoe Characteristic indications success");
                			mBleLinkHandler.sendEmptyMessage(REQUEST_DATA_TO_SERVER_WRITE);
                	}
                	else {
                		Log.w(TAG, "Characteristic notify failed");
                		mBleEventHander.removeCallbacks(timeout);
                        if (mBleEventHander != null) {
							mBleEventHander.sendEmptyMessage(2);
						}
						else {
							Log.w(TAG, "ble handler is null");
						}
                	}
                }
                break;
                // Same as above for notifications.
                case BtSmartService.ACTION_DATA_CHARACTERISTIC_CHANGE:
                	Log.i(TAG, "jdoe ACTION_DATA_CHARACTERISTIC_CHANGE");
                	if (msg.obj != null) {
                		if((boolean)msg.obj) { //Android4.3设置成功
                			Log.i(TAG, "jdoe Characteristic notificaion success");
                			mBleLinkHandler.sendEmptyMessage(REQUEST_DATA_TO_SERVER_WRITE);
                	}
                	else {
                		Log.w(TAG, "Characteristic notify failed");
                		mBleEventHander.removeCallbacks(timeout);
                        if (mBleEventHander != null) {
							mBleEventHander.sendEmptyMessage(2);
						}
						else {
							Log.w(TAG, "ble handler is null");
						}
                	}
                }
                default:
                    break;
            }
        }
    }

    final Handler mBleLinkHandler = new BleLinkHandler2();
    /**
     * Carries out handshake steps on the thread of the Looper this handler was created on.
     */
    private final class BleLinkHandler2 extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REQUEST_DATA_FROM_SERVER://DescriptorWriteListener
                    mService.writeCharacteristic(REQUEST_DATA_FROM_SERVER, UUID_GOOWI_BLELINK_SERVICE, UUID_GOOWI_BLELINK_COMMAND, new byte[33]);
                    break;

                case REQUEST_DATA_TO_SERVER://CharacteristicWriteListener
                    byte[] datas = (byte[])msg.obj;
                    mService.writeCharacteristic(REQUEST_DATA_TO_SERVER, UUID_GOOWI_BLELINK_SERVICE, UUID_GOOWI_BLELINK_COMMAND, datas);
                    break;

                case REQUEST_DATA_FROM_SERVER_IND://CharacteristicChangedListener
                	Log.i(TAG, "jdoelog REQUEST_DATA_FROM_SERVER_IND");
                    mService.setCharacteristicIndication(UUID_GOOWI_BLELINK_SERVICE, UUID_GOOWI_BLELINK_COMMAND, true);
                    break;
                // Builds a request such as
                // {"cardId":123,"verificationCode":"...","gateDeviceId":"7"} from the current
                // UnlockInfo and gate; values are inserted without escaping.
                case REQUEST_DATA_TO_SERVER_WRITE:
                	Log.i(TAG, "jdoelog REQUEST_DATA_TO_SERVER_WRITE");
                	StringBuilder sb = new StringBuilder();
                	sb.append("{\"cardId\":");
                	sb.append(mUnlockInfo.getCardId()).append(",\"verificationCode\":\"");
                	sb.append(mUnlockInfo.getVerficationCode()).append("\",");
                	sb.append("\"gateDeviceId\":\"");                    
                	sb.append(mUnlockInfo.getGateInfo().getId()).append("\"}");
                    // getBytes uses the platform default charset; the resulting bytes are split
                    // into frames by transmitBlePacket.
                    byte[] data = sb.toString().getBytes();

                    transmitBlePacket(null, data);
                    break;

                default:
                    break;
            }
        }
    }

    protected UUID[] uuidFilter() {
        return new UUID[]{UUID_GOOWI_BLELINK_SERVICE};
    }

    /**
     * Walks advertising structures, where a length byte counts the type byte plus data. Types
     * 0x02/0x03 hold 16-bit UUIDs, 0x06/0x07 hold 128-bit ones, and other types are skipped. The
     * walk stops at a zero length or within two bytes of the end.
     */
    final List<UUID> parseUUIDs(final byte[] advertisedData) {
        List<UUID> uuids = new ArrayList<UUID>();
        int offset = 0;

        while(offset < (advertisedData.length - 2)) {
            int len = advertisedData[offset++];
            if (len == 0) { break; }
            int type = advertisedData[offset++];
            switch (type) {
                case 0x03:
                case 0x02: // Partial list of 16-bit UUIDs
                    while (len > 1) {
                        // 16-bit values are little-endian and expanded into the Bluetooth base
                        // UUID: bytes 0F 18 give 0000180f-0000-1000-8000-00805f9b34fb.
                        int uuid16 = advertisedData[offset++] & 0xff;
                        uuid16 |= (advertisedData[offset++] & 0xff) << 8;
                        len -= 2;
                        uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16)));
                    }
                    break;

                case 0x07: // Partial list of 128-bit UUIDs
                case 0x06:
                    // Loop through the advertised 128-bit UUID's.
                    while (len >= 16) {
                        try {
                            // Wrap the advertised bits and order them.
                            ByteBuffer buffer = ByteBuffer.wrap(advertisedData, offset++, 16).order(ByteOrder.LITTLE_ENDIAN);
                            long mostSignificantBit = buffer.getLong();
                            long leastSignificantBit = buffer.getLong();
                            uuids.add(new UUID(leastSignificantBit,mostSignificantBit));
                        } catch (IndexOutOfBoundsException e) {
                            Log.e(TAG, e.toString());
                            continue;
                        } finally {
                            len -= 16; offset += 15;
                        }
                    }
                    break;

                default:
                    // Skips the data of an unhandled type; len already includes the type byte just
                    // consumed.
                    offset += (len - 1);
                    break;
            }
        }

        for (UUID u : uuids) {
            Log.v(TAG, u.toString());
        }

        return uuids;
    }

    private void reportPacketStatus(int pkt_num, int length, byte packet_flag) {
        // Four-byte status frame: marker 0xa8, packet number, length and flag, each narrowed to
        // one byte.
        byte[] reportStatus = new byte[4];
        Log.v(TAG, "reportPacketStatus packet_flag = " + packet_flag);
        reportStatus[0] = (byte)0xa8;
        reportStatus[1] = (byte)pkt_num;
        reportStatus[2] = (byte)length;
        reportStatus[3] = packet_flag;
        mService.writeCharacteristic(REQUEST_DATA_TO_SERVER_WRITE, UUID_GOOWI_BLELINK_SERVICE, UUID_GOOWI_BLELINK_COMMAND, reportStatus);
    }

    /**
     * Splits a message into frames. The first is a5, 18, sequence, total length, then 16 data
     * bytes; continuations are a6, 18, then 18 bytes; the last is a7, its length, then the rest.
     * For a 50-byte message: 16 bytes, then 18, then a last frame of 16 data bytes, 18 bytes in
     * all.
     */
    final void transmitBlePacket(String encoding, byte[] packet) {
        Log.v(TAG, "transmitBlePacket");
        final byte start = (byte)0xa5;
        final byte next = (byte)0xa6;
        final byte finish = (byte)0xa7;

        // Returns early only when both encoding and packet are empty; a null encoding with data
        // continues.
        if ((encoding == null || encoding.isEmpty()) &&
            (packet == null   || packet.length == 0)) {
            Log.w(TAG, "Invalid parameter!");
            return;
        }

        int length = packet.length;
        ByteBuffer packet_data = ByteBuffer.wrap(packet);

        if (length <= 0) {
            Log.w(TAG, "Invalid packet!");
        }
        else {
            if (length > FIRST_BLE_UART_DATA_SIZE) { //只发送超过首包数据长度的数据
				ByteBuffer buffer = ByteBuffer.allocate(MAX_BLE_UART_PACKET_SIZE);
				buffer.put(start);
				buffer.put((byte)MAX_BLE_UART_DATA_SIZE);
				buffer.put((byte)mPacketSequence);
				// The total message length travels in this single byte.
				buffer.put((byte)length);
				byte[] data = new byte[FIRST_BLE_UART_DATA_SIZE];

				packet_data.get(data);
				buffer.put(data);
				mService.writeCharacteristic(REQUEST_DATA_TO_SERVER, UUID_GOOWI_BLELINK_SERVICE, UUID_GOOWI_BLELINK_COMMAND, buffer.array());
				length -= FIRST_BLE_UART_DATA_SIZE;

                while (length >= MAX_BLE_UART_DATA_SIZE) { //need next pack and no last pack
                    byte[] appended_data = new byte[MAX_BLE_UART_DATA_SIZE];
                    ByteBuffer appended_buffer = ByteBuffer.allocate(MAX_BLE_UART_PACKET_SIZE);
                    appended_buffer.put(next);
                    appended_buffer.put((byte)MAX_BLE_UART_DATA_SIZE);
                    packet_data.get(appended_data);
                    appended_buffer.put(appended_data);
                    mService.writeCharacteristic(REQUEST_DATA_TO_SERVER, UUID_GOOWI_BLELINK_SERVICE, UUID_GOOWI_BLELINK_COMMAND, appended_buffer.array());
                    length -= MAX_BLE_UART_DATA_SIZE;
                }

                if (length > 0) { //need last pack
                    ByteBuffer appended_buffer = ByteBuffer.allocate(length + 2);
                    byte[] appended_data = new byte[length];
                    appended_buffer.put(finish);
                    appended_buffer.put((byte)length);
                    packet_data.get(appended_data);
                    appended_buffer.put(appended_data);
                    mService.writeCharacteristic(REQUEST_DATA_TO_SERVER, UUID_GOOWI_BLELINK_SERVICE, UUID_GOOWI_BLELINK_COMMAND, appended_buffer.array());
                }
            }
            // The sequence advances once per message, whatever the number of frames.
            mPacketSequence++;
        }
    }

    /**
     * Accepts only bytes 0x20 to 0x7e; bytes at 0x80 and above are negative in Java and fail the
     * first test. An empty array counts as printable.
     */
    static boolean packetIsPrintable(byte[] packet) {
        for (byte b : packet) {
            if (b < 0x20 || b > 0x7e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reassembles a reply from frames marked c5 (first: sequence at index 2, total length at index
     * 3, data from index 4), c6 (middle) and c7 (last), with data from index 2. Frames with any
     * other first byte are ignored.
     */
    final void onStatusPacketReceived(final byte[] data) {
        if (data[0] == (byte)0xc5) { //first packet
            mExpectSeq = (0xff & data[2]);
            mExpectLen = (0xff & data[3]);
            mRecvLen = 0;
            mRecvHex = false;
            bleUartRxHandler(Arrays.copyOfRange(data, 4, data.length));
        }
        else if (data[0] == (byte)0xc6){ //packet begin from three byte
            bleUartRxHandler(Arrays.copyOfRange(data, 2, data.length));
        }
        else if (data[0] == (byte)0xc7) { //last packet
            bleUartRxHandler(Arrays.copyOfRange(data, 2, data.length));

            // When the received count equals the header length, the buffer is decoded and byte 27
            // decides the result; otherwise a NAK reports the expected sequence and the received
            // count. Either way the buffer is reset for the next reply.
            if (mExpectLen == mRecvLen) {
            	byte[] result = hexStringToByteData(mRecvBuf.toString());
            	Log.i(TAG, "jdoelog data = " + mRecvBuf.toString());
            	if (result != null && result.length > 27 && result[27] == 1) { //第28字节为开门结果
            		if (mBleEventHander != null) {
                		Message msg = new Message();
	                	msg.what = UnlockEventHandler.MSG_REQUEST_SUCCESS;
	                	msg.obj = mUnlockInfo;
	                	mBleEventHander.sendMessage(msg);
            		}
            		else {
						Log.w(TAG, "ble handler is null");
					}
            	}
            	else {
    	    		if (mBleEventHander != null) {
                		Message msg = new Message();
	                	msg.what = UnlockEventHandler.MSG_REQUEST_FAILED;
	                	msg.obj = "10006";
	                	mBleEventHander.sendMessage(msg);
	            	}
	            	else {
						Log.w(TAG, "ble handler is null");
					}
            	}
            	// The disconnect arrives later as ACTION_GATT_DISCONNECTED with its status.
            	mService.disconnect(); //结束连接
            }
            else {
                reportPacketStatus(mExpectSeq, mRecvLen, PACKET_STATUS_NAK);
            }
            mRecvBuf.delete(0, mRecvBuf.length());
            mRecvLen = 0;
        }
    }

    /**
     * Accepts either "0x"-prefixed groups of four characters or plain pairs, after removing
     * spaces: "0x41 0x42" gives {0x41,0x42} and "01ff" gives {0x01,(byte)0xff}. Empty input, or a
     * length that doesn't fit the format, returns null.
     */
    static byte[] hexStringToByteData(String hexString) {
        byte[] data = null;
        String str = hexString.replace(" ","");
        int str_len = str.length();
        int len = 0;

        if (str.startsWith("0x") || str.startsWith("0X")) {
            if (str_len > 0 && str_len % 4 == 0) {
                len = str_len / 4;
                data = new byte[len];
            }
            else {
                return data;
            }

            for (int i = 0; i < len; i ++) {
                String s = str.substring(i * 4, (i +1) * 4);
                data[i] = (byte)Integer.decode(s).intValue();
            }
        }
        else {
            if (str_len > 0 && str_len % 2 == 0) {
                len = str_len / 2;
                data = new byte[len];
            }
            else {
                return data;
            }
            for (int i = 0; i < len; i++) {
                String s = str.substring(i * 2, (i+1) * 2);
                data[i] = (byte)Integer.parseInt(s,16);
            }
        }
        return data;
    }

    /**
     * Log form, e.g. {1,(byte)0xff} gives "01 ff "; null gives "null".
     */
    static String hexString(byte[] buffer) {
        String s = null;
        if (buffer == null) {
        	s = "null";
        }
        else {
        	StringBuilder stringBuilder = new StringBuilder();
        	for (Byte b : buffer) {
        		stringBuilder.append(String.format("%02x ", b));
        	}
        	s = stringBuilder.toString();
        }
        return s;
    }

    /**
     * Bound to the main Looper, so listener callbacks and the watchdog run on the UI thread.
     */
    Handler mBleEventHander = new UnlockEventHandler(Looper.getMainLooper());
    private class UnlockEventHandler extends Handler { //处理事件执行的反馈
        static final int MSG_REQUEST_SUCCESS = 0; //成功结果解析
        static final int MSG_REQUEST_FAILED = 2; //错误结果解析

        UnlockEventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // With no listener, the message is dropped before the watchdog is cancelled.
            if (mListener == null) {
                return;
            }
            // Any result cancels the watchdog so it cannot report a second outcome.
            removeCallbacks(timeout);
            
            String result;
            switch (msg.what) {
	            case MSG_REQUEST_SUCCESS:
	        		// Closing before the callback lets the listener start a new openDoor from
	        		// inside onSuccess.
	        		mBluetoothOperation.mIsRequest = false;
	        		mBluetoothOperation.close();
	            	TelvozoGateInfo gateInfo = mBluetoothOperation.mUnlockInfo.getGateInfo();
	        		mListener.onSuccess(gateInfo.getId());
	        		if (EntranceControlPlugin.getmListener() != null) {
	        			EntranceControlPlugin.getmListener().onSuccess(gateInfo.getId());
	        		}
	            	return;
	            case MSG_REQUEST_FAILED:
	            	// A failure without a code, such as a failed indication setup, is reported as
	            	// 10003.
	            	if (msg.obj != null) {
	            		result = (String)msg.obj;
	            	}
	            	else {
	            		result = "10003";
	            	}
	            	
	            	mBluetoothOperation.mIsRequest = false;
	            	mBluetoothOperation.close();
	        		mListener.onFailure(null, result);
	        		if (EntranceControlPlugin.getmListener() != null) {
	        			EntranceControlPlugin.getmListener().onFailure(null, result);
	        		}
	        		return;
	        	// Sent by handlerSearch when zero or several gates were found; the list is null
	        	// when nothing was scanned.
	        	case 3: //蓝牙扫描结束
	        		mBluetoothOperation.mIsRequest = false;
	        		mBluetoothOperation.close();
	        		mListener.onSelect((ArrayList<TelvozoGateInfo>) msg.obj);
	        		if (EntranceControlPlugin.getmListener() != null) {
	        			EntranceControlPlugin.getmListener().onSelect((ArrayList<TelvozoGateInfo>) msg.obj);
	        		}
	        		return;
	        	case 4: //蓝牙交互数据展示
	        		return;
	        	case 5:
	        		return;
	            default:
	                // Any other code is reported to both listeners as 10003.
	                result = "10003";
	                mListener.onFailure(null, result);
	                if (EntranceControlPlugin.getmListener() != null) {
	                	EntranceControlPlugin.getmListener().onFailure(null, result);
	                }
	                break;
            }
        }
    };
}
