/*
 * Checks MainActivity's three entry points. The pick button starts ImagePickerActivity, and a
 * RESULT_OK from it makes MainActivity start PhotoResizerActivity with the picked Uris. The start
 * list shows the images in DCIM/Tiny Photo, and each row can delete or open one. A progress extra
 * at launch goes straight to the resizer. The pick result is delivered with null data, yet the Uri
 * still reaches the resizer intent, so MainActivity does not read the picked list from the result
 * intent.
 */
package com.dorvinia.tinyphoto.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvinia.tinyphoto.R;
import com.dorvinia.tinyphoto.TestImages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

/** MainActivity picks into PhotoResizerActivity, lists saved images and restores a running batch. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void pickHandsPickedUrisToResizer() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_pick).performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(ImagePickerActivity.class.getName(), pick.getComponent().getClassName());
        // The pick request carries max 50.
        assertEquals(50, pick.getIntExtra("max", 0));

        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, pick).setup().get();
        Uri uri = Uri.fromFile(TestImages.write(new File(Environment.getExternalStorageDirectory(), "a.jpg"), 40, 30));
        // addUri adds the Uri as a grid tap would, so no folders have to be listed.
        picker.addUri(uri);
        picker.findViewById(R.id.btn_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        // With null data here, the Uri checked in the resize intent below cannot come from this
        // result intent.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, null);
        Intent resize = shadowOf(main).getNextStartedActivity();
        assertEquals(PhotoResizerActivity.class.getName(), resize.getComponent().getClassName());
        // way main marks a fresh pick; progressExtraRestoresBatch expects another value.
        assertEquals("main", resize.getStringExtra("way"));
        assertEquals(Arrays.asList(uri), resize.getParcelableArrayListExtra("arrayListUri"));
    }

    @Test
    public void listShowsSavedImagesAndDeletesAndOpens() throws Exception {
        // Both files go into the folder the list reads, at 40 x 30 and 20 x 10, so the size label
        // tells them apart.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Tiny Photo");
        File a = TestImages.write(new File(dir, "a.jpg"), 40, 30);
        File b = TestImages.write(new File(dir, "b.png"), 20, 10);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.recyclerview);
        assertEquals(2, list.getAdapter().getItemCount());
        // The test does not fix the listing order, so the size label decides which file sits at
        // position 0.
        boolean aFirst = text(list, 0).startsWith("40*30px");
        assertTrue(text(list, aFirst ? 1 : 0).startsWith("20*10px"));
        File first = aFirst ? a : b, second = aFirst ? b : a;

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnViewImage).performClick();
        // Delete is inside the dialog that the view button opens; idling the looper applies the
        // list update.
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(first.exists());
        assertEquals(1, list.getAdapter().getItemCount());

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageView).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ShareImageActivity.class.getName(), open.getComponent().getClassName());
        // The open intent's data is the plain absolute path, not a file: Uri.
        assertEquals(second.getAbsolutePath(), open.getData().toString());
    }

    @Test
    public void progressExtraRestoresBatch() {
        // Launched with progress true, MainActivity starts the resizer right away, with way set to
        // something other than main.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("progress", true)).setup().get();
        Intent resize = shadowOf(main).getNextStartedActivity();
        assertEquals(PhotoResizerActivity.class.getName(), resize.getComponent().getClassName());
        assertNotEquals("main", resize.getStringExtra("way"));
    }

    private static String text(RecyclerView list, int pos) {
        // Reads a row's size label, which starts with width*height px.
        return ((TextView) list.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.txt_size)).getText().toString();
    }
}
