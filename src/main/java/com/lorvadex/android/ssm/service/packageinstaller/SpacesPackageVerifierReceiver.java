/*
 * Answers package-verification broadcasts. When the install being verified was started by this
 * app's own package, it tells PackageManager to allow it; requests from any other installer get no
 * reply from here. Broadcasts that a package was verified are only logged.
 */
package com.lorvadex.android.ssm.service.packageinstaller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

public class SpacesPackageVerifierReceiver extends BroadcastReceiver {
	private static final String TAG = SpacesPackageVerifierReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.lorvadex.android.intent.action.PACKAGE_NEEDS_VERIFICATION".equals(intent.getAction())) {

			// -1 stands in for a missing verification id.
			int verificationId = intent.getIntExtra(PackageManager.EXTRA_VERIFICATION_ID, -1);
			String initiatingPackage = intent
					.getStringExtra(PackageManager.EXTRA_VERIFICATION_INSTALLER_PACKAGE);
			String packageVerified = intent
					.getStringExtra(PackageManager.EXTRA_VERIFICATION_PACKAGE_NAME);

			Log.d(TAG, "Verifying if package " + packageVerified
					+ " is being installed by the SpacesPackageInstaller");

			// Calling equals on this context's package name means a null installer extra just
			// fails the check rather than throwing.
			if (context.getPackageName().equals(initiatingPackage)) {
				Log.d(TAG, String.format(
						"%s is being installed by SpacesPackageInstaller. Setting to: VERIFICATION_ALLOW",
						packageVerified));
				context.getPackageManager().verifyPendingInstall(verificationId,
						PackageManager.VERIFICATION_ALLOW);
			}

		} else if (Intent.ACTION_PACKAGE_VERIFIED.equals(intent.getAction())) {
			String packageVerified = intent.getDataString();
			Log.d(TAG, "Package verified: " + packageVerified);

		}
	}

}
