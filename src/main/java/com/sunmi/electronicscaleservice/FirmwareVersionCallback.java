/*
 * Defines a Binder callback through which one process hands an int firmware version to another.
 * The receiving side subclasses Stub and implements getFirmwareVersion. The sending side gets its
 * object from Stub.asInterface: the same Stub when both are in one process, or a Proxy wrapping
 * the remote binder otherwise. A Proxy call parcels the interface token and the int and sends them
 * one-way. The remote Stub's onTransact checks the token, reads the int back and calls
 * getFirmwareVersion.
 */
package com.sunmi.electronicscaleservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface FirmwareVersionCallback extends IInterface {
    public abstract void getFirmwareVersion(int firmwareVersion) throws RemoteException;

    public static abstract class Stub extends Binder implements FirmwareVersionCallback {
        /**
         * Both sides must use the same descriptor: the Proxy writes it as the interface token, and
         * enforceInterface on the Stub rejects a parcel whose token differs.
         */
        private static final String DESCRIPTOR = "com.sunmi.electronicscaleservice.FirmwareVersionCallback";
        /**
         * Equal to IBinder.FIRST_CALL_TRANSACTION, the lowest code free for user calls.
         */
        static final int TRANSACTION_getFirmwareVersion = 1;

        public Stub() {
            // Registers this object under the descriptor so that queryLocalInterface in the same
            // process finds it and asInterface can skip the Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        public static FirmwareVersionCallback asInterface(IBinder binder) {
            FirmwareVersionCallback callback;
            if (binder == null)
                callback = null;
            else {
                // Non-null only when the binder lives in this process; the call then goes straight
                // to the Java object without parceling.
                IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
                if ((localInterface != null)
                        && ((localInterface instanceof FirmwareVersionCallback)))
                    callback = (FirmwareVersionCallback) localInterface;
                else
                    callback = new FirmwareVersionCallback.Stub.Proxy(
                            binder);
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
                // The Proxy sends the same code, so renumbering one side breaks the other.
                case TRANSACTION_getFirmwareVersion:
                    data.enforceInterface(DESCRIPTOR);
                    int firmwareVersion = data.readInt();
                    getFirmwareVersion(firmwareVersion);
                    break;
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    break;
                default:
                    result = super.onTransact(code, data, reply,
                            flags);
            }
            return result;
        }

        private static class Proxy implements FirmwareVersionCallback {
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

            /**
             * The call is one-way (FLAG_ONEWAY) with a null reply, so it returns without waiting and
             * cannot report the callee's result.
             */
            public void getFirmwareVersion(int firmwareVersion) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(firmwareVersion);
                    this.mRemote.transact(TRANSACTION_getFirmwareVersion, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Runs in finally so the pooled Parcel from obtain is returned even when
                    // transact throws.
                    data.recycle();
                }
            }
        }
    }
}
