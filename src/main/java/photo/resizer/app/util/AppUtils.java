/*
 * Static helpers with static state: a lazily created Typeface shared by every caller, and a loader
 * dialog slot that dismissLoader empties. getScaledSize is the sizing rule BitmapDecoder relies
 * on. The slide animations move a view by its own height, and showMessage and releaseMemory return
 * nothing to the caller.
 */
package photo.resizer.app.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import com.dorvinia.tinyphoto.R;

/**
 * Shared helpers: output sizing, the app typeface, the feedback panel animations, memory release
 * and user messages.
 */
public class AppUtils {

    /**
     * Created once and then kept for the lifetime of the process.
     */
    private static Typeface typeface;
    /**
     * The shared loading dialog, dismissed by dismissLoader.
     */
    private static ProgressDialog loader;

    /**
     * Returns {w, h}, the largest size with the image's ratio that fits inside reqWidth x
     * reqHeight. For example 400 x 300 asked for 200 x 150 gives {200, 150}.
     */
    public static int[] getScaledSize(int width, int height, int reqWidth, int reqHeight) {
        // The width limits when reqWidth / width is the smaller of the two ratios.
        if (reqWidth * height <= reqHeight * width) {
            // Integer arithmetic truncates. Fitting 1000 x 667 into 300 x 300 compares 200100 with
            // 300000, so the width limits, and the height is 667 * 300 / 1000 = 200.
            return new int[]{reqWidth, height * reqWidth / width};
        }
        // Otherwise the height limits; 300 x 600 fitted into 200 x 200 gives {100, 200}.
        return new int[]{width * reqHeight / height, reqHeight};
    }

    /**
     * The app's one typeface, created on first use and kept for later calls.
     */
    public static Typeface getTypeface(Context context) {
        if (typeface == null) {
            // A system family looked up by name, so no font asset is read.
            typeface = Typeface.create("sans-serif", Typeface.NORMAL);
        }
        return typeface;
    }

    /**
     * Slides a view up from below its own bottom edge into place.
     */
    public static Animation getShowAnimation(Context context) {
        return slide(1f, 0f);
    }

    /**
     * Slides a view down out of place by its own height.
     */
    public static Animation getHideAnimation(Context context) {
        return slide(0f, 1f);
    }

    /** A 400 ms vertical slide between two offsets given in the view's own heights. */
    private static Animation slide(float fromY, float toY) {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(400);
        return animation;
    }

    /**
     * Requests finalization and collection, as after a bitmap has been dropped.
     */
    public static void releaseMemory() {
        try {
            // Finalizers run first so that objects they release can be collected by the following
            // gc calls, which are only requests to the VM.
            System.runFinalization();
            Runtime.getRuntime().gc();
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Shows the error toast. The "finished" status also closes the activity.
     */
    public static void showMessage(Activity activity, String status) {
        Toast.makeText(activity, activity.getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
        // The toast shows the same error string for every status; only "finished" changes what
        // happens next.
        if (status.equals("finished")) {
            activity.finish();
        }
    }

    /**
     * Dismisses the shared loading dialog when it is showing.
     */
    public static void dismissLoader() {
        if (loader != null && loader.isShowing()) {
            loader.dismiss();
        }
        // Cleared even when the dialog is not showing, so an old dialog is never dismissed a
        // second time.
        loader = null;
    }
}
