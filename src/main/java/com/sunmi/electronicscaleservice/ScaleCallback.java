/*
 * Uses the same Binder callback pattern, carrying a scale reading of three ints (net, tare and
 * status) from the service into the app. Stub.asInterface gives the local Stub in-process or a
 * Proxy otherwise. The Proxy parcels the token, net, tare and status in that order and sends them
 * one-way. Stub.onTransact checks the token and reads the three ints back before calling getData.
 */
package com.sunmi.electronicscaleservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface ScaleCallback extends IInterface {
    public abstract void getData(int net, int tare, int status) throws RemoteException;

    public static abstract class Stub extends Binder implements ScaleCallback {
        private static final String DESCRIPTOR = "com.sunmi.electronicscaleservice.ScaleCallback";
        /**
         * The Proxy and onTransact must agree on this code; any other code falls through to
         * Binder's default handling.
         */
        static final int TRANSACTION_getData = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ScaleCallback asInterface(IBinder binder) {
            ScaleCallback callback;
            if (binder == null)
                callback = null;
            else {
                IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
                if ((localInterface != null)
                        && ((localInterface instanceof ScaleCallback)))
                    callback = (ScaleCallback) localInterface;
                else
                    callback = new ScaleCallback.Stub.Proxy(binder);
            }
            return callback;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply,
                                  int flags) throws RemoteException {
            boolean result = true;
            switch (code) {
                case TRANSACTION_getData:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads follow the Proxy's write order; swapping two would hand, for example,
                    // the tare value to net.
                    int net = data.readInt();
                    int tare = data.readInt();
                    int status = data.readInt();
                    getData(net, tare, status);
                    break;
                // Answers a descriptor query by writing the descriptor into the reply.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    break;
                default:
                    result = super.onTransact(code, data, reply, flags);
            }
            return result;
        }

        private static class Proxy implements ScaleCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void getData(int net, int tare, int status) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(net);
                    data.writeInt(tare);
                    data.writeInt(status);
                    // One-way with a null reply, so the sender does not wait for getData to run
                    // and learns nothing of its outcome.
                    this.mRemote.transact(TRANSACTION_getData, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycled in finally so the pooled Parcel is returned even if transact
                    // throws.
                    data.recycle();
                }
            }
        }
    }
}
