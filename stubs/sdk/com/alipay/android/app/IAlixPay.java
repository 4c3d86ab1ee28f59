/*
 * Stand-in for the pay service interface of the outside Alipay secure-pay app (package
 * com.alipay.android.app), which is not part of this project: only what MobileSecurePayer calls.
 * The app is absent here, so only a test's own binder answers it.
 */
package com.alipay.android.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAlixPay extends IInterface {

	/** Pays the signed order; answers "resultStatus={..};memo={..};result={..}". */
	String Pay(String orderInfo) throws RemoteException;

	/** The service's side; asInterface gives the caller's side of a bound service. */
	abstract class Stub extends Binder implements IAlixPay {
		static final String DESCRIPTOR = "com.alipay.android.app.IAlixPay";
		static final int TRANSACTION_PAY = IBinder.FIRST_CALL_TRANSACTION;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public IBinder asBinder() {
			return this;
		}

		public static IAlixPay asInterface(final IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IAlixPay) {
				return (IAlixPay) local;
			}
			return new IAlixPay() {
				public IBinder asBinder() {
					return binder;
				}

				public String Pay(String orderInfo) throws RemoteException {
					Parcel data = Parcel.obtain();
					Parcel reply = Parcel.obtain();
					try {
						data.writeInterfaceToken(DESCRIPTOR);
						data.writeString(orderInfo);
						binder.transact(TRANSACTION_PAY, data, reply, 0);
						reply.readException();
						return reply.readString();
					} finally {
						reply.recycle();
						data.recycle();
					}
				}
			};
		}
	}
}
