package app.installer;

import android.content.Context;
import android.content.IIntentReceiver;
import android.content.IIntentSender;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.PackageParser;
import android.content.pm.pkg.FrameworkPackageUserState;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.lorvadex.android.ssm.SpacesManager;
import com.lorvadex.android.ssm.UserUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

/**
 * This class installs an apk file into the current space. It parses the apk and, depending on the state of the apk
 * and its pre-existence, stages and commits it through a PackageInstaller session or reuses the existing installation.
 * @hide
 */
public class AppInstaller {

    private static final String TAG = AppInstaller.class.getSimpleName();
    private Context context;
    private PackageManager packageManager;
    private PackageInstaller packageInstaller;
    private PackageInfo packageInfo;
    // holds state of installation. Installation state is defined by the state of the apk. The state defined as:
    // 0 = "New Install"                          | 1 = "Keep existing installation"
    // 2 = "Reuse of existing, not installed for user" | 3 = "Update of a lower installed version"
    private int installState;
    public String localUri;
    private File apkFile;
    private SpacesManager spacesManager;
    private int sessionId;

    /**
     * <p>Constructor of installer class.
     * @param context context of app to perform installation
     * @param packageManager PackageManager to use for installation
     * @param localUri Local Uri as string for installation
     */
    public AppInstaller(Context context, PackageManager packageManager, String localUri)
    {
        this.context = context;
        this.packageManager = packageManager;
        this.spacesManager = new SpacesManager(context);

        packageInstaller = packageManager.getPackageInstaller();
        this.localUri = localUri;

        apkFile = null;
        packageInfo = null;
        installState = 0;
        sessionId = -1;
    }

    /**
     * <p>Performs an installation depending upon whether the package already exists.
     * It performs the following steps:</p>
     *
     * <ul>
     *     <li>If parseApk() returns STATUS_SUCCESS then</li>
     *     <ul>
     *         <li>If installState is 2 then the existing package is reinstalled.
     *         <li>If installState is 0 or 3 then a session is created, staged and committed.</li>
     *         <li>Marks the package as installed in the space if the installation succeeded</li>
     *         <li>Calls setupApplication() if the installation succeeded</li>
     *     </ul>
     *     <li>Install status is returned.</li>
     * </ul>
     * @return status of installation
     */
    public int install()
    {
        // parse apk
        int status = parseApk();
        if (status == PackageInstaller.STATUS_SUCCESS) {
            // proceed with install
            if(this.installState == 2){
                status = reinstallExisting();
            }
            else if(this.installState == 0 || this.installState == 3){
                status = createSession();
                if(status != PackageInstaller.STATUS_SUCCESS){
                    return status;
                }

                status = stageApk();
                if(status != PackageInstaller.STATUS_SUCCESS){
                    return status;
                }

                status = commitPackage();
                Log.d(TAG, "status of commitPkg = " +status);
            }
            else if (this.installState == 1) {
                // no-op
            }

            // State 1 falls through with the success status from parseApk(), so a kept
            // installation is still marked and gets a shortcut.
            if( status != PackageInstaller.STATUS_SUCCESS){
                Log.d(TAG, "status is not successful = " +status);
            } else {
                // Every successful path marks the package, including state 2, which
                // reinstallExisting() has already marked.
                spacesManager.setPackageInstalledInSpace(packageInfo.packageName, true, UserUtils.getMyUserHandle());
                setupApplication();
            }
        }
        return status;
    }

    /**
     * This method parses the APK specified at localUri string.
     * @return PackageInstaller.STATUS_SUCCESS or PackageInstaller.STATUS_FAILURE_INVALID depending on result of operation
     */
    private int parseApk()
    {
        int status = PackageInstaller.STATUS_SUCCESS;

        // Any failure return from parseApk() leaves installState unchanged and stops install()
        // before a session is created.
        if (localUri == null || localUri.isEmpty()) {
            // Leaves localUri non-null after a rejected call.
            localUri = "";
            Log.w(TAG, "Received invalid local uri string");
            return PackageInstaller.STATUS_FAILURE_INVALID;
        }

        apkFile = new File(localUri);
        if (!apkFile.exists()) {
            Log.e(TAG, "File: " + apkFile.getAbsolutePath() + " does not not exist");
            return PackageInstaller.STATUS_FAILURE_INVALID;
        }
        try {
            PackageParser packageParser = new PackageParser();
            PackageParser.Package parsedPackage = packageParser.parsePackage(apkFile, 0 /* flags not needed */);

            // Before N the manifest digest is not computed by parsePackage. It is reached by
            // reflection, and any reflection failure falls into the general catch as
            // STATUS_FAILURE_INVALID.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                // Computes the manifest digest on releases before N
                Method m = packageParser.getClass().getDeclaredMethod("collectManifestDigest", new Class[]{PackageParser.Package.class});
                m.invoke(packageParser, parsedPackage);
            }

            packageInfo = PackageParser.generatePackageInfo(
                    parsedPackage,
                    null /* gids */,
                    PackageManager.GET_PERMISSIONS /* flags */,
                    0 /* first install time */,
                    0 /* lastUpdateTime */,
                    null /* grantedPermissions */,
                    FrameworkPackageUserState.DEFAULT);
        } catch (PackageParser.PackageParserException e) {
            Log.w(TAG, "Parse error when parsing manifest. Discontinuing installation");
            return PackageInstaller.STATUS_FAILURE_INVALID;
        } catch (Exception e){
            // general exception to catch also NoSuchMethod, IllegalAccess, InvocationTarget exceptions thrown by reflection usage
            Log.w(TAG, "collectManifestDigest: " + e);
            return PackageInstaller.STATUS_FAILURE_INVALID;
        }

        //check that with aliasing it's still our package
        String packageName = this.packageInfo.packageName;
        // A renamed package may be known under a different current name. Both name fields are
        // replaced so the existence lookup, the session, the shortcut and the space marking all
        // use the current name.
        String[] currentPackage = packageManager.canonicalToCurrentPackageNames(new String[]{packageName});
        if (currentPackage != null && currentPackage.length > 0 && currentPackage[0] != null) {
            packageName = currentPackage[0];
            this.packageInfo.packageName = currentPackage[0];
            this.packageInfo.applicationInfo.packageName = currentPackage[0];
        }

        ApplicationInfo existingInfo = null;
        try {
            // GET_UNINSTALLED_PACKAGES makes packages that exist on the device but are not
            // installed for this user visible. Without it they would look new and never reach
            // state 2.
            existingInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
        } catch (PackageManager.NameNotFoundException e) {
            //do nothing
        }

        installState = checkInstallState(existingInfo);

        return status;
    }

    /**
     * Checks the state of installation depending upon the presence of the package
     * @param existingInfo the ApplicationInfo object of the package if installed else it is null
     * @return 0 if a package by the same name doesn't exist or the installation state otherwise
     */
    private int checkInstallState(ApplicationInfo existingInfo){
        if (existingInfo == null) {
            Log.d(TAG, this.packageInfo.packageName + " is a new package");
            // STATUS_SUCCESS is 0, so a new package yields the same value as install state 0 ("New
            // Install").
            return PackageInstaller.STATUS_SUCCESS;
        } else {
            // The version check runs before the FLAG_INSTALLED check, so a higher version counts
            // as an update (3) even when the package is not installed for this user. Only an equal
            // or lower version reaches states 2 and 1.
            if (this.packageInfo.applicationInfo.versionCode > existingInfo.versionCode) {
                Log.d(TAG, this.packageInfo.packageName + " was installed with a lower version");
                return 3;
            }
            else if((existingInfo.flags & ApplicationInfo.FLAG_INSTALLED) == 0){
                Log.d(TAG, this.packageInfo.packageName + " exists but not installed for user");
                return 2;
            }
            else {
                Log.d(TAG, this.packageInfo.packageName + " version: " + existingInfo.versionCode + " was installed. " +
                        "Package with version: "+ this.packageInfo.applicationInfo.versionCode +
                        ". Keeping existing installation");
                return 1;
            }
        }
    }

    /**
     * This method reinstalls a package if it already exists. A reinstall in this context just implies marking the
     * package as installed in the current space.
     * @return PackageInstaller.STATUS_SUCCESS
     */
    private int reinstallExisting() {
        Log.d(TAG, "Re-installing existing app: " + packageInfo.packageName);
        SpacesManager spacesManager = new SpacesManager(context);
        spacesManager.setPackageInstalledInSpace(packageInfo.packageName, true, UserUtils.getMyUserHandle());
        return PackageInstaller.STATUS_SUCCESS;
    }

    /**
     * @return the parsed package info
     */
    public PackageInfo getPackageInfo() {
        return packageInfo;
    }

    /**
     * This method marks the package as installed if needed and fires an intent to create a shortcut for the package.
     */
    private void setupApplication()
    {
        Log.d(TAG, "setupApplication");

        //mark a newly installed or updated package as installed in the space unless it is enabled, default or disabled until used
        int pkgSetting = packageManager.getApplicationEnabledSetting(this.packageInfo.packageName);
        if (pkgSetting != PackageManager.COMPONENT_ENABLED_STATE_ENABLED &&
                pkgSetting != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT &&
                pkgSetting != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED) {
            // Only the disabled and user-disabled settings get past the check above. Among those,
            // only new installs (0) and updates (3) are marked here.
            if(installState == PackageInstaller.STATUS_SUCCESS || installState == 3) {
                spacesManager.setPackageInstalledInSpace(this.packageInfo.packageName, true, UserUtils.getMyUserHandle());
            }
        }

        //finally add a shortcut to the desktop
        fireShortcutIntent();
    }

    /**
     * This method creates a shortcut icon for the newly installed package.
     */
    private void fireShortcutIntent(){
        Intent appLaunch = packageManager.getLaunchIntentForPackage(this.packageInfo.packageName);
        Log.d(TAG, "fireShortcutIntent - launch intent for package: " + appLaunch);

        if (appLaunch != null) {
            Intent launchIntent = new Intent();
            launchIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, appLaunch);
            // Look up the activity info in order to retrieve
            // the label and icon of the launch activity
            ActivityInfo activityInfo = null;
            // The label falls back to the package name and the icon to null when the activity
            // lookup throws NameNotFoundException.
            String label = this.packageInfo.packageName;
            Intent.ShortcutIconResource icon = null;
            try {
                activityInfo = packageManager.getActivityInfo(appLaunch.getComponent(), 0);
                label = activityInfo.loadLabel(packageManager).toString();
                String iconName = packageManager.getResourcesForActivity(appLaunch.getComponent()).getResourceName(activityInfo.getIconResource());
                icon = new Intent.ShortcutIconResource();
                icon.packageName = packageInfo.packageName;
                icon.resourceName = iconName;
            } catch (PackageManager.NameNotFoundException e) {
                //do nothing
            }
            launchIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
            launchIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
            // Asks the launcher not to add a second shortcut when one already exists.
            launchIntent.putExtra("duplicate", false);
            launchIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            // Lets a stopped launcher receive the broadcast.
            launchIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(launchIntent);
        }
    }

    /*
     * The following methods handle the session based installation procedure.
     */

    private int createSession() {
        // MODE_FULL_INSTALL replaces the whole package with the staged apk rather than adding
        // splits to an existing one.
        PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        sessionParams.setAppPackageName(packageInfo.packageName);

        try {
            sessionId = packageInstaller.createSession(sessionParams);
        } catch (IOException e) {
            Log.e(TAG, "Package " +
                    " installation encountered IOException: " + e + " when creating session");
            return PackageInstaller.STATUS_FAILURE;
        } catch (SecurityException e) {
            Log.e(TAG, "Package " +
                    " installation encountered SecurityException: " + e + " when opening session");
            return PackageInstaller.STATUS_FAILURE;
        }

        return PackageInstaller.STATUS_SUCCESS;
    }

    private int stageApk() {
        PackageInstaller.Session session = openSession();
        if (session == null) {
            return PackageInstaller.STATUS_FAILURE;
        }

        Log.i(TAG, "Staging " + localUri);
        InputStream in = null;
        OutputStream out = null;
        long sizeBytes = apkFile.length();

        try {
            in = new FileInputStream(apkFile);
            // The package name is used as the name of the single staged file. The declared length
            // is the file size read before staging.
            out = session.openWrite(packageInfo.packageName,
                    0 /*offsetBytes*/, apkFile.length()/*lengthBytes*/);

            byte[] buffer = new byte[65536];
            int c;
            int bytesRead = 0;
            while ((c = in.read(buffer)) != -1) {
                bytesRead += c;
                out.write(buffer, 0, c);
                // This guard avoids division by zero for an empty file. Example: after 65536 of
                // 262144 bytes the progress is 0.25.
                if (sizeBytes > 0) {
                    float fraction = ((float) bytesRead / (float) sizeBytes);
                    session.setStagingProgress(fraction);
                }
            }
            // Flushes the written bytes to storage before the streams and session are closed, so
            // the later commit sees the whole apk.
            session.fsync(out);
            Log.i(TAG, "Written " + bytesRead + " bytes of " + sizeBytes + " bytes");
        } catch (IOException e) {
            Log.e(TAG, "Staging error " + e);
            return PackageInstaller.STATUS_FAILURE;
        } finally {
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            } catch (IOException e) {
                Log.e(TAG, "Staging error on release " + e);
            }
            // Only this handle is closed. The session remains under sessionId and is reopened by
            // commitPackage().
            session.close();
        }

        return PackageInstaller.STATUS_SUCCESS;
    }

    private int commitPackage() {
        Log.d(TAG, "commitPkg ");
        PackageInstaller.Session session = openSession();
        if (session == null) {
            return PackageInstaller.STATUS_FAILURE;
        }

        final CommitCallback commitCallback = new CommitCallback();
        session.commit(commitCallback.getIntentSender());
        session.close();
        // Blocks until the commit callback delivers a result intent. take() has no timeout. The
        // session was closed first; the commit proceeds on the session id.
        final Intent result = commitCallback.waitForResult();
        final int status = result.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);

        Log.d(TAG, packageInfo.packageName + " installation Details: " + result.getExtras());

        switch (status) {
            case PackageInstaller.STATUS_PENDING_USER_ACTION:
                // A confirm-install request is accepted on the user's behalf. Success is returned
                // at that point, without a further result for the commit.
                return handlePermissionsResult(result.getParcelableExtra(Intent.EXTRA_INTENT));
            case PackageInstaller.STATUS_SUCCESS:
                return PackageInstaller.STATUS_SUCCESS;
            default:
                // 0 is returned when the result carries no legacy status, which is not the
                // downgrade code.
                final int legacyStatus = result.getIntExtra(PackageInstaller.EXTRA_LEGACY_STATUS, 0);
                //a version downgrade keeps the existing installation
                if (legacyStatus == PackageManager.INSTALL_FAILED_VERSION_DOWNGRADE) {
                    // A downgrade rejection keeps the existing installation: the state becomes 1
                    // and success is returned, so install() still marks the package in the space
                    // and setupApplication() skips its own marking.
                    installState = 1;
                    return PackageInstaller.STATUS_SUCCESS;
                } else {
                    return status;
                }
        }
    }

    private PackageInstaller.Session openSession() {
        // sessionId starts at -1, so staging or committing before createSession() succeeds returns
        // null and ends as STATUS_FAILURE.
        if (sessionId <= 0) {
            return null;
        }

        try {
            return packageInstaller.openSession(sessionId);
        } catch (IOException e) {
            Log.e(TAG, "Package " +
                    " openSession encountered IOException: " + e + " when creating session");
            return null;
        } catch (SecurityException e) {
            Log.e(TAG, "Package " +
                    " openSession encountered SecurityException: " + e + " when opening session");
            return null;
        }
    }

    private static class CommitCallback  {
        private final SynchronousQueue<Intent> resultQueue =
                new SynchronousQueue<>();

        private IIntentSender.Stub sender = new IIntentSender.Stub() {
            @Override
            public void send(int code, Intent intent, String resolvedType,
                             IBinder allowlistToken, IIntentReceiver finishedReceiver,
                             String requiredPermission, Bundle options) {
                try {
                    // A SynchronousQueue hands the result only to a waiting taker. If
                    // waitForResult() is not taking within 5 seconds, offer returns false and this
                    // intent is not delivered.
                    resultQueue.offer(intent, 5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        };

        public IntentSender getIntentSender() {
            return new IntentSender((IIntentSender) sender);
        }

        public Intent waitForResult() {
            try {
                return resultQueue.take();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    int handlePermissionsResult(Intent intent) {
        if (intent == null) {
            Log.e(TAG, "PackageInstaller intent is not valid");
        } else if (PackageInstaller.ACTION_CONFIRM_INSTALL.equals(intent.getAction())) {
            //accept permissions
            packageInstaller.setPermissionsResult(sessionId, true /*allowed*/);
            return PackageInstaller.STATUS_SUCCESS;
        } else {
            Log.e(TAG, "Unhandled intent: ");
        }
        return PackageInstaller.STATUS_FAILURE;
    }

}
