/*
 * Declares a second Binder interface whose Stub only receives calls. For each code, onTransact
 * checks the token against this interface's own descriptor, decodes the arguments in order, and
 * calls the subclass with a fresh output Bundle. It then writes the result, a presence flag and
 * the Bundle. The wire layout for isAllowed, sendAnalytics, fetchResult and forceConnections
 * matches the proxy interface. Here, getResponse also reads a trailing retries int, and the second
 * code means notifyEvent.
 */
package com.lorvadex.android.sscm;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface ISscmService extends IInterface {
	public String getResponse(String clientId, String mailboxId,
			String message, int retries, Bundle returnBundle);

	public void notifyEvent(String serviceId, String eventId, int grade,
			Bundle returnBundle);

	public boolean isAllowed(String clientId, String mailboxId,
			Bundle returnBundle);

	public void sendAnalytics(Bundle analyticsData, int events,
			Bundle returnBundle);

	public String fetchResult(Bundle resultRequest, Bundle returnBundle);

	public void forceConnections(int protocol, String[] addresses,
			Bundle returnBundle);

	public static abstract class Stub extends Binder implements ISscmService {
		/**
		 * Differs from the proxy interface's descriptor, so a parcel tokened for that interface
		 * fails enforceInterface here even where transaction numbers coincide.
		 */
		private static final String DESCRIPTOR = "com.lorvadex.android.sscm.ISscmService";

		static final int TRANSACTION_getResponse = IBinder.FIRST_CALL_TRANSACTION;
		/**
		 * Shares its number with queryStatus of the proxy interface; only the descriptor check
		 * keeps the two apart.
		 */
		static final int TRANSACTION_notifyEvent = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_isAllowed = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_sendAnalytics = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_fetchResult = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_forceConnections = IBinder.FIRST_CALL_TRANSACTION + 5;

		public Stub() {
			// Registers this object under DESCRIPTOR for queryLocalInterface lookups.
			this.attachInterface(this, DESCRIPTOR);
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_getResponse: {
				data.enforceInterface(DESCRIPTOR);
				String clientId = data.readString();
				String mailboxId = data.readString();
				String message = data.readString();
				// The retries int follows the three strings, so senders must append it after the
				// message.
				int retries = data.readInt();
				Bundle returnBundle = new Bundle();

				String response = getResponse(clientId, mailboxId, message,
						retries, returnBundle);

				reply.writeNoException();
				reply.writeString(response);
				if (returnBundle != null) {
					reply.writeInt(1);
					returnBundle.writeToParcel(reply,
							Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			case TRANSACTION_notifyEvent: {
				data.enforceInterface(DESCRIPTOR);
				String serviceId = data.readString();
				String eventId = data.readString();
				// Layout is two strings followed by one int; grade is read last.
				int grade = data.readInt();
				Bundle returnBundle = new Bundle();

				notifyEvent(serviceId, eventId, grade, returnBundle);

				reply.writeNoException();
				// The bundle was just created, so the flag is 1 and the Bundle follows, written
				// with the return-value flag.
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
				// True is sent as 1 and false as 0, ahead of the Bundle flag.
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

				// A leading 0 means the caller sent no Bundle, and analyticsData stays null.
				if (data.readInt() != 0) {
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

				// Same presence-flag scheme: with 0 the implementation receives a null request.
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
				// Length-prefixed array; a null array on the sending side yields null here.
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
			// Other codes go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
	}
}
