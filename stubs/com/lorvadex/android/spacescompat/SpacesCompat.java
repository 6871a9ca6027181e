// Stands in for the platform's compat library (/system/framework/libspacescompat.jar), whose
// SpacesCompat class SpacesManager loads by name to bind to SpacesManagerService. On the classpath,
// DexClassLoader's parent finds it.
package com.lorvadex.android.spacescompat;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * bindService delivers the connection on a thread of its own, never the caller's, as SpacesManager's
 * fallback does: its callers block until onServiceConnected.
 */
public class SpacesCompat {

	private static final Handler handler;

	static {
		HandlerThread thread = new HandlerThread("SpacesCompat");
		thread.start();
		handler = new Handler(thread.getLooper());
	}

	public boolean bindService(Context context, Intent service, ServiceConnection connection, int flags) {
		return context.bindService(service, flags, handler::post, connection);
	}
}
