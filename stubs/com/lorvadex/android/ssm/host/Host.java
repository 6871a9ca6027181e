// Sets up the host stand-ins: the system uid this app runs as, the platform's system services that
// Robolectric lacks, and fresh state for the stand-ins that shadows answer through (registered in
// robolectric.properties). The start and every test call install() once, so both run against the same host.
package com.lorvadex.android.ssm.host;

import android.app.INotificationManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.os.UserManager;

import com.android.internal.widget.ILockSettings;
import com.lorvadex.android.sscm.ISscmProxyService;
import com.lorvadex.android.sscm.Sscm;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowUserManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import app.installer.ISpaceNotification;
import app.installer.SecurityServiceProxy;

public final class Host {

    /** Users the device holds at most, the owner included (the platform's fw.max_users). */
    public static final int MAX_USERS = 8;

    /** The messaging service the last install() bound; it keeps what it received. */
    public static SscmPlatform sscm;

    private Host() { }

    public static void install() {
        // the manifest's android:sharedUserId="android.uid.system"
        ShadowProcess.setUid(Process.SYSTEM_UID);
        // a device of several users (Robolectric's default is one: UserManager.getMaxSupportedUsers())
        Shadow.<ShadowUserManager>extract(RuntimeEnvironment.getApplication().getSystemService(Context.USER_SERVICE))
                .setMaxSupportedUsers(MAX_USERS);
        PackageManagerPlatform.current = new PackageManagerPlatform();
        ActivityManagerPlatform.current = new ActivityManagerPlatform();
        ShadowServiceManager.addBinderService("lorvadex", SecurityServiceProxy.class, new LorvaDexService());
        ShadowServiceManager.addBinderService("spacenotification", ISpaceNotification.class,
                new SpaceNotificationPlatform());
        ShadowServiceManager.addBinderService("lock_settings", ILockSettings.class,
                new LockSettingsPlatform().asInterface());
        // the phone app's APN table
        Robolectric.setupContentProvider(CarriersProvider.class, "telephony");
        // each test is a new process: the process-wide Sscm starts anew, bound from this application
        ReflectionHelpers.setStaticField(Sscm.class, "instance", null);
        INotificationManager notifications = new NotificationManagerPlatform().service;
        ShadowServiceManager.addBinderService(Context.NOTIFICATION_SERVICE, INotificationManager.class, notifications);
        ReflectionHelpers.setStaticField(NotificationManager.class, "sService", notifications);
        ContactsProvider.install();
        sscm = new SscmPlatform();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ISscmProxyService.class.getName()).setPackage("com.lorvadex.android.sscm.service"),
                new ComponentName("com.lorvadex.android.sscm.service", "com.lorvadex.android.sscm.service.SscmService"),
                sscm);
    }
}
