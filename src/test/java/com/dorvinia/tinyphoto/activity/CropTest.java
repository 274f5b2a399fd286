/*
 * Drives cropping end to end under Robolectric. A 400 x 300 JPEG is opened in
 * PhotoResizerActivity, and the first card's crop button and list dialogs produce an intent for
 * CropActivity. cropAndSave then runs that activity, presses Done and reads the saved output's
 * dimensions. setUp must lay the recycler out before any card lookup, because
 * findViewHolderForAdapterPosition only finds bound, laid-out rows. The last test builds
 * CropImageView on its own and checks getCroppedImage after touch drags, first freely and then
 * under a fixed 1:1 ratio.
 */
package com.dorvinia.tinyphoto.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvinia.tinyphoto.R;
import com.dorvinia.tinyphoto.TestImages;
import com.dorvinia.tinyphoto.crop.CropImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Crop: the card's crop menu, CropActivity's Done and the saved output, and CropImageView's dragging. */
@RunWith(RobolectricTestRunner.class)
public class CropTest {
    /**
     * The 400 x 300 input shared by every test; its path is what the crop intent must carry as its
     * data.
     */
    private File source;
    /**
     * The screen under test; its photoPaths list follows each input with its output, so the first
     * card's crop is saved at index 1.
     */
    private PhotoResizerActivity resizer;

    @Before
    public void setUp() throws Exception {
        // Width 400 and height 300 here are the numbers every expected crop size below is derived
        // from.
        source = TestImages.write(new File(Environment.getExternalStorageDirectory(), "a.jpg"), 400, 300);
        resizer = TestImages.openResizer(source).get();
        RecyclerView recycler = resizer.findViewById(R.id.recyclerview);
        // Exact 480 x 800 measure and layout bind the first card; without them openCropMenu's view
        // holder lookup would find no holder.
        recycler.measure(exact(480), exact(800));
        recycler.layout(0, 0, 480, 800);
    }

    /** Clicks the first card's crop button, then the given entries of the menus that follow. */
    private Dialog openCropMenu(int... entries) {
        RecyclerView recycler = resizer.findViewById(R.id.recyclerview);
        recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.lay_crop).performClick();
        for (int entry : entries) {
            // Each click opens a new dialog, so the list is looked up again in the newest one on
            // every round; entries are list positions, not labels.
            ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
            shadowOf(list).performItemClick(entry);
        }
        // With no entries this is the dialog the crop button itself opened.
        return ShadowDialog.getLatestDialog();
    }

    /** Runs CropActivity with the intent the menu started, clicks Done and returns the saved output's size. */
    private int[] cropAndSave(Intent started) throws Exception {
        // The intent must target CropActivity, carry the source path as data and name card
        // position 0 under positionIs; -1 as the default makes a missing extra fail.
        assertEquals(CropActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Uri.parse(source.getPath()), started.getData());
        assertEquals(0, started.getIntExtra("positionIs", -1));
        // setup runs create, start and resume, which shows a loading dialog while the image loads.
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, started).setup().get();
        // The loading dialog is captured before waiting, so the wait tracks it and not a dialog
        // shown later; idling the looper then runs posted work before Done is pressed.
        Dialog loading = ShadowDialog.getLatestDialog();
        TestImages.await(() -> !loading.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        crop.findViewById(R.id.done).performClick();
        // Done returns control to the resizer, which writes the crop while its progressDialog
        // shows; once that closes, the file at photoPaths index 1 can be measured.
        TestImages.await(() -> !resizer.progressDialog.isShowing());
        return TestImages.size(new File(resizer.photoPaths.get(1)));
    }

    @Test
    public void aspectRatioCropIsSavedToTheOutputSlot() throws Exception {
        openCropMenu(1, 5); // "Aspect ratio", then "16:9"
        Intent started = shadowOf(resizer).getNextStartedActivity();
        assertEquals("16:9", started.getStringExtra("valueOfPosition"));
        assertEquals(false, started.getBooleanExtra("adjectsize", true));
        // At 16:9 the widest crop of 400 x 300 keeps width 400 and takes height 400 * 9 / 16 =
        // 225.
        assertArrayEquals(new int[]{400, 225}, cropAndSave(started));
    }

    @Test
    public void outputSizeIsCheckedAndSavedExactly() throws Exception {
        Dialog dialog = openCropMenu(2); // "Output size"
        TextView error = dialog.findViewById(R.id.txtError);
        EditText width = dialog.findViewById(R.id.editWidth);
        EditText height = dialog.findViewById(R.id.editHeight);
        // Width 401 is one past the 400-pixel source, so OK shows error_size1 followed by the
        // limit 400.
        width.setText("401");
        height.setText("200");
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals(resizer.getString(R.string.error_size1) + " 400", error.getText().toString());
        // Width 300 is now in range, so the empty height is reported and its message replaces the
        // earlier one.
        height.setText("");
        width.setText("300");
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals(resizer.getString(R.string.emptyHeight), error.getText().toString());
        assertEquals(View.VISIBLE, error.getVisibility());
        // Neither rejected press started CropActivity.
        assertNull(shadowOf(resizer).getNextStartedActivity());

        height.setText("200");
        dialog.findViewById(R.id.btn_ok).performClick();
        Intent started = shadowOf(resizer).getNextStartedActivity();
        // Typed sizes travel as width:height in the same valueOfPosition key that carried 16:9,
        // with adjectsize now true, and the file is saved at exactly 300 x 200.
        assertEquals("300:200", started.getStringExtra("valueOfPosition"));
        assertEquals(true, started.getBooleanExtra("adjectsize", false));
        assertArrayEquals(new int[]{300, 200}, cropAndSave(started));
    }

    @Test
    public void draggingACornerResizesTheCrop() {
        CropImageView view = new CropImageView(RuntimeEnvironment.getApplication());
        view.setImageBitmap(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        view.measure(exact(400), exact(300));
        view.layout(0, 0, 400, 300);
        // Without a fixed ratio the first crop window covers the whole 400 x 300 bitmap.
        assertCrop(view, 400, 300);
        // Grabbing the bottom-right corner at 400,300 and releasing at 200,150 halves both sides.
        drag(view, 400, 300, 200, 150);
        assertCrop(view, 200, 150);

        view.setFixedAspectRatio(true);
        view.setAspectRatio(1, 1);
        assertCrop(view, 300, 300); // centred at x 50..350
        drag(view, 350, 300, 250, 100); // height follows width at 1:1
        // Moving the right edge from 350 to 250 makes the width 200, and the 1:1 ratio pulls the
        // height to 200 although the finger moved 200 pixels up.
        assertCrop(view, 200, 200);
    }

    /**
     * Sends one down, move and up at event times 0, 10 and 20 ms; one move straight to the end
     * point is all the tests need.
     */
    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    private static void assertCrop(CropImageView view, int w, int h) {
        Bitmap cropped = view.getCroppedImage();
        // Width and height are compared as one array, so a failure prints both numbers.
        assertArrayEquals(new int[]{w, h}, new int[]{cropped.getWidth(), cropped.getHeight()});
    }

    private static int exact(int size) {
        // EXACTLY specs force the given size whatever the view's layout params ask for.
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }
}
