package com.lorvadex.android.ssm.contacts;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SpacesContactsUtils {

    private static final String TAG = SpacesContactsUtils.class.getSimpleName();

    /**
     * Reads the whole stream into memory; an empty source gives an empty array. The stream is
     * closed on return or on IOException.
     */
    public static byte[] readUriBytes(ContentResolver contentResolver, Uri uri) throws IOException {

        try (InputStream is = contentResolver.openInputStream(uri)) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            int nRead;
            byte[] data = new byte[1024];

            while((nRead = is.read(data)) != -1) {
                buffer.write(data, 0, nRead);
            }

            return buffer.toByteArray();
        }

    }

}
