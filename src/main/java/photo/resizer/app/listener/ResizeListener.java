/*
 * Callback for a chosen resize; the value arrives as text whatever the mode.
 */
package photo.resizer.app.listener;

import android.net.Uri;

/**
 * Receives a resize choice: the mode ("percentage", "keepratio" or "keepWidthHeight"), the list
 * position, the image and the chosen value.
 */
public interface ResizeListener {

    void onResize(String mode, int position, Uri uri, String value);
}
