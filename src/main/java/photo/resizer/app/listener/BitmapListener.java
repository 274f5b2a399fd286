/*
 * Callback that delivers a ready bitmap together with its list position.
 */
package photo.resizer.app.listener;

import android.graphics.Bitmap;

/**
 * Receives a finished bitmap together with the list position it belongs to.
 */
public interface BitmapListener {

    void onBitmapReady(Bitmap bitmap, int position);
}
