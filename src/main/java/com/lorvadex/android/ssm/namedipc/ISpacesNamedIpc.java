package com.lorvadex.android.ssm.namedipc;

import android.content.pm.FeatureInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.UserHandle;

import com.lorvadex.android.ssm.SpaceDescriptor;
import com.lorvadex.android.ssm.SpaceInfo;

import java.util.Map;

/**
 * Every method carries a SpacesSdkVersion string, and some also SpacesFullIntegrationRequired.
 * Both are retained at runtime, so reflection can read them from each Method.
 */
public interface ISpacesNamedIpc {

    @SpacesSdkVersion("16")
    boolean isSpacePasswordRecoveryEnabled(int spaceId);

    @SpacesSdkVersion("16")
    void setSpacePasswordRecovery(int spaceId, boolean enabled);

    @SpacesSdkVersion("16")
    SpaceInfo createSpace(SpaceDescriptor descriptor);

    @SpacesSdkVersion("16")
    void installApp(Uri sourceApk, UserHandle forUser);

    @SpacesFullIntegrationRequired
    @SpacesSdkVersion("16")
    Map<String, String> getFullDeviceInfo();

    @SpacesFullIntegrationRequired
    @SpacesSdkVersion("16")
    Map<String, String> getQuickDeviceInfo();

    @SpacesFullIntegrationRequired @SpacesSdkVersion("16")
    long configAPN(UserHandle forUser, Bundle apnSettings, int action);

    /**
     * Methods from here on are tagged "17"; those above are tagged "16".
     */
    @SpacesSdkVersion("17")
    int getCameraMode(UserHandle forUser);

    @SpacesSdkVersion("17")
    void setCameraMode(UserHandle forUser, int mode);

    @SpacesSdkVersion("17")
    boolean isDeviceWideCameraDisabled();

    @SpacesSdkVersion("17")
    void setWifiConfig(UserHandle forUser, Bundle config);

    @SpacesSdkVersion("17")
    void clearWifiConfig(UserHandle forUser, boolean deletePasswords);

    @SpacesSdkVersion("17")
    boolean hasSystemFeature(String featureName);

    @SpacesSdkVersion("17")
    FeatureInfo[] getSystemAvailableFeatures();

    @SpacesSdkVersion("17")
    void maskSystemFeature(String featureName);

    @SpacesSdkVersion("17")
    void resetSystemFeatures();

    @SpacesSdkVersion("17")
    void forceSscmConnection(int spaceId, String[] apps);

}
