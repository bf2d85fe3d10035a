package did.chicapps.romeosantos;

import android.content.Context;

final class ScreenUtils {

    /**
     * A device is a phone when its smallest screen width is under 600dp.
     */
    static boolean isPhone(Context context) {
        // smallestScreenWidthDp does not change with rotation, so the answer is the same in both
        // orientations.
        return context.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    /**
     * @return the display's width in pixels
     */
    static int getScreenWidth(Context context) {
        // This follows the current orientation and changes when the device rotates.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
