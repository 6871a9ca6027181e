// Sets up the host stand-ins: registers the platform's system services that Robolectric lacks.
// The start and every test call install() once, so both run against the same host.
package com.lorvadex.android.ssm.host;

import com.android.internal.widget.ILockSettings;

import org.robolectric.shadows.ShadowServiceManager;

import app.installer.ISpaceNotification;
import app.installer.SecurityServiceProxy;

public final class Host {

    private Host() { }

    public static void install() {
        ShadowServiceManager.addBinderService("lorvadex", SecurityServiceProxy.class, new LorvaDexService());
        ShadowServiceManager.addBinderService("spacenotification", ISpaceNotification.class,
                new SpaceNotificationPlatform());
        ShadowServiceManager.addBinderService("lock_settings", ILockSettings.class,
                new LockSettingsPlatform().asInterface());
    }
}
