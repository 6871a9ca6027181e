/*
 * Edits rows of the telephony carriers provider and controls each user's network access. Rows are
 * inserted, updated or deleted by _id, and are toggled on and off by putting a "_disabled_" prefix
 * on the apn column. Network access goes through ConnectivityManager.setAllowedNetwork, reached by
 * reflection: the user is blocked first and then allowed onto a network once a matching request
 * reports it available. Two maps keyed by user id hold the live network callback and the
 * subscription listener, so each new request releases the one before it. The network-access
 * methods return without effect when the reflective lookup failed.
 */
package com.lorvadex.android.ssm.service;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;

/**
 * Manages carrier APN entries and per-user network access.
 */
public class SpacesAPNManager {

    private static final String TAG = SpacesAPNManager.class.getSimpleName();

    /**
     * Every query, update and delete in this class goes to this table and filters by "_id = ?".
     */
    private static final Uri CARRIERS_URI = Uri.parse("content://telephony/carriers");

    protected Context context;
    /**
     * Stays null when ConnectivityManager has no setAllowedNetwork(int, int, Context). It is
     * invoked with a null target, so it is called as a static method.
     */
    private Method allowedNetworkMethod;

    /**
     * At most one listener per user, added by listenForSubscriptions and removed by
     * stopListeningForSubscriptions.
     */
    private HashMap<Integer, SubscriptionManager.OnSubscriptionsChangedListener> subscriptionListeners;
    /**
     * Holds the callback of each user's latest network request so releaseNetworkRequest can
     * unregister it.
     */
    private HashMap<Integer, ConnectivityManager.NetworkCallback> networkCallbacks;

    public SpacesAPNManager(Context context) {
        super();
        subscriptionListeners = new HashMap<Integer, SubscriptionManager.OnSubscriptionsChangedListener>();
        networkCallbacks = new HashMap<Integer, ConnectivityManager.NetworkCallback>();
        this.context = context;
        try {
            // Lookup failures are printed and swallowed, so construction goes on and the field
            // stays null.
            allowedNetworkMethod = ConnectivityManager.class.getMethod("setAllowedNetwork", new Class[]{int.class, int.class, Context.class});
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * Disables a row by prefixing its apn value, so "internet" becomes "_disabled_internet".
     * Returns id on success or when the row is already prefixed. Returns -1 when the update does
     * not change exactly one row.
     */
    private long disableApn(long id) {
        ContentResolver resolver = context.getContentResolver();
        String where = "_id = ?";
        String[] selectionArgs = {Long.toString(id)};
        Cursor c = resolver.query(CARRIERS_URI,
                new String[]{
                        "_id",
                        "apn"
                }, where, selectionArgs, null);

        // Any id that does not match exactly one row is reported as -1.
        if(c.getCount() != 1) {
            c.close();
            return -1;
        }

        c.moveToFirst();
        String apn = c.getString(c.getColumnIndex("apn"));

        // Returning early avoids a double prefix, so repeated calls give the same result.
        if(apn.startsWith("_disabled_")) {
            c.close();
            return id;
        }

        String newApn = "_disabled_" + apn;
        c.close();

        ContentValues values = new ContentValues();
        values.put("apn", newApn);

        int updated = resolver.update(CARRIERS_URI, values, where, selectionArgs);
        if(updated == 1) {
            return id;
        }
        else {
            return -1;
        }
    }

    /**
     * Reverses disableApn, so "_disabled_internet" becomes "internet". Returns -1 unless exactly
     * one row matches and exactly one is updated. A value without the prefix is left as is and its
     * id is returned.
     */
    private long enableApn(long id) {
        ContentResolver resolver = context.getContentResolver();
        String where = "_id = ?";
        String[] selectionArgs = {Long.toString(id)};
        Cursor c = resolver.query(CARRIERS_URI,
                new String[]{
                        "_id",
                        "apn"
                }, where, selectionArgs, null);

        if(c.getCount() != 1) {
            c.close();
            return -1;
        }

        c.moveToFirst();
        String apn = c.getString(c.getColumnIndex("apn"));

        if(!apn.startsWith("_disabled_")) {
            c.close();
            return id;
        }

        // Strips a single prefix only: "_disabled__disabled_x" becomes "_disabled_x".
        String newApn = apn.substring("_disabled_".length());
        c.close();

        ContentValues values = new ContentValues();
        values.put("apn", newApn);

        int updated = resolver.update(CARRIERS_URI, values, where, selectionArgs);
        if(updated == 1) {
            return id;
        }
        else {
            return -1;
        }
    }

    /**
     * Returns id only when exactly one row was deleted, otherwise -1.
     */
    private long deleteApn(long id) {
        ContentResolver resolver = context.getContentResolver();
        String where = "_id = ?";
        String[] selectionArgs = {Long.toString(id)};
        int deleted = resolver.delete(CARRIERS_URI, where, selectionArgs);
        if(deleted != 1) {
            return -1;
        }
        else {
            return id;
        }
    }

    /**
     * Returns the row id, or -1 on any failure. Insert and update both require name, apn, mcc and
     * mnc. The other fields are written only when they are non-null, so an update leaves the
     * matching columns of the existing row unchanged.
     */
    public long saveApn(int action, long identifier, String apnName, String apnValue,
                          String server, String user, String password, String apnType, String proxy, String port, String authType,
                          String mcc, String mnc, String protocol) {
        long id = -1;

        // action: 3 = delete, 1 = disable, 2 = enable, anything else = insert or update
        if(action == 3) {
            id = this.deleteApn(identifier);
        }
        else if(action == 1) {
            id = this.disableApn(identifier);
        }
        else if(action == 2) {
            id = this.enableApn(identifier);
        }
        else {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            // These checks run before any write, so a rejected call stores nothing.
            if(apnName == null || apnValue == null) {
                Log.e(TAG, "Missing name or apn.");
                return -1;
            }
            values.put("name", apnName);
            values.put("apn", apnValue);

            if (mcc == null || mnc == null) {
                Log.e(TAG, "Missing mcc or mnc.");
                return -1;
            }

            values.put("mcc", mcc);
            values.put("mnc", mnc);
            // numeric is the plain concatenation: mcc "310" and mnc "260" give "310260".
            values.put("numeric", mcc + mnc);

            if (server != null) {
                values.put("server", server);
            }
            if (user != null) {
                values.put("user", user);
            }
            if (password != null) {
                values.put("password", password);
            }

            if (apnType != null) {
                values.put("type", apnType);
            }
            if (proxy != null) {
                values.put("proxy", proxy);
            }
            if (port != null) {
                values.put("port", port);
            }
            if (authType != null) {
                values.put("authtype", authType);
            }

            if (protocol != null) {
                values.put("protocol", protocol);
            }

            // A negative identifier means insert. The new id is read from the last path segment of
            // the URI that the provider returns.
            if(identifier < 0) {
                id = ContentUris.parseId(resolver.insert(CARRIERS_URI, values));
            }
            else {
                String where = "_id = ?";
                String[] selectionArgs = {Long.toString(identifier)};
                // Checks that the row exists before updating it. The cursor is closed on both
                // branches.
                Cursor c = resolver.query(CARRIERS_URI,
                        new String[]{
                                "_id",
                                "name"
                        }, where, selectionArgs, null);
                // Zero or several matching rows are logged and give -1 without an update.
                if(c.getCount() == 1) {
                    int updated = resolver.update(CARRIERS_URI, values, where, selectionArgs);
                    if(updated == 1) {
                        id = identifier;
                    }
                    else {
                        Log.e(TAG, "Failed to update APN: " + apnName);
                        id = -1;
                    }
                }
                else {
                    Log.e(TAG, "Only one APN expected, found: " + c.getCount());
                    id = -1;
                }
                c.close();
            }
        }
        return id;
    }

    /**
     * Key under which the default shared preferences store the user's private APN name, for
     * example "PRIVATE_APN_10" for user 10.
     */
    public String privateApnName(int userId) {
        return "PRIVATE_APN_" + userId;
    }

    /**
     * Matches by exact, case-sensitive equality of display names and returns the first match.
     * Returns null when nothing matches or the active list is null. requestPrivateApnNetwork
     * passes the saved private APN name here, so it succeeds only when a subscription's display
     * name equals that string.
     */
    public SubscriptionInfo findSubscriptionByName(String name) {
        SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        List<SubscriptionInfo> subscriptions = subscriptionManager.getActiveSubscriptionInfoList();
        if (subscriptions == null) {
            return null;
        }
        for (SubscriptionInfo subscriptionInfo : subscriptions) {
            if (subscriptionInfo.getDisplayName().equals(name)) {
                return subscriptionInfo;
            }
        }
        return null;
    }

    /**
     * Passes 0 as the first argument. Reflection errors are printed and swallowed, so the caller
     * cannot tell whether it took effect. Any request callback still registered for the user stays
     * registered.
     */
    public void setNetworkAllowed(int userId) {
        if (allowedNetworkMethod != null) {
            try {
                allowedNetworkMethod.invoke(null, new Object[]{0 /* UNBLOCKED */, userId, context});
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Passes 1 as the first argument. Both request methods call this first.
     */
    private void setNetworkBlocked(int userId) {
        if (allowedNetworkMethod != null) {
            try {
                allowedNetworkMethod.invoke(null, new Object[]{1 /* BLOCKED */ , userId, context});
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Blocks the user first, then lets the user use the first network of the given transport once
     * it becomes available. A request made earlier for the user is released.
     */
    public void requestNetworkOfType(final int userId, int transportType) {
        if (allowedNetworkMethod == null) {
            return;
        }

        // Blocking before the old request is released and a new one is made leaves the user with
        // no access until onAvailable allows the chosen network.
        setNetworkBlocked(userId);
        releaseNetworkRequest(userId);

        final NetworkRequest.Builder networkRequestBuilder = new NetworkRequest.Builder();
        networkRequestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // transportType is one of the NetworkCapabilities TRANSPORT_ constants.
        networkRequestBuilder.addTransportType(transportType);

        ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                try {
                    // Passes the available network's netId where the block and unblock calls pass
                    // 1 and 0, tying the user to that network.
                    allowedNetworkMethod.invoke(null, new Object[]{network.netId, userId, context});
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        };

        NetworkRequest request = networkRequestBuilder.build();

        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.requestNetwork(request, networkCallback);
        // Kept so the next request for this user, or releaseNetworkRequest, can unregister it.
        networkCallbacks.put(userId, networkCallback);
    }

    /**
     * Registers at most one listener per user. Each subscription change reruns
     * requestPrivateApnNetwork, which blocks the user again and either finds the subscription and
     * drops this listener, or keeps waiting.
     */
    private void listenForSubscriptions(final int userId) {
        if (subscriptionListeners.get(userId) == null) {
            SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            SubscriptionManager.OnSubscriptionsChangedListener subscriptionListener = new SubscriptionManager.OnSubscriptionsChangedListener() {
                @Override
                public void onSubscriptionsChanged() {
                    requestPrivateApnNetwork(userId);
                }
            };
            subscriptionListeners.put(userId, subscriptionListener);

            subscriptionManager.addOnSubscriptionsChangedListener(subscriptionListener);
        }
    }

    /**
     * Releases the user's earlier network request, so its callback binds the user no more.
     */
    private void releaseNetworkRequest(int userId) {
        // remove takes the entry out and returns it in one step, so a second release does nothing.
        ConnectivityManager.NetworkCallback networkCallback = networkCallbacks.remove(userId);
        if (networkCallback != null) {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
    }

    /**
     * Does nothing when no listener is registered for the user.
     */
    private void stopListeningForSubscriptions(int userId) {
        SubscriptionManager.OnSubscriptionsChangedListener subscriptionListener = subscriptionListeners.get(userId);
        if (subscriptionListener != null) {
            SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            subscriptionManager.removeOnSubscriptionsChangedListener(subscriptionListener);
            subscriptionListeners.remove(userId);
        }
    }

    /**
     * The user stays blocked until a matching network is available. If a private APN name is saved
     * but has no matching active subscription, the user stays blocked and a retry listener is
     * registered. A request made earlier for the user is released.
     */
    public void requestPrivateApnNetwork(final int userId) {
        if (allowedNetworkMethod == null) {
            return;
        }

        setNetworkBlocked(userId);
        releaseNetworkRequest(userId);

        final NetworkRequest.Builder networkRequestBuilder = new NetworkRequest.Builder();
        networkRequestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        networkRequestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);

        // An empty default means no private APN is set. The request then accepts any cellular
        // network that has internet capability.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String apnName = sharedPrefs.getString(privateApnName(userId), "");
        if (apnName.length() > 0) {
            Log.e(TAG, "Use private APN: " + apnName + " for user: " + userId);
            SubscriptionInfo subscription = findSubscriptionByName(apnName);
            if (subscription == null) {
                Log.e(TAG, "Failed to find subscriptionInfo for: " + apnName + " waiting for subscription becomes");
                listenForSubscriptions(userId);
                // The user stays blocked, and no network request is registered because the earlier
                // one was released above.
                return;
            }
            int subId = subscription.getSubscriptionId();
            // The subscription id as a decimal string limits the request to that subscription's
            // network.
            networkRequestBuilder.setNetworkSpecifier(Integer.toString(subId));
            // Remove listener and pick up subscription
            stopListeningForSubscriptions(userId);
        }

        ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                try {
                    allowedNetworkMethod.invoke(null, new Object[]{network.netId, userId, context});
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        };

        NetworkRequest request = networkRequestBuilder.build();

        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.requestNetwork(request, networkCallback);
        // Replaces the user's entry, so only this callback is released on the next request.
        networkCallbacks.put(userId, networkCallback);
    }
}
