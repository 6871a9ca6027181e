// Stands in for the activity manager's pending intents made for another user (PendingIntent.getActivitiesAsUser,
// which asks IActivityManager.getIntentSenderWithFeature; Robolectric's activity manager answers null, so no
// PendingIntent comes back). Registered in robolectric.properties in place of Robolectric's ShadowPendingIntent,
// whose pending intents it makes and whose state it keeps.
package com.lorvadex.android.ssm.host;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPendingIntent;

/**
 * getActivitiesAsUser makes the pending intent as ShadowPendingIntent.getActivities does, from a context
 * of the given user (its saved context), so it starts the activities as that user.
 */
@Implements(PendingIntent.class)
public class PendingIntentPlatform extends ShadowPendingIntent {

    @Implementation
    protected static PendingIntent getActivitiesAsUser(Context context, int requestCode, Intent[] intents, int flags,
            Bundle options, UserHandle user) {
        return getActivities(context.createContextAsUser(user, 0), requestCode, intents, flags, options);
    }
}
