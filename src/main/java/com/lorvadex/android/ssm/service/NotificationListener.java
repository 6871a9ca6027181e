/*
 * Hands every posted or removed status-bar notification to a SpacesManager that is built fresh
 * from this service for each callback, so no state is kept between calls.
 */
package com.lorvadex.android.ssm.service;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.lorvadex.android.ssm.SpacesManager;

/**
 * Service to subscribe to get notifications posted.
 */
public class NotificationListener extends NotificationListenerService {

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        SpacesManager mgr = new SpacesManager(this);

        mgr.notificationPosted(sbn);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        SpacesManager mgr = new SpacesManager(this);

        mgr.notificationRemoved(sbn);
    }

}
