/*
 * The scale service's binder interface, in the AIDL shape: a Stub that the service side extends,
 * and a Proxy that callers get from asInterface when the service lives in another process. Each
 * method maps to one transaction code. The Proxy writes the interface token and at most one int or
 * binder argument, and onTransact reads them in the same order and runs the method. The reply
 * holds the no-exception marker, followed for some methods by an int or an int array. Both sides
 * must agree on the descriptor, the codes and the argument order, or calls reach the wrong method
 * or fail enforceInterface.
 */
package com.sunmi.electronicscaleservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the scale service that ScaleManager binds to: weight readings through a
 * ScaleCallback, tare, zero, anti-jitter, seal state, acceleration, firmware version and restart.
 */
public abstract interface ScaleService extends IInterface {
    public abstract void getData(ScaleCallback callback) throws RemoteException;

    public abstract void setAntiJitter(int mode) throws RemoteException;

    public abstract void cancelGetData() throws RemoteException;

    public abstract void tare() throws RemoteException;

    public abstract void digitalTare(int tare) throws RemoteException;

    public abstract int readSealState() throws RemoteException;

    public abstract void zero() throws RemoteException;

    public abstract int[] readAcceleData() throws RemoteException;

    public abstract int getFirmwareVersion() throws RemoteException;

    public abstract void restart() throws RemoteException;

    public static abstract class Stub extends Binder implements ScaleService {
        /**
         * The Proxy writes this as the interface token and onTransact checks it with
         * enforceInterface; queryLocalInterface also matches on it.
         */
        private static final String DESCRIPTOR = "com.sunmi.electronicscaleservice.ScaleService";
        /**
         * The codes run from 1 to 10 with no gaps, and both onTransact's range check and its
         * default branch depend on that.
         */
        static final int TRANSACTION_getData = 1;
        static final int TRANSACTION_setAntiJitter = 2;
        static final int TRANSACTION_cancelGetData = 3;
        static final int TRANSACTION_tare = 4;
        static final int TRANSACTION_digitalTare = 5;
        static final int TRANSACTION_readSealState = 6;
        static final int TRANSACTION_zero = 7;
        static final int TRANSACTION_readAcceleData = 8;
        static final int TRANSACTION_getFirmwareVersion = 9;
        static final int TRANSACTION_restart = 10;

        public Stub() {
            // Registers this object under DESCRIPTOR, so asInterface on its own binder returns it
            // directly instead of a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object when the service lives in this
         * process, otherwise a Proxy that marshals each call over the binder.
         */
        public static ScaleService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if ((localInterface != null) && (localInterface instanceof ScaleService)) {
                return (ScaleService) localInterface;
            }
            return new ScaleService.Stub.Proxy(binder);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply,
                                  int flags) throws RemoteException {
            // The framework's descriptor query, answered without reading an interface token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside 1 to 10 go to Binder's own handling.
            if (code < TRANSACTION_getData || code > TRANSACTION_restart) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws SecurityException if the caller's token is not DESCRIPTOR.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_getData:
                    // The callback arrives as a binder and is wrapped by ScaleCallback.Stub, so
                    // the service can call back across processes.
                    getData(ScaleCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_setAntiJitter:
                    setAntiJitter(data.readInt());
                    break;
                case TRANSACTION_cancelGetData:
                    cancelGetData();
                    break;
                case TRANSACTION_tare:
                    tare();
                    break;
                case TRANSACTION_digitalTare:
                    digitalTare(data.readInt());
                    break;
                case TRANSACTION_readSealState:
                    // Methods with a result write it after the no-exception marker and return
                    // here; void methods break to the shared marker below.
                    int sealState = readSealState();
                    reply.writeNoException();
                    reply.writeInt(sealState);
                    return true;
                case TRANSACTION_zero:
                    zero();
                    break;
                case TRANSACTION_readAcceleData:
                    int[] acceleData = readAcceleData();
                    reply.writeNoException();
                    reply.writeIntArray(acceleData);
                    return true;
                case TRANSACTION_getFirmwareVersion:
                    int firmwareVersion = getFirmwareVersion();
                    reply.writeNoException();
                    reply.writeInt(firmwareVersion);
                    return true;
                default:
                    // After the range check only code 10 can reach this branch, so it is restart.
                    restart();
            }
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements ScaleService {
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
             * Sends one two-way call with an optional int or binder argument and hands back the
             * reply, its exception already checked; the caller recycles it.
             */
            private Parcel call(int code, Integer arg, IBinder binder) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The int goes right after the token, which is where onTransact reads
                    // setAntiJitter's mode and digitalTare's tare.
                    if (arg != null) {
                        data.writeInt(arg);
                    }
                    // The binder is written only for getData, and onTransact reads a binder right
                    // after the token, so getData must pass a null int.
                    if (code == TRANSACTION_getData) {
                        data.writeStrongBinder(binder);
                    }
                    // Flag 0 makes this a two-way call that waits for the reply.
                    this.mRemote.transact(code, data, reply, 0);
                    // Rethrows any exception the service side wrote into the reply.
                    reply.readException();
                    return reply;
                } finally {
                    // Only data is recycled here; reply goes back to the caller, which must
                    // recycle it.
                    data.recycle();
                }
            }

            public void getData(ScaleCallback callback) throws RemoteException {
                // A null callback is sent as a null binder.
                call(TRANSACTION_getData, null, callback != null ? callback.asBinder() : null).recycle();
            }

            public void setAntiJitter(int mode) throws RemoteException {
                call(TRANSACTION_setAntiJitter, mode, null).recycle();
            }

            public void cancelGetData() throws RemoteException {
                call(TRANSACTION_cancelGetData, null, null).recycle();
            }

            public void tare() throws RemoteException {
                call(TRANSACTION_tare, null, null).recycle();
            }

            public void digitalTare(int tare) throws RemoteException {
                call(TRANSACTION_digitalTare, tare, null).recycle();
            }

            public int readSealState() throws RemoteException {
                Parcel reply = call(TRANSACTION_readSealState, null, null);
                int sealState = reply.readInt();
                reply.recycle();
                return sealState;
            }

            public void zero() throws RemoteException {
                call(TRANSACTION_zero, null, null).recycle();
            }

            public int[] readAcceleData() throws RemoteException {
                Parcel reply = call(TRANSACTION_readAcceleData, null, null);
                // createIntArray gives null if the service wrote a null array.
                int[] acceleData = reply.createIntArray();
                reply.recycle();
                return acceleData;
            }

            public int getFirmwareVersion() throws RemoteException {
                Parcel reply = call(TRANSACTION_getFirmwareVersion, null, null);
                int firmwareVersion = reply.readInt();
                reply.recycle();
                return firmwareVersion;
            }

            public void restart() throws RemoteException {
                call(TRANSACTION_restart, null, null).recycle();
            }
        }
    }
}
