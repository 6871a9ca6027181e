/*
 * Installs the package files named in an intent extra, one at a time, and broadcasts each result.
 * Before the batch it lifts this user's app-install restriction and turns off the package verifier
 * setting, noting in two flags what it changed. Afterwards it restores only what those flags
 * record, and onDestroy runs the same restore as a fallback. Results are sent with a permission,
 * so only receivers holding it get them.
 */
package com.lorvadex.android.ssm.service.packageinstaller;

import android.app.IntentService;
import android.content.Intent;
import android.os.UserManager;
import android.provider.Settings;
import android.util.Log;

import com.lorvadex.android.ssm.SpacesManager;
import com.lorvadex.android.ssm.UserUtils;

import java.util.ArrayList;

import app.installer.AppInstaller;

/**
 * Installs the package files passed in the intent and broadcasts the result of each installation.
 */
public class SpacesPackageInstallService extends IntentService {
    private static final String TAG = SpacesPackageInstallService.class.getSimpleName();
    private static boolean DEBUG = true;

    private SpacesManager spacesManager;
    /**
     * Installers waiting to run; onHandleIntent fills it and processPackages drains it from the
     * front.
     */
    private ArrayList<AppInstaller> pendingPackages = new ArrayList<AppInstaller>();
    private boolean isProcessing = false;
    /**
     * True only while this service has itself cleared DISALLOW_INSTALL_APPS, so restoring never
     * adds a restriction that was not there before.
     */
    private boolean installRestrictionSet = false;
    /**
     * Set only after the verifier setting was written to "0"; it stays set if the write back to
     * "1" fails, so a later restore call tries again.
     */
    private boolean verifierDisabled = false;

    public SpacesPackageInstallService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        spacesManager = new SpacesManager(this);

        if (DEBUG) Log.d(TAG, "onCreate");

        // With redelivery on, an intent whose handling is cut off by the process dying is
        // delivered again after a restart.
        setIntentRedelivery(true);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (DEBUG) Log.d(TAG, "onHandleIntent");

        final String[] fileNames = intent.getStringArrayExtra(
                "com.lorvadex.android.intent.extra.PACKAGES_FILE_NAMES");

        // One installer per file name; for example, an extra holding two names queues two
        // installs, which run and report in that order.
        for (int i = 0; i < fileNames.length; ++i) {
            AppInstaller app = new AppInstaller(this, getPackageManager(), fileNames[i]);
            pendingPackages.add(app);
        }

        processPackages();
    }

    @Override
    public void onDestroy() {
        // Puts back anything still disabled when the service is torn down; the flags make this do
        // nothing once processPackages has already restored.
        restoreInstallRestrictions();
        super.onDestroy();
    }

    private void processPackages() {
        if (isProcessing) {
            Log.i(TAG, "Package installsion has already started");
            return;
        }
        if (DEBUG) Log.d(TAG, "processPackages");

        // Set before the restrictions are touched, so a reentrant call returns early instead of
        // disabling them a second time.
        isProcessing = true;

        disableInstallRestrictions();

        while (!pendingPackages.isEmpty()) {
            // Taking index 0 keeps the order in which the file names arrived.
            AppInstaller currentPackage = pendingPackages.remove(0);
            final int result = currentPackage.install();
            publishResult(result, currentPackage);
        }

        restoreInstallRestrictions();
        isProcessing = false;
    }

    private void publishResult(int result, AppInstaller installer) {
        if (DEBUG) Log.d(TAG, "publishResult");

        Intent callback = new Intent("com.lorvadex.android.intent.PACKAGE_INSTALL_RESULT");

        callback.putExtra("com.lorvadex.android.intent.extra.PACKAGE_FILE_NAME",
                installer.localUri);
        callback.putExtra("com.lorvadex.android.intent.extra.PACKAGE_INSTALL_RESULT",
                result);
        // The package name is added only when the installer has package info; otherwise receivers
        // get just the file and the result code.
        if (installer.getPackageInfo() != null) {
            callback.putExtra("com.lorvadex.android.intent.extra.PACKAGE_NAME",
                    installer.getPackageInfo().packageName);
        }

        sendBroadcast(callback, "com.lorvadex.android.permission.INSTALL_PACKAGES");
    }

    /**
     * Disable any possible install restriction  temporarily
     */
    private void disableInstallRestrictions() {


        if (spacesManager.hasSpaceRestriction(UserManager.DISALLOW_INSTALL_APPS,
                UserUtils.getMyUserHandle())) {
            spacesManager.clearSpaceRestriction(UserManager.DISALLOW_INSTALL_APPS,
                    UserUtils.getMyUserHandle());
            installRestrictionSet = true;
        }

        // temporarily disable the package verifier while installing
        if (Settings.Secure.getInt(getContentResolver(),
                "package_verifier_enable",
                1) == 1) {
            if (DEBUG) Log.d(TAG, "Disabling package verifier temporarily");
            // A missing setting reads as 1 (enabled) and is then written as "0"; the flag is set
            // only if that write succeeds.
            if (Settings.Secure.putString(getContentResolver(),
                    "package_verifier_enable", "0")) {
                verifierDisabled = true;
            }

        }
    }

    /**
     * Restore install restrictions if it has been previously disabled
     */
    private void restoreInstallRestrictions() {
        if (installRestrictionSet) {
            spacesManager.addSpaceRestriction(UserManager.DISALLOW_INSTALL_APPS,
                    UserUtils.getMyUserHandle());

            installRestrictionSet = false;
        }

        // Restore if we have disabled it before
        if (verifierDisabled) {
            if (Settings.Secure.putString(getContentResolver(),
                    "package_verifier_enable", "1")) {
                if (DEBUG) Log.d(TAG, "Package verifier re-enabled.");
                verifierDisabled = false;
            }
        }
    }
}
