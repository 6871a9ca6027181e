// Stands in for the platform's package installer at a session's write, staging progress and commit
// (PackageInstaller.Session): Robolectric's session drops the bytes written to it, has no session
// service for the progress and answers a commit with no result. Registered in robolectric.properties (shadows=); the rest of the session and of
// PackageInstaller stays Robolectric's.
package com.lorvadex.android.ssm.host;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.PackageParser;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.RemoteException;
import android.os.UserHandle;
import android.os.UserManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * As PackageManagerService: what is written to the session is staged as the package's APK, and its
 * staging progress is the session's progress (Robolectric's SessionInfo); the commit
 * parses it and installs it for the installer's user unless the user has DISALLOW_INSTALL_APPS
 * (Robolectric's PackageManager then knows the package, its activities and its resources, and the
 * package-manager stand-in has it installed for the user). The result (EXTRA_STATUS,
 * EXTRA_LEGACY_STATUS, EXTRA_PACKAGE_NAME) goes to the commit's status receiver from another thread.
 */
@Implements(value = PackageInstaller.Session.class, isInAndroidSdk = false)
public class PackageInstallerPlatform extends ShadowPackageInstaller.ShadowSession {

	private File staged;

	@Implementation
	@Override
	protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) throws IOException {
		// Name, offset and length are ignored here, and each call starts a new file, so only the
		// last stream written is installed; the platform keeps every named file of a session, as
		// with split APKs.
		staged = Files.createTempFile(RuntimeEnvironment.getTempDirectory().createIfNotExists("app"),
				"base", ".apk").toFile();
		return new FileOutputStream(staged);
	}

	@Implementation
	protected void setStagingProgress(float progress) {
		ShadowPackageInstaller installer = ReflectionHelpers.getField(this, "shadowPackageInstaller");
		installer.setSessionProgress(ReflectionHelpers.getField(this, "sessionId"), progress);
	}

	@Implementation
	@Override
	protected void commit(IntentSender statusReceiver) {
		Intent result = new Intent();
		int legacyStatus = install(UserHandle.myUserId(), result);
		result.putExtra(PackageInstaller.EXTRA_LEGACY_STATUS, legacyStatus);
		result.putExtra(PackageInstaller.EXTRA_STATUS, PackageManager.installStatusToPublicStatus(legacyStatus));
		new Thread(() -> {
			try {
				statusReceiver.getTarget().send(0, result, null, null, null, null, null);
			} catch (RemoteException e) {
				// the installer is gone
			}
		}).start();
	}

	private int install(int userId, Intent result) {
		UserManager userManager = RuntimeEnvironment.getApplication().getSystemService(UserManager.class);
		if (userManager.hasUserRestriction(UserManager.DISALLOW_INSTALL_APPS, UserHandle.of(userId))) {
			return PackageManager.INSTALL_FAILED_USER_RESTRICTED;
		}
		if (staged == null) {
			return PackageManager.INSTALL_FAILED_INVALID_APK;
		}
		PackageParser.Package parsed;
		try {
			parsed = new PackageParser().parsePackage(staged, 0);
		} catch (PackageParser.PackageParserException e) {
			return e.error;
		}
		parsed.applicationInfo.sourceDir = staged.getPath();
		parsed.applicationInfo.publicSourceDir = staged.getPath();
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackageInternal(parsed);
		AssetManager assets = new AssetManager();
		assets.addAssetPath(staged.getPath());
		ShadowPackageManager.resources.put(parsed.packageName, new Resources(assets, null, null));
		if (PackageManagerPlatform.current != null) {
			PackageManagerPlatform.current.install(parsed.packageName, userId);
		}
		result.putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, parsed.packageName);
		return PackageManager.INSTALL_SUCCEEDED;
	}
}
