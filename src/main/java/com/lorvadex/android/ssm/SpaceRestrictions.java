package com.lorvadex.android.ssm;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides a simple way to access all currently active restrictions of a space on a device.
 * <p>
 * Static helper methods are defined which should be sufficient to determine whether a resource
 * is restricted on the current space.
 */
@SuppressWarnings("unused")
public final class SpaceRestrictions {

    private SpaceRestrictions() { }

    /**
     * Returns a list of all restrictions: the default user restrictions, the device
     * restrictions and the space specific restrictions.
     * @return A list of all restrictions.
     */
    public static final List<String> getAllRestrictions() {
        // Concatenates the user, device and space-specific lists in that order without removing
        // duplicates. The device part makes a call to the LorvaDex service.
        List<String> list = new ArrayList<>();
        list.addAll(SpaceRestrictions.getUserRestrictions());
        list.addAll(SpaceRestrictions.getDeviceRestrictions());
        list.addAll(SpaceRestrictions.getSpaceSpecificRestrictions());
        return list;
    }

    /**
     * Returns a list of all our default user restrictions
     * @return A list of all default user restrictions we currently support.
     */
    public static final List<String> getUserRestrictions() {
        // A fresh list is built on every call, so callers may modify it freely.
        List<String> list = new ArrayList<>();
        list.add("no_modify_accounts");
        list.add("no_config_wifi");
        list.add("no_install_apps");
        list.add("no_uninstall_apps");
        list.add("no_share_location");
        list.add("no_install_unknown_sources");
        list.add("no_config_bluetooth");
        list.add("no_usb_file_transfer");
        list.add("no_config_credentials");
        list.add("no_remove_user");
        list.add("no_debugging_features");
        list.add("no_config_vpn");
        list.add("no_config_tethering");
        list.add("no_factory_reset");
        list.add("no_add_user");
        list.add("ensure_verify_apps");
        list.add("no_config_cell_broadcasts");
        list.add("no_config_mobile_networks");
        list.add("no_control_apps");
        list.add("no_physical_media");
        list.add("no_unmute_microphone");
        list.add("no_adjust_volume");
        list.add("no_outgoing_calls");
        list.add("no_sms");
        list.add("no_create_windows");
        list.add("no_cross_profile_copy_paste");
        list.add("no_outgoing_beam");
        return list;
    }

    /**
     * Returns the device restrictions reported by the LorvaDex service.
     * @return A list of device level restrictions.
     */
    public static final List<String> getDeviceRestrictions() {
        // Yields an empty list, never null, when the service is missing or the call fails.
        return LorvaDexExtensions.getUserRestrictions();
    }

    /**
     * Returns a list of all our space specific restrictions.
     * @return A list of all space specific restrictions we currently support.
     */
    public static final List<String> getSpaceSpecificRestrictions() {

        // Built anew on every call. Some entries depend on the SDK level and
        // SpacesManager.isSpacesUnsupported, so the result can differ between devices.
        ArrayList<String> res = new ArrayList<>();

        res.add("ss_ensure_allow_delete_user_data");

        res.add("ss_no_space_notifications");
        res.add("ss_no_space_sharing");
        res.add("ss_no_space_sharing_receive");
        res.add("ss_no_space_sharing_send");

        res.add("ss_ensure_sync_contacts");

        res.add("ss_ensure_stop_space_on_exit");
        res.add("ss_no_space_access");

        res.add("ss_ensure_lock_other_spaces_on_enter");

        res.add("ss_disallow_space_debug");
        res.add("ss_disallow_adb");
        res.add("ss_no_nfc");

        res.add("ss_disallow_add_space");
        res.add("ss_disallow_bluetooth");
        res.add("ss_space_no_delete");
        res.add("ss_disallow_name_change");

        // These two entries also require API 22 (LOLLIPOP_MR1) or later, in addition to the
        // support check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 &&
                !SpacesManager.isSpacesUnsupported()) {
            res.add("ss_ensure_mobile_only");
            res.add("ss_ensure_private_apn_only");
        }

        if (!SpacesManager.isSpacesUnsupported()) {
            res.add("ss_ensure_space_auto_clean");
            res.add("ss_disable_screen_lock");
            res.add("ss_ensure_exclusive_network_access");
        }

        res.add("ss_no_app_management");
        res.add("ss_no_space_sharing");

        return res;
    }

    /**
     * Helper method that returns true if a certain restriction cannot be set on children spaces.
     * It lists all restrictions that may only apply to the space owner. These are for example policies
     * that allow adding or removing users, or administrative policies.
     * @return True, if the policy cannot be changed by the user for a child space. False, if not.
     */
    public static final boolean isOwnerOnlyRestriction(String restriction) {
        // Exact, case-sensitive match. A null argument throws NullPointerException.
        return restriction.equals("ss_disallow_add_space")
                || restriction.equals("no_add_user")
                || restriction.equals("no_factory_reset");
    }

    /**
     * This method is used to filter out restrictions that cannot be set by the current configuration of the product.
     * @return True if the given restriction is supported and can be set. False, if the restriction will not work.
     */
    public static final boolean isSupportedRestriction(String restriction) {
        // Any name other than these two counts as supported, including names that are not
        // restrictions at all.
        return !(restriction.equals("ss_ensure_stop_space_on_exit") ||
                restriction.equals("ss_ensure_space_auto_clean"));
    }

    /**
     * This method is used to resolve complex restrictions that can be set by multiple lower leven restrictions.
     * It is used to multi-plex restrictions of the Android API to other, newly defined SSM restrictions.
     *
     * @param restriction A complex restriction that combines low level restrictions
     * @return Return a list of Android restrictions that are all required to combine to the given
     * complex restriction. Must not be empty, even for simple restrictions.
     */
    public static final String[] expandRestriction(String restriction) {

        String[] result = null;

        // Switching on a null String throws NullPointerException.
        switch(restriction) {
            case "ss_no_app_management":
                result = new String[1];
                result[0] = "no_uninstall_apps";
                break;
            case "ss_no_space_sharing":
                result = new String[2];
                result[0] = "ss_no_space_sharing_receive";
                result[1] = "ss_no_space_sharing_send";
                break;
            case "ss_disallow_space_debug":
                result = new String[2];
                result[0] = "ss_disallow_adb";
                result[1] = "no_debugging_features";
                break;
            // A simple name maps to itself, so the result is never null or empty. Expanded names
            // are not expanded again.
            default:
                result = new String[1];
                result[0] = restriction;
                break;
        }

        return result;
    }

    /**
     * Helper method that returns true if a certain restriction is one of the
     * space specific restrictions.
     */
    public static final boolean isKnownRestriction(String restriction) {
        // Rebuilds the list on every call, so names added only under the SDK or support checks are
        // known only where those hold. Names from getUserRestrictions do not count as known here.
        return SpaceRestrictions.getSpaceSpecificRestrictions().contains(restriction);
    }
}
