package com.lorvadex.android.ssm;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Utility methods for spaces.
 *
 */
@SuppressWarnings("unused")
public class SpaceUtils {

    private static final String TAG = SpaceUtils.class.getSimpleName();

    private SpaceUtils() {
    }

    /**
     * Returns the most frequent non-gray color of a bitmap, such as an app icon.
     *
     * @param bitmap of the icon.
     * @return the color, or Color.WHITE if there is none.
     */
    @SuppressWarnings("unchecked")
    public static int getDominantColor(Bitmap bitmap) {

        if (bitmap == null) {
            Log.d(TAG, "getDominantColor: null Bitmap object, returning default");
            return Color.WHITE;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        final Map<Integer, Integer> counts = new HashMap<>();

        // Every pixel is read with getPixel, so the cost grows with width times height. Colors are
        // full ARGB ints, so the same RGB at different alpha values is counted separately.
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int color = bitmap.getPixel(x, y);

                Integer count = counts.get(color);
                if (count == null) {
                    count = 1;
                } else {
                    ++count;
                }
                counts.put(color, count);
            }
        }

        // Orders keys by descending count. The comparator only works for keys present in counts.
        Map<Integer, Integer> sortedMap = new TreeMap<>(new Comparator<Integer>() {
            @Override
            public int compare(Integer k1, Integer k2) {
                int byCount = counts.get(k2).compareTo(counts.get(k1));
                // colors with equal counts must stay distinct keys
                return byCount != 0 ? byCount : k1.compareTo(k2);
            }
        });

        sortedMap.putAll(counts);

        // Walks colors from most to least frequent and returns the first non-gray one; for
        // example, 5 white and 3 red pixels yield red.
        for (int majorColor : sortedMap.keySet()) {

            // Alpha is ignored by the gray test, so transparent black is skipped as well.
            int r = Color.red(majorColor);
            int g = Color.green(majorColor);
            int b = Color.blue(majorColor);

            //ignore gray colors
            if (r == g && g == b)
                continue;

            return majorColor;
        }

        // Reached for an empty bitmap, or when every color found is gray.
        return Color.WHITE;
    }

}
