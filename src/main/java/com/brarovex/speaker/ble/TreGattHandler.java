/*
 * Manages one BLE link to a speaker: it opens a GATT connection, discovers a fixed service, asks
 * for a larger MTU, enables notifications, and then exchanges framed commands. Events from the
 * GATT callbacks become message codes posted to a main-looper Handler, which forwards them to the
 * BleConnectCallBack given to connect. sendCommand wraps a command in a header and checksum,
 * splits it into chunks and puts them on a TransactionQueue. The queue hands each chunk to
 * onTransact to write, and onCharacteristicWrite releases the queue for the next one. Incoming
 * notifications are joined as hex text until a whole frame has arrived. Sending needs mRx, which
 * is set only after service discovery, and the ready event follows the MTU exchange.
 */
package com.brarovex.speaker.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import com.brarovex.speaker.ble.send.GattTransaction;
import com.brarovex.speaker.ble.send.TransactionQueue;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Serves as both the GATT callback passed to connectGatt and the consumer the queue calls to run
 * each transaction; one instance serves the one device given to the constructor.
 */
public class TreGattHandler extends BluetoothGattCallback implements TransactionQueue.Consumer<GattTransaction> {
    /**
     * TX is the characteristic whose notifications are reassembled in onCharacteristicChanged, and
     * RX is the one outgoing chunks are written to.
     */
    private static final UUID SERVICE_ISSC_PROPRIETARY = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
    private static final UUID CHR_ISSC_TRANS_TX = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
    private static final UUID CHR_ISSC_TRANS_RX = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
    /**
     * Standard client characteristic configuration descriptor, written with the
     * enable-notification value to turn on TX notifications.
     */
    private static final UUID DES_CLIENT_CHR_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    // Services
    private Context mContext;
    private BluetoothGattCharacteristic mRx;
    private BluetoothGattCharacteristic mTx;

    // Variables
    private TransactionQueue mQueue;
    /**
     * Every callback to mConnectCallBack goes through this handler, so listeners always run on the
     * main thread.
     */
    private Handler mHandler;
    /**
     * Set from the connected callback and used for writes, reads and the notification setup;
     * mBluetoothGatt, returned by connectGatt, is the one disconnect uses.
     */
    private BluetoothGatt mGatt;
    private BleConnectCallBack mConnectCallBack;
    /**
     * Message codes sent to mHandler; CALL_BACK_ERROR carries its code in arg1.
     */
    private static final int CALL_BACK_CONNECTED = 0x01;//连接成功
    private static final int CALL_BACK_DISCONNECTED = 0x02;//断开连接
    private static final int CALL_BACK_READY = 0x03;//蓝牙发送准备好
    private static final int CALL_BACK_RECEIVER = 0x04;//蓝牙接收到数据
    private static final int CALL_BACK_ERROR = 0x05;//连接错误
    private static final int CALL_BACK_SERVICE_CANNOT_FIND = 0x06;//没有找到Service
    private static final int MAC_CONNECT_NUM = 3;//连接错误重连次数
    /**
     * MTU requested after discovery; outgoing chunks are capped at 90 bytes, which fits the
     * 93-byte ATT write payload of a 96-byte MTU when it is granted.
     */
    private static final int MUT_SIZE = 96;
    /**
     * Bundle key under which a reassembled frame travels to the handler.
     */
    private static final String KEY_RECEIVER = "rx_data";
    private static final String TAG = "TreGattHandler";
    private byte[] rawData;
    private String mDeviceId;
    private int mConnectState;
    private int re_num = 0;//重新连接的次数
    private BluetoothGatt mBluetoothGatt;
    private BluetoothDevice mBltDevice;
    private boolean mAutoConnect = false;

    /**
     * mDeviceId is only used in log lines.
     */
    public TreGattHandler(Context context,BluetoothDevice device) {

        this.mContext = context.getApplicationContext();
        this.mBltDevice = device;
        this.mDeviceId = device.getName() + "-" + device.getAddress();
        mQueue = new TransactionQueue(this);
        // mConnectCallBack is read when each message is handled, not when it is sent, so messages
        // handled while it is null are dropped.
        mHandler =  new Handler(mContext.getMainLooper()){

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (mConnectCallBack != null){
                    switch (msg.what){
                        case CALL_BACK_CONNECTED:
                            mConnectCallBack.onConnected(mBltDevice);
                            break;
                        case CALL_BACK_READY:
                            mConnectCallBack.onReady(mBltDevice);
                            break;
                        case CALL_BACK_DISCONNECTED:
                            mConnectCallBack.onDisconnected(mBltDevice);
                            break;
                        case CALL_BACK_RECEIVER:
                            mConnectCallBack.onReceiver(mBltDevice, msg.getData().getByteArray(KEY_RECEIVER));
                            // Runs after every frame passed to onReceiver, on the main thread.
                            SingleCmdDispatcher.getDispatcher().onBack();
                            break;
                        case CALL_BACK_ERROR:
                            mConnectCallBack.onError(mBltDevice,msg.arg1);
                            break;
                        case CALL_BACK_SERVICE_CANNOT_FIND:
                            mConnectCallBack.onServiceCannotFind(mBltDevice);
                            break;
                    }
                }
            }
        };


    }

    public TransactionQueue getQueue() {
        return mQueue;
    }

    public void setQueue(TransactionQueue mQueue) {
        this.mQueue = mQueue;
    }

    public void clearQueue() {
        mQueue.clear();
    }


    /**
     * Same as the two-argument form with autoConnect false.
     */
    public TreGattHandler connect(BleConnectCallBack connectCallBack) {
        return connect(connectCallBack,false);
    }

    /**
     * Each call opens a new GATT client over LE transport and replaces mBluetoothGatt; the retry
     * path in onConnectionStateChange calls it again with the saved callback and flag.
     */
    public TreGattHandler connect(BleConnectCallBack connectCallBack,boolean autoConnect) {
        mAutoConnect = autoConnect;
        mConnectCallBack = connectCallBack;
        Log.d(TAG, "connect: TreGattHandler连接");
        mBluetoothGatt = mBltDevice.connectGatt(mContext,mAutoConnect, this,BluetoothDevice.TRANSPORT_LE);
        return this;
    }

    /**
     * A connected GATT is closed by the disconnect callback, which a close here would suppress;
     * one not yet connected gets no callback and is closed at once, so the client slot is
     * released. Calling it again, or before connect, does nothing.
     */
    public	void	disconnect()	{
        if (mBluetoothGatt != null){
            mBluetoothGatt.disconnect();
            if (!isConnected()) mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }


    /**
     * mConnectState starts at 0, which is STATE_DISCONNECTED, and changes only in the GATT
     * callbacks, so this is false before the first connected event.
     */
    public	boolean	isConnected()	{
        return mConnectState == BluetoothProfile.STATE_CONNECTED;
    }


    /**
     * True if any service-data entry in the scan record has a UUID whose string form starts with
     * the given prefix; a null record or null service data gives false, and later entries cannot
     * clear an earlier match.
     */
    public static boolean isTreVoloSpeaker(ScanResult result){

        boolean isSpeaker = false;
        ScanRecord scanRecord = result.getScanRecord();
        if (scanRecord != null){
            Map<ParcelUuid, byte[]> serviceData = scanRecord.getServiceData();
            if (serviceData == null) return  isSpeaker;
            for (Map.Entry<ParcelUuid, byte[]> entry : serviceData.entrySet()) {
                ParcelUuid uuid = entry.getKey();
                byte[] value = entry.getValue();
                StringBuilder sb = new StringBuilder();
                for (byte b : value) {
                    sb.append(String.format("%02X ", b));
                }
                if (uuid.toString().startsWith("0000feda")) {
                    //过滤是否是Tre 蓝牙Speaker
                    isSpeaker = true;
                }
            }
        }

        return  isSpeaker;
    }


    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);

        if (newState == BluetoothProfile.STATE_CONNECTED) {

            Log.d(TAG, "onConnectionStateChange: success, " + mDeviceId);
            mConnectState = BluetoothProfile.STATE_CONNECTED;

            mHandler.sendEmptyMessage(CALL_BACK_CONNECTED);

            mGatt = gatt;
            // Discovery starts one second after the connect event, on the main looper, rather than
            // inside this callback.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                public void run() {
                    if(gatt != null){

                        Log.d(TAG, "run: start discover Service");
                        gatt.discoverServices();
                    }
                }
            },1000);



        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            Log.d(TAG, "onConnectionStateChange: status"  + status);
            // Statuses 133 and 62 close the failed GATT and reconnect with a new one. re_num runs
            // 0..3, so at most four retries before the disconnect is reported.
            if ((status == 133 || status == 62) && re_num <= 3){
                re_num++;
                gatt.close();
                connect(mConnectCallBack,mAutoConnect);
                Log.d(TAG, "onConnectionStateChange: reConnection, " + mDeviceId );
                return;
            }
            // Past the retry limit, or for any other status, the counter is reset so the next link
            // gets a full set of retries, the GATT is closed, the disconnect is reported and
            // queued writes are dropped.
            re_num = 0;
            mConnectState = BluetoothProfile.STATE_DISCONNECTED;
            Log.d(TAG, "onConnectionStateChange: disconnected, to close !");
            isFirstReceiver = true;
            gatt.close();
            mHandler.sendEmptyMessage(CALL_BACK_DISCONNECTED);
            mQueue.clear();
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt,status);

        // The service is looked up whatever the status; the service list is only logged, and a
        // missing service ends the link below.
        BluetoothGattService service = gatt.getService(SERVICE_ISSC_PROPRIETARY);
        if (status == BluetoothGatt.GATT_SUCCESS) {

            List<BluetoothGattService> bluetoothGattServices = gatt.getServices();
            Log.d(TAG, "onServicesDiscovered: ____________________________");
            for (BluetoothGattService ser : bluetoothGattServices){
                Log.d(TAG, "onServicesDiscovered: services uuid "+ser.getUuid().toString());
            }
            Log.d(TAG, "onServicesDiscovered: ______________________________");
        } else {
            Log.w(TAG, "onServicesDiscovered received: " + status);
        }

        if (service == null) {
            Log.d(TAG, "onServicesDiscovered: disconnect, " + mDeviceId);

            Message message = new Message();
            message.what = CALL_BACK_SERVICE_CANNOT_FIND;
            mHandler.sendMessage(message);
             gatt.disconnect();
           gatt.close();
            // The close stops the disconnect callback, so its state reset is done here.
            mConnectState = BluetoothProfile.STATE_DISCONNECTED;
            mQueue.clear();
        }else {
            Log.d(TAG, "onServicesDiscovered: success, " + mDeviceId);
            // These lookups return null if the service lacks either characteristic; mRx null later
            // makes sendDataByTransparent queue nothing.
            mTx = service.getCharacteristic(CHR_ISSC_TRANS_TX);
            mRx = service.getCharacteristic(CHR_ISSC_TRANS_RX);
            // The result arrives in onMtuChanged, which carries on the setup.
            gatt.requestMtu(MUT_SIZE);
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);

        // Runs whatever mtu or status is reported, and needs mGatt and mTx from the earlier steps;
        // ready is posted 500 ms after the descriptor write is issued.
        enableNotification();
        Log.d(TAG, "onMtuChanged: 发送ready 可以发送数据");
        mHandler.sendEmptyMessageDelayed(CALL_BACK_READY,500);
    }



    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.d(TAG, " 写入成功 onCharacteristicWrite: " + gatt.getDevice().getName() + " " + HexTool.byteArrayToHexString(characteristic.getValue()));
        } else {
            Log.d(TAG, " 写入失败 onCharacteristicWrite: " + gatt.getDevice().getName() + "  status " + status + " " + HexTool.byteArrayToHexString(characteristic.getValue()));
        }


        // Every write completion, success or failure, releases the queue so the next transaction
        // can run.
        mQueue.onConsumed();
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);

        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.d(TAG, " 读取成功 onCharacteristicRead: " + HexTool.byteArrayToHexString(characteristic.getValue()));
        } else {
            Log.d(TAG, "onCharacteristicRead: status " + status);
            Log.d(TAG, " 读取失败 onCharacteristicRead: " + HexTool.byteArrayToHexString(characteristic.getValue()));
        }

    }

    /**
     * Reassembly state: mJointString holds received bytes as hex text, two chars per byte, and
     * length is the expected hex-char count of the current frame.
     */
    private String mJointString = "";
    private int length = 0;
    private boolean isFirstReceiver = true;
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        

        if (CHR_ISSC_TRANS_TX.equals(characteristic.getUuid())) {
            // The reassembly fields are read and changed under this lock.
            synchronized (this) {
                byte[] value = characteristic.getValue();
                Log.d(TAG, "onCharacteristicChanged: " + gatt.getDevice().getName()+" " + HexTool.byteArrayToHexStringSpace(value));

                // Before the first chunk that starts with AA, length stays 0, so any data overruns
                // it and is dropped below. Bytes 1-2 after AA give the payload size, and the frame
                // is that plus 4 bytes, counted in hex chars: "AA00020102FB" reads 0x0002, so
                // (2+4)*2 = 12. Only a chunk that starts a frame sets it; a later chunk of the same
                // frame may start with AA too.
                if (HexTool.byteArrayToHexString(value).startsWith("AA") && mJointString.isEmpty()){
                    String hexLength = HexTool.byteArrayToHexString(value).substring(2, 6);
                    length = (Integer.valueOf(hexLength,16) + 4)*2;
                }
                mJointString += HexTool.byteArrayToHexString(value);


                // A buffer still shorter than length means the frame is incomplete, so it is kept
                // for the next notification.
                if (length < mJointString.length()) {
                    mJointString = "";
                    isFirstReceiver = true;
                } else if (length == mJointString.length()) {
                    if (mConnectCallBack != null){
                        // isFirstReceiver is true here on every pass, because the false set below
                        // is undone once the frame ends. So these two exact frames are never
                        // forwarded to the callback.
                        if (isFirstReceiver && ("AA00020102FB".equals(mJointString) || "AA00041D004F4B45".equals(mJointString))){
                            isFirstReceiver = false;
                        }else {
                            Message message = new Message();
                            message.what = CALL_BACK_RECEIVER;
                            Bundle bundle = new Bundle();
                            // The delivered bytes are the whole frame, header and checksum
                            // included.
                            bundle.putByteArray(KEY_RECEIVER, HexTool.hexString2Bytes(mJointString));
                            message.setData(bundle);
                            mHandler.sendMessage(message);
                        }
                    }

                    mJointString = "";
                    isFirstReceiver = true;
                }

            }

        }
    }


    /**
     * Notifications need both the local flag and the descriptor write; the write's result is only
     * logged, and its completion is not awaited.
     */
    private void enableNotification() {

        mGatt.setCharacteristicNotification(mTx, true);
        BluetoothGattDescriptor bgd = mTx.getDescriptor(DES_CLIENT_CHR_CONFIG);
        bgd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        boolean result = mGatt.writeDescriptor(bgd);
        Log.d(TAG, "set enable notification:" + result);
    }

    /**
     * Frames a hex command as AA 00, a length byte, the payload and a checksum. For "01 02" the
     * payload is 01 02 with length 2; the bytes from index 1 sum to 00+02+01+02 = 5, so the
     * checksum is 0x100-5 = 0xFB, giving AA 00 02 01 02 FB. isHead is passed on to put the chunks
     * at the front of the queue.
     */
    public void sendCommand(String string,boolean isHead) {
        char[] values = new char[string.length()];
        char[] outdata;
        int j, checksumIndex, i;
        int payloadLength = 0;

        // Tokens must be single-space separated hex bytes. A string with no space, or one starting
        // with a space, leaves payloadLength at 0 and sends an empty payload.
        int sp = string.indexOf(' ');
        // sp > 0 stops the loop at once on a leading space or no space at all, and the last token
        // is parsed when no further space is found.
        while (sp > 0) {
            values[payloadLength] = (char) Integer.parseInt(string.substring(0, sp), 16);
            payloadLength++;
            string = string.substring(sp + 1);
            sp = string.indexOf(' ');
            if (sp == -1) { // last byte
                values[payloadLength] = (char) Integer.parseInt(string, 16);
                payloadLength++;
                break;
            }
        }
        //size to send = length + 3 header + 1 checksum
        outdata = new char[payloadLength + 3 + 1];
        outdata[0] = 0xAA;
        outdata[1] = 0x00;
        // Only the low byte of payloadLength reaches the wire, through the byte cast in
        // sendDataByTransparent.
        outdata[2] = (char) payloadLength;
        for (j = 0; j < payloadLength; j++) {
            outdata[3 + j] = values[j];
        }

        //Checksum, stored in the last byte
        checksumIndex = 3 + payloadLength;
        //2 byte header, 1byte command, length bytes, Do not add last
        //byte, this is checksum
        outdata[checksumIndex] = 0x0;
        for (i = 0; i < payloadLength + 2; i++) {
            outdata[checksumIndex] += outdata[i + 1];// We count begin from second byte
        }
        //Do an unsigned number
        outdata[checksumIndex] &= 0xFF;
        // A sum that is 0 mod 256 gives 0x100 here, which the later byte cast turns into 0.
        outdata[checksumIndex] = (char) (0x100 - outdata[checksumIndex]);

        sendDataByTransparent(outdata,isHead);
    }
    /**
     * Copies each char's low byte into a buffer and queues it as writes to mRx, with 2000 as the
     * transaction's third argument. A 200-byte frame gives chunks of 90, 90 and 20; with isHead
     * each chunk goes through addFirst, otherwise add.
     */
    private void sendDataByTransparent(char[] dataRaw,boolean isHead) {
        ByteBuffer dataBytes;
        byte[] dataBLE, temp;
        int remaining, pos;
        dataBytes = ByteBuffer.allocate(dataRaw.length);
        temp = new byte[dataRaw.length];
        for (int i = 0; i < dataRaw.length; i++) temp[i] = (byte) dataRaw[i];
        dataBytes.put(temp);
        dataBytes.position(0);
        remaining = dataBytes.remaining();

        // split into chunks of at most 90 bytes
        while (remaining != 0) {
            pos = 0;
            int maxVal = Math.min(remaining, 90);
            dataBLE = new byte[maxVal];
            dataBytes.get(dataBLE, pos, maxVal);

            GattTransaction gattTransaction;
            // Before services are found mRx is null and nothing is queued.
            if (mRx == null) {
                return;
            }
            gattTransaction = new GattTransaction(mRx, dataBLE, 2000);
            if (isHead){
                mQueue.addFirst(gattTransaction);
            }else {
                mQueue.add(gattTransaction);
            }

            remaining = dataBytes.remaining();
        }

    }

    /**
     * Returns first followed by second, so {1,2} and {3} give {1,2,3}.
     */
    public static byte[] byteMerger(byte[] first, byte[] second){
        byte[] merged = new byte[first.length+second.length];
        System.arraycopy(first, 0, merged, 0, first.length);
        System.arraycopy(second, 0, merged, first.length, second.length);
        return merged;
    }

    public BleConnectCallBack getConnectCallBack() {
        return mConnectCallBack;
    }

    /**
     * Called by the queue for each transaction. Writes use write-with-response, so
     * onCharacteristicWrite fires and releases the queue; when not connected the write is skipped
     * and only logged.
     */
    @Override
    public void onTransact(GattTransaction t) {
        t.chr.setValue(t.value);
        for (int i = 0; i < t.value.length; i++) {
            t.value[i] = (byte) (t.value[i] & 0xFF);
        }
        if (t.isWrite) {
            t.chr.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            if (isConnected()){
                Log.d(TAG, "onTransact: " + mGatt.getDevice().getName() + " " + HexTool.byteArrayToHexString(t.value));
                mGatt.writeCharacteristic(t.chr);
            }else {
                Log.d(TAG, "onTransact: 蓝牙断开 " + mGatt.getDevice().getName() + " " + HexTool.byteArrayToHexString(t.value));

            }
        } else {
            // A read completes in onCharacteristicRead, which only logs the result.
            mGatt.readCharacteristic(t.chr);
        }
    }
}
