/*
 * Wraps ScaleManager for the app's UI, connecting on construction and printing service errors
 * rather than throwing them. A connection flag set by the service callback decides whether getData
 * first pauses before asking the service for readings.
 */
package com.sunmi.test.sunmijspresentation.present;

import android.content.Context;
import android.os.RemoteException;

import com.sunmi.scalelibrary.ScaleManager;

/**
 * 电子秤
 *
 */
public class ScalePresentation {
    private ScaleManager mScaleManager;

    public ScalePresentation(Context con) {
        init(con);
    }

    /**
     * Set to true in onServiceConnected; the disconnect callback leaves it unchanged.
     */
    private Boolean isConnected = false;


    private void init(Context context) {

        mScaleManager = ScaleManager.getInstance(context);
        mScaleManager.connectService(new ScaleManager.ScaleServiceConnection() {
            @Override
            public void onServiceConnected() {
                isConnected = true;
            }

            @Override
            public void onServiceDisconnect() {
            }
        });

    }

    public void getData(final ScaleCallback callback) {
        try {

            // If the bind has not completed yet, waits 500 ms once and then continues whether or
            // not it has.
            if (!isConnected) {
                Thread.sleep(500);
            }

            if (mScaleManager != null) {
                mScaleManager.getData(
                        new com.sunmi.electronicscaleservice.ScaleCallback.Stub() {
                            @Override
                            public void getData(int net, int tare, int status) {

                                if (callback != null) {
                                    callback.getData(net, tare, status);
                                }
                            }

                        });
            }
        } catch (Exception e) {
            // The catch covers InterruptedException from the sleep, RemoteException, and
            // NullPointerException when the service is still null.
            e.printStackTrace();
        }
    }


    public void tare() {

        if (mScaleManager != null) {

            try {
                mScaleManager.tare();
            } catch (RemoteException | NullPointerException e) {
                // NullPointerException: the scale service is not connected
                e.printStackTrace();
            }
        }
    }

    public void zero() {

        if (mScaleManager != null) {

            try {
                mScaleManager.zero();
            } catch (RemoteException | NullPointerException e) {
                // NullPointerException: the scale service is not connected
                e.printStackTrace();
            }
        }
    }

    public void cancel() {

        if (mScaleManager != null) {

            try {
                // Catches only RemoteException, because cancelGetData itself does nothing when the
                // service is null.
                mScaleManager.cancelGetData();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

}
