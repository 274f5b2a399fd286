package com.dorvinia.tinyphoto.scale;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.IOException;

/**
 * Loads a {@link Bitmap} from a URI.
 */
public interface BitmapLoader {
    /**
     * Decode a {@link Bitmap} from a file or resource or other URI.
     * @param context Application context.
     * @param uri URI of the file or resource to be loaded.
     * @return loaded {@link Bitmap}.
     * @throws PackageManager.NameNotFoundException if a referenced package could not be found.
     * @throws IOException if the {@link Bitmap} could not be read.
     */
    Bitmap loadBitmap(Context context, Uri uri) throws PackageManager.NameNotFoundException, IOException;
}
