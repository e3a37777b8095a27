/*
 * Keeps one process-wide manager that binds to the scale service by package and action and
 * forwards calls to it. connectService stores the listener and starts the bind. Once the system
 * calls onServiceConnected, mService holds the service interface, the listener is told, and each
 * wrapper method passes straight through. Until then, and after a disconnect, mService is null, so
 * callers should wait for onServiceConnected before calling anything but cancelGetData. onDestroy
 * unbinds and clears the singleton, so the next getInstance builds a fresh manager.
 */
package com.sunmi.scalelibrary;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.sunmi.electronicscaleservice.ScaleCallback;
import com.sunmi.electronicscaleservice.ScaleService;

/*
 *
 * 类名：ScaleManager
 * 功能：管理ScaleService电子秤服务的连接与调用
 *
 *
 */
public class ScaleManager {

    private Context mContext;

    private ScaleService mService;

    private ScaleServiceConnection mScaleServiceConnection;

    private static ScaleManager instance;

    private ScaleManager(Context mContext) {
        // Holds the application context, not the caller's, so the singleton does not keep an
        // Activity alive after it finishes.
        this.mContext = mContext.getApplicationContext();
    }


    public static ScaleManager getInstance(Context mContext) {
        // Only the first call's context is used; later calls return the existing instance and
        // ignore theirs.
        if (instance == null)
            instance = new ScaleManager(mContext);
        return instance;
    }

    /**
     * 初始化监听类
     * @param connection
     */
    public void connectService(ScaleServiceConnection connection) {
        if (connection == null){
            throw  new NullPointerException();
        }
        // Replaces any earlier listener, so only the last one passed here is notified.
        this.mScaleServiceConnection = connection;
        bindService();
    }

    /**
     * 每个需要此服务的都需要bind到服务上，内部每个调用ScaleService的需要接口，可以使用ScaleManager管理
     */
    private void bindService() {
        Intent intent = new Intent();
        intent.setPackage("com.sunmi.electronicscaleservice");
        intent.setAction("com.sunmi.scaleservice");
        // BIND_AUTO_CREATE starts the service if it is not running; the result arrives later
        // through mConnection, not from this call.
        mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            mService = ScaleService.Stub.asInterface(iBinder);
            if (mScaleServiceConnection != null) {
                mScaleServiceConnection.onServiceConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            if (mScaleServiceConnection != null) {
                mScaleServiceConnection.onServiceDisconnect();
            }
        }
    };

    /**
     * activity退出时要释放掉
     */
    public void onDestroy() {
        // The null check makes a second onDestroy on the same object do nothing, since the first
        // clears mConnection.
        if (null != mConnection) {
            mContext.unbindService(mConnection);
            mConnection = null;
            instance = null;
        }
    }

    /**
     * 读取重量的方法
     *
     * @param callback callback将数据回调给上层APP
     * @throws RemoteException ;
     */
    public void getData(ScaleCallback.Stub callback) throws RemoteException {
        mService.getData(callback);
    }

    /**
     * 设置防抖
     *
     * @param mode 防抖模式;
     * @throws RemoteException
     */
    public void setAntiJitter(int mode) throws RemoteException {
        mService.setAntiJitter(mode);
    }

    /**
     *  退出称重的界面的时候需要停止读秤
     *
     */
    public void cancelGetData() throws RemoteException {
        // The only wrapper that checks mService for null, so it does nothing before connecting or
        // after a disconnect.
        if(mService != null) {
            mService.cancelGetData();
        }
    }

    /**
     * 去皮
     *
     * @throws RemoteException
     */
    public void tare() throws RemoteException {
        mService.tare();
    }

    /**
     * 数字去皮
     *
     * @param tare 皮重;
     * @throws RemoteException;
     */
    public void digitalTare(int tare) throws RemoteException {
        mService.digitalTare(tare);
    }

    /**
     *  读校准印状态
     *
     * @return 校准印状态；
     * @throws RemoteException;
     */
    public int readSealState() throws RemoteException {
        return mService.readSealState();
    }

    /**
     * 置零
     *
     * @throws RemoteException
     */
    public void zero() throws RemoteException {
        mService.zero();
    }

    /**
     * 获取加速度
     *
     * @return 加速度值
     * @throws RemoteException
     */
    public int[] readAcceleData() throws RemoteException {
        return mService.readAcceleData();
    }

    /**
     * 获取固件版本号
     *
     * @return 固件版本号
     * @throws RemoteException
     */
    public int getFirmwareVersion() throws RemoteException {
        return mService.getFirmwareVersion();
    }

    /**
     * 重启
     *
     * @throws RemoteException
     */
    public void restart() throws RemoteException {
        mService.restart();
    }

    /**
     * 链接成功和断开链接回调接口
     */
    public interface ScaleServiceConnection {
        void onServiceConnected();

        void onServiceDisconnect();
    }
}
