/*
 * Gathers device integrity signals into string maps keyed by DeviceInfoType property names. The
 * signals are SELinux enforcement and policy probes through native calls, the presence of su
 * binaries and other listed files, the owner and mode of system directories, and encryption
 * through a native call. getNetworkInfo adds one more signal: whether any socket in the kernel's
 * /proc/net tables is reachable. To get it, getNetworkInfo starts from getDeviceInfo, parses each
 * /proc/net file into ProcNetEntry records and filters them through WHITELISTED_ADDRESSES.
 * Listening TCP entries are then probed with a real connect. No mutable state is shared between
 * checks, so every call recomputes every value.
 */
package com.lorvadex.android.ssm.service.deviceinfo;

import android.content.Context;
import android.os.SELinux;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Pattern;

public class DeviceInfoChecker {

    /**
     * Each constant's propertyName is the key under which getDeviceInfo or getNetworkInfo stores
     * that result, and the stored value is the text produced by Boolean.toString.
     */
    public enum DeviceInfoType {
        SELINUX_ENFORCED("selinuxEnforced", Boolean.class),
        HAS_FINGERPRINT_HARDWARE("hasFingerprintHardware", Boolean.class),
        HAS_SU_IN_PATHS("hasSUInPath", Boolean.class),
        DEVICE_IS_ENCRYPTED("deviceIsEncrypted", Boolean.class),
        HAS_BANNED_FILES("hasBannedFiles", Boolean.class),
        ENROLLED_FINGERPRINTS("enrolledFingerprints", Integer.class),
        HAS_ILLEGAL_ACCESS("hasIllegalAccess", Boolean.class),
        HAS_ACCESSIBLE_LISTENING_PORT("hasAccessibleListeningPort", Boolean.class);

        private final String propertyName;
        private final Class valueType;

        private DeviceInfoType(String propertyName, Class valueType) {
            this.propertyName = propertyName;
            this.valueType = valueType;
        }

        public String getPropertyName() {
            return propertyName;
        }
    }

    private static final String TAG = DeviceInfoChecker.class.getSimpleName();
    /**
     * Matching an entry excludes a socket from being reported, as isWhitelisted
     * shows. Entries take three forms: "host:port", "host uid" and "host:port uid", matched
     * against the strings built in hasAccessiblePort.
     */
    private static final List<String> WHITELISTED_ADDRESSES;

    static {
        WHITELISTED_ADDRESSES = new ArrayList<String>(6);
        WHITELISTED_ADDRESSES.add("0.0.0.0:5555");
        WHITELISTED_ADDRESSES.add("0.0.0.0:9101");
        WHITELISTED_ADDRESSES.add("0.0.0.0:9551");
        WHITELISTED_ADDRESSES.add("0.0.0.0:9552");
        WHITELISTED_ADDRESSES.add("10.0.2.15:5555");
        WHITELISTED_ADDRESSES.add("127.0.0.1:5037");
        WHITELISTED_ADDRESSES.add("0.0.0.0 1020");
        WHITELISTED_ADDRESSES.add("0.0.0.0 10000");
        WHITELISTED_ADDRESSES.add("127.0.0.1 10000");
        WHITELISTED_ADDRESSES.add(":: 1002");
        WHITELISTED_ADDRESSES.add(":: 1020");
    }

    Context context;

    public DeviceInfoChecker(Context context) {
        this.context = context;
    }

    public Map<String, String> getNetworkInfo() {
        Map<String, String> info = new HashMap<String, String>();

        // Get common properties
        info.putAll(getDeviceInfo());

        boolean hasAccessibleListeningPorts;
        try {
            // The order runs loopback TCP listeners (IPv4, then IPv6), then non-loopback TCP
            // listeners, then non-loopback UDP sockets in state 07. The first file reporting true
            // skips the rest, so later files are neither read nor probed. A missing file throws
            // FileNotFoundException, an IOException, which reaches the catch and reports false.
            hasAccessibleListeningPorts = hasAccessiblePort("/proc/net/tcp", true, false)
                    || hasAccessiblePort("/proc/net/tcp6", true, false)
                    || hasAccessiblePort("/proc/net/tcp", true, true)
                    || hasAccessiblePort("/proc/net/tcp6", true, true)
                    || hasAccessiblePort("/proc/net/udp", false, true)
                    || hasAccessiblePort("/proc/net/udp6", false, true);
        } catch (IOException e) {
            Log.e(TAG, "Failed to call hasAccessiblePort");
            hasAccessibleListeningPorts = false;
        }

        info.put(DeviceInfoType.HAS_ACCESSIBLE_LISTENING_PORT.getPropertyName(), Boolean.toString(hasAccessibleListeningPorts));

        return info;
    }

    /**
     * Runs every check synchronously on each call. HAS_ILLEGAL_ACCESS is the negation of
     * arePartitionPermissionsValid, so a missing partition directory reports true while a stat
     * error reports false.
     */
    public Map<String,String> getDeviceInfo() {
        Map<String, String> info = new HashMap<String, String>();

        info.put(DeviceInfoType.SELINUX_ENFORCED.getPropertyName(), Boolean.toString(checkSelinuxPolicy()));
        info.put(DeviceInfoType.HAS_BANNED_FILES.getPropertyName(), Boolean.toString(hasBannedFiles()));
        info.put(DeviceInfoType.HAS_SU_IN_PATHS.getPropertyName(), Boolean.toString(hasSuInPath()));
        info.put(DeviceInfoType.HAS_FINGERPRINT_HARDWARE.getPropertyName(), Boolean.toString(hasFingerprintHardware()));
        info.put(DeviceInfoType.ENROLLED_FINGERPRINTS.getPropertyName(), Boolean.toString(hasEnrolledFingerprints()));
        info.put(DeviceInfoType.HAS_ILLEGAL_ACCESS.getPropertyName(), Boolean.toString(!arePartitionPermissionsValid()));
        info.put(DeviceInfoType.DEVICE_IS_ENCRYPTED.getPropertyName(), Boolean.toString(deviceIsEncrypted()));

        return info;
    }

    /**
     * Callers pass wantListening here, which is true only for the TCP files. 0A is the kernel's
     * TCP listen state and 07 its close state, which UDP sockets without a connected peer show.
     */
    private static boolean isListenState(String inState, boolean tcp) {
        return (tcp ? "0A" : "07").equals(inState);
    }

    private static boolean isWhitelisted(String address) {
        return matchesAny(WHITELISTED_ADDRESSES, address);
    }

    /**
     * Pattern.quote turns the entry into a literal, and Pattern.matches needs the whole needle to
     * match, so this amounts to an exact string comparison. An empty list returns false.
     */
    private static boolean matchesAny(List<String> haystack, String needle) {
        for (String entry : haystack) {
            if (Pattern.matches(Pattern.quote(entry), needle)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Succeeds only if a TCP connection is established within 5000 ms. Any IOException, including
     * a timeout or refusal, yields false. The socket is closed on both paths, with close errors
     * ignored, so each probe can block the caller for up to five seconds.
     */
    private boolean canConnect(InetAddress inAddress, int port) {
        Socket socket = new Socket();
        boolean result = false;

        try {
            socket.connect(new InetSocketAddress(inAddress, port), 5000);
            result = true;
        } catch (IOException e) {
            result = false;
        } finally {
            try {
                socket.close();
            } catch (IOException e) { }
        }

        return result;
    }

    /**
     * Reports true if any entry in the file is in the wanted state, matches no
     * WHITELISTED_ADDRESSES entry, and is loopback or non-loopback as asked. Listening entries must
     * also accept a TCP connect. All entries are scanned even after a match.
     */
    private boolean hasAccessiblePort(String procNetFilename, boolean wantListening, boolean wantNonlocal) throws FileNotFoundException, UnknownHostException {
        boolean found = false;

        List<ProcNetEntry> entries = ProcNetEntry.parseProcNetFile(procNetFilename);

        for (ProcNetEntry entry : entries) {
            String hostAndPort = entry.address.getHostAddress() + ":" + entry.port;
            String plainHostUid = entry.address.getHostAddress() + " " + entry.uid;
            String hostPortAndUid = hostAndPort + " " + entry.uid;

            // ^ binds tighter than &&, so the loopback test is a term of its own. With
            // wantNonlocal false only loopback entries pass, and with true only non-loopback ones.
            // canConnect runs last, and only for listening entries that passed every cheaper test.
            if (isListenState(entry.state, wantListening) && // In the expected state
                !isWhitelisted(hostAndPort) && !isWhitelisted(plainHostUid) && !isWhitelisted(hostPortAndUid) && // Not on whitelist
                entry.address.isLoopbackAddress() ^ wantNonlocal && // Loopback or not, as requested
                (!wantListening || canConnect(entry.address, entry.port))) { // Port is accessible
                found = true;
            }
        }

        return found;
    }

    /**
     * Expected owner and mode: /system and /system/app belong to uid and gid 0 with 0755
     * (rwxr-xr-x), and /data/app to uid and gid 1000 with 0771. The && chain stops at the first
     * mismatch.
     */
    private boolean arePartitionPermissionsValid() {
        return (checkPermissions(new File("/system"), 0, 0, OsConstants.S_IRWXU | OsConstants.S_IRGRP | OsConstants.S_IXGRP | OsConstants.S_IROTH | OsConstants.S_IXOTH)
                && checkPermissions(new File("/system/app"), 0, 0, OsConstants.S_IRWXU | OsConstants.S_IRGRP | OsConstants.S_IXGRP | OsConstants.S_IROTH | OsConstants.S_IXOTH)
                && checkPermissions(new File("/data/app"), 1000, 1000, OsConstants.S_IRWXU | OsConstants.S_IRWXG | OsConstants.S_IXOTH));
    }

    private boolean checkPermissions(File file, int gid, int uid, int permissions) {
        try {
            // A missing path counts as invalid, unlike a stat failure, which the catch below
            // treats as valid.
            if (!file.exists()) {
                Log.w(TAG, file.getAbsolutePath() + " does not exist! ");
                return false;
            }

            StructStat stat = Os.stat(file.getAbsolutePath());

            // Only the 0777 permission bits are compared, so file-type, setuid and sticky bits are
            // ignored. The match is still exact: a /system at 0775 fails against 0755.
            return stat.st_uid == uid && stat.st_gid == gid && ((OsConstants.S_IRWXU | OsConstants.S_IRWXG | OsConstants.S_IRWXO) & stat.st_mode) == permissions;
        } catch (ErrnoException e) {
            // Assume that things are OK in the case of error
            return true;
        }
    }

    private boolean checkSelinuxPolicy() {
        // Enforcing mode is required before any policy probe. The native checks then run in order,
        // and the first failing one returns false.
        if (!SELinux.isSELinuxEnforced()) {
            return false;
        }

        // Zygote must not be allowed to access run-as
        if (checkSELinuxAccess("u:r:zygote:s0", "u:object_r:runas_exec:s0", "file", "getattr", "/system/bin/run-as")) {
            return false;
        }

        // Check valid contexts
        if (checkSELinuxContext("any_value")) {
            // A true result for the placeholder "any_value" is read as the context check accepting
            // arbitrary strings, so the policy fails here. The zygote context, by contrast, must
            // pass.
            return false;
        } else if (!checkSELinuxContext("u:r:zygote:s0")) {
            return false;
        }

        return true;
    }

    private boolean hasBannedFiles() {
        String[] bannedFiles = new String[] { "/dev/socket/init_runit",
                "/dev/socket/fotabinder",
                "/sbin/su",
                "/system/bin/su",
                "/system/sbin/su",
                "/system/xbin/su",
                "/vendor/bin/su"
        };
        // Stops at the first listed path that exists; existence alone counts, whatever the file
        // type or permissions.
        for (String file : bannedFiles) {
            if (new File(file).exists()) {
                return true;
            }
        }

        return false;
    }

    private boolean hasSuInPath() {
        String path = System.getenv("PATH");

        if (path == null) {
            return false;
        }

        // Each PATH directory is checked for an entry named su. For example, PATH
        // "/sbin:/system/bin" probes /sbin/su, then /system/bin/su, stopping at the first hit.
        for (String pathEntry : path.split(":")) {
            if (new File(pathEntry, "su").exists()) {
                return true;
            }
        }

        return false;
    }


    public boolean hasFingerprintHardware() {
        return false;
    }

    public boolean hasEnrolledFingerprints() {
        return false;
    }

    /**
     * Holds one socket row of a /proc/net tcp or udp table: the local address and port, the raw
     * hex state and the owning uid. The remote address is not kept.
     */
    private static class ProcNetEntry {
        private final InetAddress address;
        private final int port;
        private final String state;
        private final int uid;

        private ProcNetEntry(InetAddress address, int port, String state, int uid) {
            this.address = address;
            this.port = port;
            this.state = state;
            this.uid = uid;
        }

        /**
         * Reads the whole file and closes the Scanner in finally. A missing file throws
         * FileNotFoundException before any entry is built. The column header row begins with "sl"
         * and is skipped.
         */
        private static List<ProcNetEntry> parseProcNetFile(String filename) throws FileNotFoundException, UnknownHostException {
            List<ProcNetEntry> result = new ArrayList<ProcNetEntry>();
            File netFile = new File(filename);

            Scanner scanner = null;

            try {
                scanner = new Scanner(netFile);
                while (scanner.hasNextLine()) {
                    String line = scanner.nextLine().trim();

                    if (line.startsWith("sl")) {
                        // Skip header
                        continue;
                    }

                    String[] fields = line.split("\\s+");
                    String state = fields[3];
                    int uid = Integer.parseInt(fields[7]);
                    InetAddress address = decodeAddress(fields[1].split(":")[0]);
                    int port = Integer.parseInt(fields[1].split(":")[1], 16);

                    result.add(new ProcNetEntry(address, port, state, uid));
                }
            } finally {
                if (scanner != null) {
                    scanner.close();
                }
            }

            return result;
        }

        private static InetAddress decodeAddress(String addressStr) throws UnknownHostException {
            int length = addressStr.length();

            // Only the 8-digit IPv4 and 32-digit IPv6 forms are accepted; any other length throws
            // IllegalArgumentException carrying the length.
            if (length != 8 && length != 32) {
                throw new IllegalArgumentException("" + length);
            }

            byte[] addressBytes = new byte[length / 2];

            // Reverses the bytes within each group of 8 hex digits. For "0100007F", chars 6-7 (7F)
            // become byte 0, chars 4-5 byte 1, chars 2-3 byte 2 and chars 0-1 byte 3, giving
            // 127.0.0.1. A 32-digit string repeats this for four groups, with i stepping 0, 4, 8,
            // 12.
            for (int i = 0; i < length / 2; i += 4) {
                addressBytes[i] = (byte) ((Character.digit(addressStr.charAt(i * 2 + 6), 16) << 4) + Character.digit(addressStr.charAt(i * 2 + 7), 16));
                addressBytes[i + 1] = (byte) ((Character.digit(addressStr.charAt(i * 2 + 4), 16) << 4) + Character.digit(addressStr.charAt(i * 2 + 5), 16));
                addressBytes[i + 2] = (byte) ((Character.digit(addressStr.charAt(i * 2 + 2), 16) << 4) + Character.digit(addressStr.charAt(i * 2 + 3), 16));
                addressBytes[i + 3] = (byte) ((Character.digit(addressStr.charAt(i * 2), 16) << 4) + Character.digit(addressStr.charAt(i * 2 + 1), 16));
            }

            return InetAddress.getByAddress(addressBytes);
        }
    }

    private static native boolean checkSELinuxAccess(String scon, String tcon, String tclass, String perm, String objname);
    private static native boolean checkSELinuxContext(String scon);
    public static final native boolean deviceIsEncrypted();
}
