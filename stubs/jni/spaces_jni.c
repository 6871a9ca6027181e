/*
 * Stand-in for the device's native library libspaces_jni, built with gcc for the host.
 * The device's library talks to the platform's user switching and SELinux; the host has
 * neither, so these answer from what the host can tell.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

/* SpacesManagerService.nSwitchSpace: the host has no per-space device state to switch. */
JNIEXPORT jboolean JNICALL
Java_com_lorvadex_android_ssm_service_SpacesManagerService_nSwitchSpace(JNIEnv *env, jclass clazz, jint spaceId)
{
	return spaceId >= 0 ? JNI_TRUE : JNI_FALSE;
}

/* DeviceInfoChecker.checkSELinuxAccess: the host loads no SELinux policy, so nothing is allowed. */
JNIEXPORT jboolean JNICALL
Java_com_lorvadex_android_ssm_service_deviceinfo_DeviceInfoChecker_checkSELinuxAccess(JNIEnv *env, jclass clazz,
		jstring scon, jstring tcon, jstring tclass, jstring perm, jstring objname)
{
	return JNI_FALSE;
}

/* DeviceInfoChecker.checkSELinuxContext: a context is valid when it reads user:role:type:level. */
JNIEXPORT jboolean JNICALL
Java_com_lorvadex_android_ssm_service_deviceinfo_DeviceInfoChecker_checkSELinuxContext(JNIEnv *env, jclass clazz,
		jstring scon)
{
	const char *context = (*env)->GetStringUTFChars(env, scon, NULL);
	int fields = 1;
	int empty = context[0] == '\0' || context[0] == ':';
	for (const char *c = context; *c; c++) {
		if (*c == ':') {
			fields++;
			if (c[1] == '\0' || c[1] == ':')
				empty = 1;
		}
	}
	(*env)->ReleaseStringUTFChars(env, scon, context);
	return fields == 4 && !empty ? JNI_TRUE : JNI_FALSE;
}

/* DeviceInfoChecker.deviceIsEncrypted: true when the root file system sits on a dm-crypt mapping. */
JNIEXPORT jboolean JNICALL
Java_com_lorvadex_android_ssm_service_deviceinfo_DeviceInfoChecker_deviceIsEncrypted(JNIEnv *env, jclass clazz)
{
	char device[512], mountPoint[512];
	jboolean encrypted = JNI_FALSE;
	FILE *mounts = fopen("/proc/mounts", "r");
	if (mounts == NULL)
		return JNI_FALSE;
	while (fscanf(mounts, "%511s %511s %*[^\n]", device, mountPoint) == 2) {
		if (strcmp(mountPoint, "/") == 0 && strncmp(device, "/dev/mapper/", 12) == 0)
			encrypted = JNI_TRUE;
	}
	fclose(mounts);
	return encrypted;
}
