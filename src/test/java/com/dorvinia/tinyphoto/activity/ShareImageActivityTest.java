/*
 * Runs ShareImageActivity under Robolectric on an image file written to external storage, and
 * reads the decoded bitmap back out of its image view through the shown helper. The first activity
 * checks that a 60 by 40 image shows at full size. Its share button must then start a chooser
 * wrapping an ACTION_SEND whose stream is the FileProvider URI for that file. A second activity,
 * on a much wider image, checks the decode limit.
 */
package com.dorvinia.tinyphoto.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.dorvinia.tinyphoto.R;
import com.dorvinia.tinyphoto.TestImages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** ShareImageActivity shows a saved image and shares it through the FileProvider. */
@RunWith(RobolectricTestRunner.class)
public class ShareImageActivityTest {
    @Test
    public void showsAndSharesImage() throws Exception {
        TestImages.forgetFileProviderRoots();
        File file = TestImages.write(new File(Environment.getExternalStorageDirectory(), "Tiny Photo/s.jpg"), 60, 40);
        // The intent data is a plain file path parsed as a Uri, not a content URI, and setup()
        // drives the activity through create, start and resume so the image view is filled before
        // it is read.
        ShareImageActivity activity = Robolectric.buildActivity(ShareImageActivity.class,
                new Intent().setData(Uri.parse(file.getAbsolutePath()))).setup().get();
        Bitmap shown = shown(activity);
        assertEquals(60, shown.getWidth());
        assertEquals(40, shown.getHeight());

        activity.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send intent as its EXTRA_INTENT, so the action and stream
        // are checked on that inner intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The expected URI uses this exact authority string, so the activity's provider authority
        // must match it.
        assertEquals(FileProvider.getUriForFile(activity, "com.dorvinia.tinyphoto.provider", file),
                send.getParcelableExtra(Intent.EXTRA_STREAM));

        // A longer side over 2048 is decoded down to 2048.
        File big = TestImages.write(new File(file.getParentFile(), "big.png"), 4100, 8);
        // Only the width is asserted; for 4100 by 8 the width is the longer side, so it must come
        // out as 2048.
        assertEquals(2048, shown(Robolectric.buildActivity(ShareImageActivity.class,
                new Intent().setData(Uri.parse(big.getAbsolutePath()))).setup().get()).getWidth());
    }

    /**
     * The casts assume the view holds a BitmapDrawable; any other drawable throws
     * ClassCastException here.
     */
    private static Bitmap shown(ShareImageActivity activity) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageView)).getDrawable()).getBitmap();
    }
}
