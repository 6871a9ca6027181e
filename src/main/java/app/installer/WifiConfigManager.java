package app.installer;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps each space's Wi-Fi networks in the host's WifiManager.
 *
 * A config bundle holds "ssid" (required), "password" (optional) and "security": "open", "wep"
 * or "psk" (WPA/WPA2 personal); without "security" it is "psk" when a password is given, otherwise
 * "open". "wep" and "psk" need a password. Setting a network the space already has under the same
 * SSID replaces it.
 *
 * The network ids of each space and its Wi-Fi enabled state are kept in the "spaces_wifi"
 * preferences.
 */
public class WifiConfigManager {

    private static final String TAG = WifiConfigManager.class.getSimpleName();

    private final WifiManager wifiManager;
    private final SharedPreferences prefs;

    public WifiConfigManager(Context context) {
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        prefs = context.getSharedPreferences("spaces_wifi", Context.MODE_PRIVATE);
    }

    /**
     * Adds the network the bundle describes and records it as the space's.
     */
    public void setWifiConfig(int user, Bundle config) {
        String ssid = config.getString("ssid");
        if (ssid == null) {
            Log.e(TAG, "setWifiConfig - no ssid for user " + user);
            return;
        }
        String password = config.getString("password");
        // An explicit "security" wins over the default. With "open", a given password is ignored.
        String security = config.getString("security", password != null ? "psk" : "open");

        WifiConfiguration wc = new WifiConfiguration();
        // WifiConfiguration takes ASCII SSIDs and keys in double quotes, so Home is stored as
        // "Home" with the quotes.
        wc.SSID = quote(ssid);
        if ("open".equals(security)) {
            wc.setSecurityParams(WifiConfiguration.SECURITY_TYPE_OPEN);
        } else if ("psk".equals(security) && password != null) {
            wc.setSecurityParams(WifiConfiguration.SECURITY_TYPE_PSK);
            wc.preSharedKey = quote(password);
        } else if ("wep".equals(security) && password != null) {
            wc.setSecurityParams(WifiConfiguration.SECURITY_TYPE_WEP);
            // The key goes in slot 0, and slot 0 is the one used to transmit.
            wc.wepKeys[0] = quote(password);
            wc.wepTxKeyIndex = 0;
        } else {
            Log.e(TAG, "setWifiConfig - bad security or missing password for user " + user);
            return;
        }

        int netId = wifiManager.addNetwork(wc);
        if (netId == WifiConfiguration.INVALID_NETWORK_ID) {
            Log.e(TAG, "setWifiConfig - could not add network for user " + user);
            return;
        }
        // disableOthers is false, so the space's other networks stay enabled.
        wifiManager.enableNetwork(netId, false);

        Set<String> ids = getNetworkIds(user);
        // The space's earlier network with the same SSID is replaced by the new one.
        for (WifiConfiguration existing : wifiManager.getConfiguredNetworks()) {
            String id = Integer.toString(existing.networkId);
            // Only networks recorded for this space are removed. Another space's network with the
            // same SSID stays, because ids.remove is false for it. The new netId is skipped so the
            // network just added survives.
            if (existing.networkId != netId && wc.SSID.equals(existing.SSID) && ids.remove(id)) {
                wifiManager.removeNetwork(existing.networkId);
            }
        }
        ids.add(Integer.toString(netId));
        // Write the set back: the copy from getNetworkIds is not the stored one.
        prefs.edit().putStringSet(networksKey(user), ids).commit();
    }

    /**
     * Clears the space's Wi-Fi config. With deletePasswords the space's networks are removed from
     * WifiManager, with their passwords; without, only the space's record of them is dropped and
     * the networks stay saved.
     */
    public void clearWifiConfig(int user, boolean deletePasswords) {
        if (deletePasswords) {
            for (String id : getNetworkIds(user)) {
                // The ids were written with Integer.toString, so they parse back as ints.
                wifiManager.removeNetwork(Integer.parseInt(id));
            }
        }
        // The record is dropped whether or not the networks were removed.
        prefs.edit().remove(networksKey(user)).commit();
    }

    /**
     * Records whether Wi-Fi is on for the space, and turns Wi-Fi on or off now only when the space
     * is the current one.
     */
    public void setWifiEnabledForUser(int user, boolean enabled) {
        // The state is recorded for every space, even when Wi-Fi is not switched now.
        prefs.edit().putBoolean(String.format("user_%d_wifi_enabled", user), enabled).commit();
        if (ActivityManager.getCurrentUser() == user) {
            wifiManager.setWifiEnabled(enabled);
        }
    }

    /**
     * Forgets a removed space: its Wi-Fi config is cleared as clearWifiConfig does, and its
     * enabled state dropped.
     */
    public void onSpaceRemoved(int user, boolean deletePasswords) {
        clearWifiConfig(user, deletePasswords);
        prefs.edit().remove(String.format("user_%d_wifi_enabled", user)).commit();
    }

    /** A copy: the set the preferences return must not be changed. */
    private Set<String> getNetworkIds(int user) {
        // With no entry the result is an empty set, never null.
        return new HashSet<String>(prefs.getStringSet(networksKey(user), new HashSet<String>()));
    }

    private static String networksKey(int user) {
        return String.format("user_%d_networks", user);
    }

    private static String quote(String s) {
        return "\"" + s + "\"";
    }
}
