// Stands in for the messaging service (SSCM), another app, which the host binds for the action and
// package that com.lorvadex.android.sscm.Sscm names. It records what it receives.
package com.lorvadex.android.ssm.host;

import android.os.Bundle;
import android.os.IBinder;

import com.lorvadex.android.sscm.ISscmProxyService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps each analytics upload and each forced connection; the calls this program never makes are
 * refused.
 */
public class SscmPlatform extends ISscmProxyService.Stub {

	/** The analytics bundles received, oldest first. */
	public final List<Bundle> analytics = new CopyOnWriteArrayList<>();
	/** Each forced connection as its protocol followed by its addresses. */
	public final List<String> forcedConnections = new CopyOnWriteArrayList<>();

	@Override
	public IBinder asBinder() {
		return this;
	}

	@Override
	public void sendAnalytics(Bundle analyticsData, int events, Bundle returnBundle) {
		analytics.add(analyticsData);
	}

	@Override
	public void forceConnections(int protocol, String[] addresses, Bundle returnBundle) {
		forcedConnections.add(protocol + ":" + String.join(",", addresses));
	}

	@Override
	public String getResponse(String clientId, String mailboxId, String message, Bundle returnBundle) {
		throw new UnsupportedOperationException("getResponse");
	}

	@Override
	public void queryStatus(String clientId, String mailboxId, Bundle returnBundle) {
		throw new UnsupportedOperationException("queryStatus");
	}

	@Override
	public boolean isAllowed(String clientId, String mailboxId, Bundle returnBundle) {
		throw new UnsupportedOperationException("isAllowed");
	}

	@Override
	public String fetchResult(Bundle resultRequest, Bundle returnBundle) {
		throw new UnsupportedOperationException("fetchResult");
	}
}
