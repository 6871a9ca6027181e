/*
 * Captures intents delivered through a binder intent-sender stub and hands each one over a
 * synchronous queue, so a thread taking from that queue receives the intent directly.
 */
package com.lorvadex.android.ssm.service.packageinstaller;

import android.content.IIntentReceiver;
import android.content.IIntentSender;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

public class LocalIntentReceiver {
	private final SynchronousQueue<Intent> intentQueue =
		new SynchronousQueue<Intent>();

	private IIntentSender.Stub sender = new IIntentSender.Stub() {
		@Override
		public void send(int code, Intent intent, String resolvedType,
			IBinder whitelistToken, IIntentReceiver finishedReceiver,
			String requiredPermission, Bundle options) {
			try {
				// A SynchronousQueue holds nothing: offer waits up to five seconds for a taker and
				// drops the intent if none arrives in that time.
				intentQueue.offer(intent, 5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	};
}
