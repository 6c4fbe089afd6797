/*
 * Drives one USB HID device from a single screen. Open searches the attached devices for the
 * product and vendor ids read from preferences, asks for permission if it is not held, then claims
 * interface 0 and starts a background thread. That thread sends the order field's text once per
 * Send press and otherwise polls the IN endpoint. It queues each packet under a lock and has the
 * UI thread print it. A broadcast receiver registered in onCreate connects once a permission
 * answer grants access. The mIsRunning flag is shared by the click handler, the receiver and the
 * thread, and clearing it ends the reading loop.
 */
package android.hid;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private final String TAG = "android_hid_Activity";//Logt标识

    /**
     * Action of the broadcast that the permission PendingIntent sends; the receiver's filter
     * includes it, so the user's answer arrives at USBReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";//授予USB权限

    private UsbManager usbManager; //USB管理器,负责管理USB设备的类

    private UsbDevice usbDevice; //usb设备(hid)

    Button open_close_btn, btn_send, btn_set;
    TextView tv;
    EditText tv_order;


    private UsbInterface mUsbInterface;
    private UsbDeviceConnection mUsbDeviceConnection;
    private UsbEndpoint mUsbEndpointIn;
    private UsbEndpoint mUsbEndpointOut;

    private List<UsbDevice> mDeviceList;

    /**
     * When true, received bytes are shown as hex pairs; otherwise they are decoded with mformat,
     * which is also used to encode the text that is sent.
     */
    private boolean isHex;
    private String mformat = "gbk";


    private Thread readingThread = null;
    /**
     * Set once a connection is claimed; clearing it ends the reading loop after its current
     * transfer, which waits at most 100 ms.
     */
    private boolean mIsRunning = false;
    /**
     * Set by Send on the UI thread and cleared by the reading thread after one OUT transfer, so
     * each press sends the order text once.
     */
    private boolean mIsWrite = false;
    private USBReceiver mUsbReceiver;
    /**
     * 缓存数据队列
     */
    private Queue<byte[]> receivedQueue = new LinkedList<>();
    /**
     * Guards receivedQueue, which the reading thread fills and showReceived drains on the UI
     * thread.
     */
    private Object _locker = new Object();//定义锁对象

    /**
     * Defaults for the ids that openDevice matches; updateSetting replaces them from preferences
     * on every resume.
     */
    private int mPid = 0x8207;
    private int mVid = 0x120B;

    private int end_flag = 0;
    private int start_flag = 0;
    private int data_len = 0;
    private int read_len = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        tv = findViewById(R.id.tv);
        open_close_btn = findViewById(R.id.open_close);
        btn_send = findViewById(R.id.btn_send);
        btn_set = findViewById(R.id.btn_set);
        tv_order = findViewById(R.id.tv_order);
        tv.setMovementMethod(ScrollingMovementMethod.getInstance());
        open_close_btn.setOnClickListener(this);
        btn_send.setOnClickListener(this);
        btn_set.setOnClickListener(this);

        // The receiver registered here is unregistered in onDestroy, so it listens for the
        // activity's whole life.
        initUsb();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.open_close:
                if (!mIsRunning) {
                    // openDevice returns false only when no attached device matches, and the
                    // settings screen then opens so the ids can be changed; a true return may
                    // still leave the device closed until permission is granted.
                    if (!openDevice(mPid, mVid)) {
                        startActivity(new Intent(this, SettingActivity.class));
                    }
                } else {
                    mIsRunning = false;
                    closeTheDevice();
                    if (mUsbDeviceConnection != null) {
                        mUsbDeviceConnection.close();
                        mUsbDeviceConnection.releaseInterface(mUsbInterface);
                    }
                    open_close_btn.setText("Open Device");
                }
                break;

            case R.id.btn_send:
                if (mIsRunning) {
                    // The reading thread picks up this flag on its next pass, so the transfer runs
                    // off the UI thread.
                    mIsWrite = true;
                } else {
                    Toast.makeText(MainActivity.this, "Please open the device first!", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.btn_set: {
                startActivity(new Intent(this, SettingActivity.class));
                break;
            }

            default:
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mUsbReceiver);  //解绑监听USB插拔事件的广播
        closeTheDevice();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reread on every resume so that changes made on the settings screen apply on return,
        // before the next Open.
        updateSetting();
    }

    //更新信息
    private void updateSetting() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        isHex = settings.getBoolean("check_box_preference_decode", false);
        String format = settings.getString("list_preference_format", "0");
        // Maps the stored list index to a charset name: "0" gives gbk, "1" utf-8, "2" unicode.
        switch (format) {
            case "0":
                mformat = "gbk";
                break;
            case "1":
                mformat = "utf-8";
                break;
            case "2":
                mformat = "unicode";
                break;
            default:
                // 未知取值时保留当前编码
                break;
        }
        // Both ids are parsed in one try: a bad Pid also skips reading Vid, and any id that fails
        // to parse keeps its earlier value.
        try {
            String tmp_id = settings.getString("Pid", "");
            if (!tmp_id.isEmpty()) {
                // Integer.decode accepts decimal, a leading 0x or # for hex, or a leading 0 for
                // octal, so "0x8207" gives 33287. Text in any other form is not taken.
                mPid = Integer.decode(tmp_id);
            }

            tmp_id = settings.getString("Vid", "");
            if (!tmp_id.isEmpty()) {
                mVid = Integer.decode(tmp_id);
            }
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Pid and Vid take decimal or 0x hex numbers", Toast.LENGTH_SHORT).show();
        }
        Log.d(TAG, "settings Pid is " + mPid + " mVid is " + mVid);
    }

    private void initUsb() {

        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        // Calls the no-argument method below, which builds the filter and keeps the receiver in
        // mUsbReceiver.
        registerReceiver();//注册USB插拔广播
    }

    /**
     * 动态注册监听USB插拔事件的广播
     */
    public void registerReceiver() {
        IntentFilter mIntentFilter = new IntentFilter();//创建过滤器
        mIntentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);//添加插入广播
        mIntentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);//添加拔出广播
        mIntentFilter.addAction(ACTION_USB_PERMISSION);//USB权限的应答
        mUsbReceiver = new USBReceiver();
        registerReceiver(mUsbReceiver, mIntentFilter);//注册广播
    }

    /**
     * 创建广播
     */
    private class USBReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            //主线程收到消息
            usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

            int vendorId = usbDevice.getVendorId();
            int productId = usbDevice.getProductId();
            Log.d(TAG, "Received vendorId=" + vendorId + ", productId=" + productId);
            // Attach and detach intents lack the granted extra, which defaults to false, so only a
            // granted permission answer arriving while nothing is open leads to a connection.
            if (!mIsRunning && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                connectCurUsbDevice();
            }

        }
    }

    /**
     * 按条件寻找想要的设备(PID+VID)
     */

    public boolean openDevice(int pid, int vid) {
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        //获取Android设备上已连接的USB设备列表
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator<UsbDevice> iterator = deviceList.values().iterator();
        usbDevice = null;
        // The loop does not stop at a match, so if several devices match, the last one in the
        // map's iteration order is used.
        while (iterator.hasNext()) {
            UsbDevice device = iterator.next();    //根据条件查找设备
            if (device.getProductId() == pid && device.getVendorId() == vid) {

                usbDevice = device;
            }
        }
        if (usbDevice == null) {
            Log.d(TAG, "Cannot find the device. Did you forget to plug it in?" + "pid=" + pid + " vid=" + vid);
            Toast.makeText(getApplicationContext(), "No USB device detected", Toast.LENGTH_SHORT).show();
            return false;
        } else {
            // Without permission, it connects when the answer grants it.
            if (checkUsbDevicePermission(usbDevice)) {
                connectCurUsbDevice();
            }
            return true;
        }
    }

    /**
     * 连接当前USB设备
     */
    private void connectCurUsbDevice() {
        if (usbDevice != null) {
            // Only interface 0 is used, so on a device with several interfaces the others are
            // never claimed.
            mUsbInterface = usbDevice.getInterface(0); //获取第一个接口（一个设备可能有多个接口）
            if (mUsbInterface != null) {
                // Told apart by direction; there may be no OUT endpoint.
                mUsbEndpointOut = null;
                // If an interface has several endpoints in one direction, the last one seen in
                // that direction is kept.
                for (int i = 0; i < mUsbInterface.getEndpointCount(); i++) {
                    UsbEndpoint endpoint = mUsbInterface.getEndpoint(i);//端点（一个接口可能有多个端点）
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        mUsbEndpointIn = endpoint;
                    } else {
                        mUsbEndpointOut = endpoint;
                    }
                }

                mUsbDeviceConnection = usbManager.openDevice(usbDevice);//连接当前USB设备
                if (mUsbDeviceConnection != null) {
                    // Passing true lets Android detach a kernel driver bound to the interface so
                    // that this app can claim it.
                    mUsbDeviceConnection.claimInterface(mUsbInterface, true);//连接此接口
                    mIsRunning = true;
                    // The thread starts only after the connection and the endpoints are set,
                    // because it reads them as soon as it runs.
                    readingThread = new ReadingThread();
                    readingThread.start();
                    open_close_btn.setText("Close Device");
                }
            }
        }
    }

    /**
     * 读写线程: sends the command after Send, then reads
     */
    private class ReadingThread extends Thread {
        @Override
        public void run() {
            // The connection is copied once at start, and the loop keeps using that copy after the
            // field is set to null.
            UsbDeviceConnection connection = mUsbDeviceConnection;
            // The buffer holds one IN packet; for example, a max packet size of 64 gives 64 bytes,
            // so each read takes at most one packet.
            byte[] buffer = new byte[mUsbEndpointIn.getMaxPacketSize()];
            while (mIsRunning && !isInterrupted()) {
                if (mIsWrite && mUsbEndpointOut != null) {
                    // Encoded with the current charset, so under gbk or utf-8 a Chinese character
                    // takes several bytes and the length differs from the text length.
                    byte[] order = tv_order.getText().toString().getBytes(Charset.forName(mformat));
                    connection.bulkTransfer(mUsbEndpointOut, order, order.length, 100);
                    // The flag is cleared whatever the transfer returned, so a failed send is not
                    // tried again.
                    mIsWrite = false;
                }
                // Returns the number of bytes read, or a negative value on timeout or error; the
                // 100 ms timeout keeps the loop rechecking mIsRunning and mIsWrite.
                int len = connection.bulkTransfer(mUsbEndpointIn, buffer, buffer.length, 100);
                if (len > 0) {
                    synchronized (_locker) {
                        // Only len bytes are copied because the buffer is reused on the next pass;
                        // 5 bytes received gives a 5-element array.
                        receivedQueue.add(Arrays.copyOf(buffer, len));
                    }
                    // Each post drains the whole queue, so a later post may find it already empty,
                    // and poll then returns null at once.
                    runOnUiThread(MainActivity.this::showReceived);
                }
            }
        }
    }

    /**
     * 显示接收的数据: as hex or as text in the chosen format
     */
    private void showReceived() {
        synchronized (_locker) {
            byte[] data;
            while ((data = receivedQueue.poll()) != null) {
                if (isHex) {
                    StringBuilder hex = new StringBuilder();
                    for (byte b : data) {
                        // Each byte becomes two uppercase digits and a space, so bytes 0x0A and
                        // 0xFF show as "0A FF ".
                        hex.append(String.format("%02X ", b));
                    }
                    tv.append(hex);
                } else {
                    // Each packet is decoded on its own, so a multibyte character split across two
                    // packets is not joined back together.
                    tv.append(new String(data, Charset.forName(mformat)));
                }
            }
        }
    }

    private void closeTheDevice() {
        if (readingThread != null) {
            // The interrupt and the cleared flag below are both checked by the loop's condition,
            // so either one ends it.
            readingThread.interrupt();
            readingThread = null;
        }
        if (mUsbDeviceConnection != null) {
            // The interface is released before the connection is closed, and the field is nulled
            // so that a second call skips this block.
            mUsbDeviceConnection.releaseInterface(mUsbInterface);
            mUsbDeviceConnection.close();
            mUsbDeviceConnection = null;
        }
        mIsRunning = false;
    }


    /**
     * 授予USB权限
     */
    private boolean checkUsbDevicePermission(UsbDevice device) {
        // Returns true when permission is held or when the manager or device is null; it returns
        // false only after sending a request.
        if (usbManager != null && device != null && !usbManager.hasPermission(device)) {
            Log.d(TAG, "USB device not authorized, requesting permission");
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every request,
            // and its broadcast is caught by the filter built in registerReceiver.
            PendingIntent mPendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_UPDATE_CURRENT);
            usbManager.requestPermission(device, mPendingIntent);
            return false;
        }

        return true;
    }

}
