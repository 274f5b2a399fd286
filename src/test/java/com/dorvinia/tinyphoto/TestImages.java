/*
 * Helpers for Robolectric tests. write creates a single-colour image file and size reads its
 * dimensions back. openResizer starts PhotoResizerActivity with the extras MainActivity sends
 * after a pick, and await pumps the main looper while background work runs.
 * forgetFileProviderRoots belongs before a test that shares files.
 */
package com.dorvinia.tinyphoto;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvinia.tinyphoto.activity.PhotoResizerActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Test support: writes real JPEG/PNG files and waits for the app's background work. */
public final class TestImages {
    private TestImages() {
    }

    /** Writes a w x h image, PNG when the name ends in ".png", else JPEG. */
    public static File write(File file, int w, int h) throws IOException {
        // Creates any missing parent folders so tests can write into fresh paths.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 120, 40));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 90 matters only for JPEG, since PNG ignores it. The name test is case
            // sensitive, so "X.PNG" is written as JPEG.
            bitmap.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The decoded {width, height} of an image file ({-1, -1} when it can't be read). */
    public static int[] size(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Bounds only, so no pixels are allocated; on failure both outputs stay -1.
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return new int[]{options.outWidth, options.outHeight};
    }

    /**
     * FileProvider keeps its roots in a static cache, while Robolectric gives each test new storage
     * folders: forget the roots of earlier tests.
     */
    public static void forgetFileProviderRoots() throws ReflectiveOperationException {
        // Reads the private static field named sCache by reflection, so this depends on that field
        // existing in the FileProvider on the test classpath.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Starts PhotoResizerActivity as MainActivity does after picking, and waits for its cards. */
    public static ActivityController<PhotoResizerActivity> openResizer(File... sources) throws InterruptedException {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File source : sources) uris.add(Uri.fromFile(source));
        // The same explicit intent and extras as MainActivity.onActivityResult: way "main" and the
        // Uri list under "arrayListUri".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoResizerActivity.class)
                .putExtra("way", "main").putParcelableArrayListExtra("arrayListUri", uris);
        ActivityController<PhotoResizerActivity> controller = Robolectric.buildActivity(PhotoResizerActivity.class, intent).setup();
        RecyclerView cards = controller.get().findViewById(R.id.recyclerview);
        // Waits until the card list has an adapter, which this helper treats as the sign that the
        // cards are built.
        await(() -> cards.getAdapter() != null);
        return controller;
    }

    /** Runs the main looper until the condition holds, for up to 20 seconds of background work. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        do {
            // idle runs every task queued on the main thread, so results posted from background
            // threads are delivered between checks.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The short sleep gives background threads time to progress between looper passes.
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("condition not met in time");
    }
}
