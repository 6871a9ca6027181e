package com.lorvadex.android.ssm;

import android.net.Uri;

/**
 * Constants for working with Spaces.
 */
public class SpaceIntent {
    /**
     * Constants holder only; the private constructor prevents instances.
     */
    private SpaceIntent() { }

    /**
     * Root URI of the LorvaDex sharing documents provider.
     */
    public static final Uri ROOT_URI = Uri.parse("content://com.lorvadex.android.sharing.documentsprovider/root/root");
}
