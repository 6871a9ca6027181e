/*
 * Defines a Binder IPC contract of six calls that each send inputs to a service and get back an
 * output Bundle, and for some calls also a String or boolean. Callers obtain an implementation
 * through Stub.asInterface. It returns the local object when the binder lives in the same process;
 * otherwise it wraps the binder in BinderProxy, which marshals arguments into a Parcel and calls
 * transact. On the receiving side Stub.onTransact decodes the same layout, calls the subclass's
 * implementation with a fresh Bundle, and writes the results back. Proxy and stub must write and
 * read fields in exactly the same order, keyed by the transaction codes and the interface
 * descriptor.
 */
package com.lorvadex.android.sscm;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface ISscmProxyService extends IInterface {
	public String getResponse(String clientId, String mailboxId,
			String message, Bundle returnBundle) throws RemoteException;

	public void queryStatus(String clientId, String mailboxId,
			Bundle returnBundle) throws RemoteException;

	public boolean isAllowed(String clientId, String mailboxId,
			Bundle returnBundle) throws RemoteException;

	public void sendAnalytics(Bundle analyticsData, int events,
			Bundle returnBundle) throws RemoteException;

	public String fetchResult(Bundle resultRequest, Bundle returnBundle)
			throws RemoteException;

	public void forceConnections(int protocol, String[] addresses,
			Bundle returnBundle) throws RemoteException;

	public static abstract class Stub extends Binder implements ISscmProxyService {
		private static class BinderProxy implements ISscmProxyService {
			/**
			 * Remote binder that every call is forwarded to; set once at construction.
			 */
			private IBinder binder;

			BinderProxy(IBinder binder) {
				this.binder = binder;
			}

			@Override
			public IBinder asBinder() {
				return binder;
			}

			@Override
			public String getResponse(String clientId, String mailboxId,
					String message, Bundle returnBundle) throws RemoteException {
				// Both parcels come from the shared pool and are recycled in the finally block,
				// even when transact or readException throws.
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					// The token lets the stub's enforceInterface reject a parcel meant for another
					// interface; the three strings must follow in the order the stub reads them.
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(clientId);
					data.writeString(mailboxId);
					data.writeString(message);

					// Flags 0 make this a blocking two-way call, so reply holds the stub's answer
					// when transact returns.
					binder.transact(TRANSACTION_getResponse, data, reply, 0);

					// Rethrows an exception the stub reported in the reply header before any
					// result field is read; the stub writes that header with writeNoException.
					reply.readException();
					String response = reply.readString();

					// A non-zero int marks that a Bundle follows; it is read into the caller's
					// returnBundle, so callers must pass a non-null Bundle.
					if (reply.readInt() != 0) {
						returnBundle.readFromParcel(reply);
					}

					return response;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void queryStatus(String clientId, String mailboxId,
					Bundle returnBundle) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(clientId);
					data.writeString(mailboxId);

					binder.transact(TRANSACTION_queryStatus, data, reply, 0);

					reply.readException();
					if (reply.readInt() != 0) {
						returnBundle.readFromParcel(reply);
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public boolean isAllowed(String clientId, String mailboxId,
					Bundle returnBundle) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(clientId);
					data.writeString(mailboxId);

					binder.transact(TRANSACTION_isAllowed, data, reply, 0);

					reply.readException();
					// The boolean travels as an int, 1 for true and 0 for false, and precedes the
					// Bundle flag, matching the stub's write order.
					boolean response = reply.readInt() != 0;

					if (reply.readInt() != 0) {
						returnBundle.readFromParcel(reply);
					}

					return response;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void sendAnalytics(Bundle analyticsData, int events,
					Bundle returnBundle) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Null is encoded as a single 0 with no Bundle body; otherwise 1 is followed
					// by the Bundle, and the stub mirrors this before it reads events.
					if (analyticsData != null) {
						data.writeInt(1);
						analyticsData.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					data.writeInt(events);

					binder.transact(TRANSACTION_sendAnalytics, data, reply, 0);

					reply.readException();

					if (reply.readInt() != 0) {
						returnBundle.readFromParcel(reply);
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public String fetchResult(Bundle resultRequest, Bundle returnBundle)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (resultRequest != null) {
						data.writeInt(1);
						resultRequest.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}

					binder.transact(TRANSACTION_fetchResult, data, reply, 0);

					reply.readException();
					String resultResponse = reply.readString();

					if (reply.readInt() != 0) {
						returnBundle.readFromParcel(reply);
					}

					return resultResponse;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void forceConnections(int protocol, String[] addresses,
					Bundle returnBundle) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(protocol);
					// The array travels with a length prefix; the stub rebuilds it with
					// createStringArray.
					data.writeStringArray(addresses);

					binder.transact(TRANSACTION_forceConnections, data, reply,
							0);

					reply.readException();
					if (reply.readInt() != 0) {
						returnBundle.readFromParcel(reply);
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}

		/**
		 * Written as the interface token on every call and returned for INTERFACE_TRANSACTION;
		 * both sides must use the same string.
		 */
		private static final String DESCRIPTOR = "com.lorvadex.android.sscm.ISscmProxyService";
		/**
		 * Codes run consecutively from FIRST_CALL_TRANSACTION; proxy and stub must agree on each
		 * number, so changing one changes the wire protocol.
		 */
		static final int TRANSACTION_getResponse = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_queryStatus = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_isAllowed = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_sendAnalytics = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_fetchResult = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_forceConnections = IBinder.FIRST_CALL_TRANSACTION + 5;

		public Stub() {
			// Registers this object under DESCRIPTOR so that queryLocalInterface can hand it
			// directly to in-process callers.
			this.attachInterface(this, DESCRIPTOR);
		}

		public static ISscmProxyService asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}

			// A non-null result means the binder belongs to this process, so calls go straight to
			// the object without parceling.
			IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
			if (iface != null && iface instanceof ISscmProxyService) {
				return (ISscmProxyService) iface;
			}

			// Otherwise each call is marshalled across processes through the proxy.
			return new BinderProxy(binder);
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			// Lets Binder clients ask which interface this binder implements.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_getResponse: {
				// Throws SecurityException if the parcel's token is not this DESCRIPTOR.
				data.enforceInterface(DESCRIPTOR);
				String clientId = data.readString();
				String mailboxId = data.readString();
				String message = data.readString();
				// The incoming parcel carries no Bundle for this argument; the implementation
				// fills a fresh one, which is sent back as the output.
				Bundle returnBundle = new Bundle();

				String response = getResponse(clientId, mailboxId, message,
						returnBundle);

				// Writes the no-exception header that the proxy's readException consumes before
				// the result.
				reply.writeNoException();
				reply.writeString(response);
				// The bundle was just created, so the flag written is 1; this pairs with the
				// proxy's check that a Bundle follows.
				if (returnBundle != null) {
					reply.writeInt(1);
					returnBundle.writeToParcel(reply,
							Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			case TRANSACTION_queryStatus: {
				data.enforceInterface(DESCRIPTOR);
				String clientId = data.readString();
				String mailboxId = data.readString();
				Bundle returnBundle = new Bundle();

				queryStatus(clientId, mailboxId, returnBundle);

				reply.writeNoException();
				if (returnBundle != null) {
					reply.writeInt(1);
					returnBundle.writeToParcel(reply,
							Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			case TRANSACTION_isAllowed: {
				data.enforceInterface(DESCRIPTOR);
				String clientId = data.readString();
				String mailboxId = data.readString();
				Bundle returnBundle = new Bundle();

				boolean result = isAllowed(clientId, mailboxId, returnBundle);

				reply.writeNoException();
				// The boolean goes out as an int before the Bundle flag, in the order the proxy
				// reads.
				reply.writeInt(result ? 1 : 0);
				if (returnBundle != null) {
					reply.writeInt(1);
					returnBundle.writeToParcel(reply,
							Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			case TRANSACTION_sendAnalytics: {
				data.enforceInterface(DESCRIPTOR);

				Bundle analyticsData = null;

				if (data.readInt() != 0) {
					// Reads the Bundle only when the presence flag is set, then reads the events
					// int that follows it.
					analyticsData = Bundle.CREATOR.createFromParcel(data);
				}
				int events = data.readInt();
				Bundle returnBundle = new Bundle();

				sendAnalytics(analyticsData, events, returnBundle);

				reply.writeNoException();
				if (returnBundle != null) {
					reply.writeInt(1);
					returnBundle.writeToParcel(reply,
							Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			case TRANSACTION_fetchResult: {
				data.enforceInterface(DESCRIPTOR);

				Bundle resultRequest = null;

				if (data.readInt() != 0) {
					resultRequest = Bundle.CREATOR.createFromParcel(data);
				}
				Bundle returnBundle = new Bundle();

				String resultResponse = fetchResult(resultRequest, returnBundle);

				reply.writeNoException();
				reply.writeString(resultResponse);
				if (returnBundle != null) {
					reply.writeInt(1);
					returnBundle.writeToParcel(reply,
							Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			case TRANSACTION_forceConnections: {
				data.enforceInterface(DESCRIPTOR);
				int protocol = data.readInt();
				// Rebuilds the array from its length prefix; a null array written by the proxy
				// comes back as null.
				String[] addresses = data.createStringArray();
				Bundle returnBundle = new Bundle();

				forceConnections(protocol, addresses, returnBundle);

				reply.writeNoException();
				if (returnBundle != null) {
					reply.writeInt(1);
					returnBundle.writeToParcel(reply,
							Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			}
			// Unknown codes fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

	}
}
