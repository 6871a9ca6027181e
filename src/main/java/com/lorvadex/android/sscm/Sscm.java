package com.lorvadex.android.sscm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * This class provides client-side access to functions of the SSCM service.
 * 
 * An object of this class can be obtained by calling {@link
 * #getInstance(Context)}.
 */
public class Sscm {
	private static Sscm instance;

	// Bundle key under which the service returns an exception
	public static final String EXCEPTION_KEY = "EXCEPTION_KEY";

	/**
	 * The capacity of 1 lets onServiceConnected hand exactly one binder to the waiting
	 * acquireService call.
	 */
	final BlockingQueue<ISscmProxyService> serviceQueue = new LinkedBlockingQueue<ISscmProxyService>(
			1);
	ServiceConnection connection = new ServiceConnection() {

		// Known local interface is automatically used by RPC system for calls
		// between the same process
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			try {
				// put blocks if an earlier binder was never taken. An interrupt drops this binder,
				// which leaves acquireService waiting on take.
				serviceQueue.put(ISscmProxyService.Stub.asInterface(service));
			} catch (InterruptedException ignore) {
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	private Context context;

	private Sscm(Context context) {
		this.context = context;
	}

	/**
	 * Returns an instance of Sscm.
	 * 
	 * @param context
	 *            A component context. Cannot be null.
	 * @return Sscm service instance
	 */
	public static Sscm getInstance(Context context) {
		// The context is checked inside the lock. Only the first caller's context is kept, and
		// later contexts are ignored.
		synchronized (Sscm.class) {
			if (context == null) {
				throw new IllegalArgumentException("Context cannot be null");
			}
			if (instance == null) {
				instance = new Sscm(context);
			}
			return instance;
		}
	}

	/**
	 * Sends analytics to SSCM.
	 * 
	 * @param analyticsData
	 *            A {@link Bundle} representing the analytics data to be sent to
	 *            SSCM.
	 * @param events
	 *            Analytics events value passed to the service.
	 * @throws IOException
	 */
	public synchronized void sendAnalytics(Bundle analyticsData, int events)
			throws IOException {
		ISscmProxyService proxy = acquireService();

		Bundle returnBundle = new Bundle();
		try {
			proxy.sendAnalytics(analyticsData, events, returnBundle);
		} catch (RemoteException e) {
			throw new IOException("Error send analytics to SSCM service.", e);
		} finally {
			// The service is unbound after every call, so each call binds again through
			// acquireService.
			context.unbindService(connection);
		}

		// The service reports failures inside the bundle rather than throwing across the binder.
		// IOException is rethrown as is, and any other type becomes an AssertionError.
		Exception exception = (Exception) returnBundle
				.getSerializable(EXCEPTION_KEY);

		if (exception != null) {
			if (exception instanceof IOException) {
				throw (IOException) exception;
			}

			throw new AssertionError("Unknown exception thrown by SSCM.",
					exception);
		}
	}

	/**
	 * Forces connections to SSCM mailboxes based on a given protocol.
	 * 
	 * @param protocol
	 *            The protocol under which the connections should be forced
	 * @param mailboxIds
	 *            An array of mailbox IDs to force the connections on
	 * @throws IOException
	 */
	public synchronized void forceConnections(int protocol, String[] mailboxIds)
			throws IOException {
		ISscmProxyService proxy = acquireService();

		Bundle returnBundle = new Bundle();
		try {
			proxy.forceConnections(protocol, mailboxIds, returnBundle);
		} catch (RemoteException e) {
			throw new IOException(
					"Error forcing connections for SSCM mailboxes.", e);
		} finally {
			context.unbindService(connection);
		}

		Exception exception = (Exception) returnBundle
				.getSerializable(EXCEPTION_KEY);

		if (exception != null) {
			if (exception instanceof IOException) {
				throw (IOException) exception;
			}

			throw new AssertionError("Unknown exception thrown by SSCM.",
					exception);
		}
	}

	/**
	 * Binds and then blocks until onServiceConnected delivers the binder. The connection callback
	 * arrives on the main thread, so waiting here from the main thread would never return.
	 */
	private ISscmProxyService acquireService() throws IOException {
		Looper myLooper = Looper.myLooper();
		if (myLooper != null && myLooper == context.getMainLooper()) {
			throw new IllegalStateException(
					"Cannot call register from main thread");
		}

		Intent intent = new Intent(ISscmProxyService.class.getName());
		// An explicit package restricts the intent to that service package.
		intent.setPackage("com.lorvadex.android.sscm.service");
		if (!context.bindService(intent, connection,
				Context.BIND_AUTO_CREATE)) {
			throw new AssertionError("Could not bind to SscmService");
		}

		try {
			// There is no timeout, so this blocks indefinitely if the service never connects.
			return serviceQueue.take();
		} catch (InterruptedException e) {
			context.unbindService(connection);
			throw new IOException("Error registering with SSCM service.", e);
		}

	}
}
