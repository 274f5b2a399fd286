/*
 * Drives PhotoResizerActivity on a 400 x 300 JPEG and a 400 x 300 PNG. photoPaths holds each input
 * followed by its planned output, so inputs sit at even indices and outputs at odd ones. Each
 * card's menu picks a percentage, a ratio preset or a custom size, and resized waits for the
 * progress dialog to close before it measures the output. One test destroys the screen while a
 * resize is still running on AsyncTask's pool and expects the file to be finished anyway. Another
 * starts BatchResizeService by hand and checks the stored record, the notification and the
 * progress views.
 */
package com.dorvinia.tinyphoto.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvinia.tinyphoto.R;
import com.dorvinia.tinyphoto.TestImages;
import com.dorvinia.tinyphoto.service.BatchResizeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;

/** Resizer screen: picked photos become cards, resized one by one or as a batch. */
@RunWith(RobolectricTestRunner.class)
public class ResizeTest {

    /** Opens the screen as MainActivity does after picking, with a JPEG and a PNG of 400 x 300. */
    private ActivityController<PhotoResizerActivity> open() throws Exception {
        // Same files, sizes and order in every test, so indices 0 to 3 and all expected sizes are
        // fixed.
        File dir = Environment.getExternalStorageDirectory();
        return TestImages.openResizer(TestImages.write(new File(dir, "a.jpg"), 400, 300),
                TestImages.write(new File(dir, "b.png"), 400, 300));
    }

    private static View card(PhotoResizerActivity activity, int pos) {
        RecyclerView grid = activity.photoRecycler;
        // A 320 x 4000 layout leaves room for every card, so all four positions have bound view
        // holders.
        grid.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 320, 4000);
        return grid.findViewHolderForAdapterPosition(pos).itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Uses the list's own item click with no view, passing pos as both position and id.
     */
    private static void pick(Dialog dialog, int list, int pos) {
        ((ListView) dialog.findViewById(list)).performItemClick(null, pos, pos);
    }

    /** Opens the resize menu of a card. */
    private static Dialog menu(PhotoResizerActivity activity, int pos) {
        card(activity, pos).findViewById(R.id.lay_resize).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** Fills the custom dialog and presses OK; returns the dialog. */
    private static Dialog custom(String w, String h) {
        // Takes whatever dialog is newest, so it must follow the press that opened the custom
        // form, and repeated calls refill that same dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editWidth)).setText(w);
        ((EditText) dialog.findViewById(R.id.editHeight)).setText(h);
        dialog.findViewById(R.id.btn_ok).performClick();
        return dialog;
    }

    private static int[] resized(PhotoResizerActivity activity, int pos) throws Exception {
        // The progress dialog closing marks the write as done; measuring earlier could find a
        // missing or partial file.
        TestImages.await(() -> !activity.progressDialog.isShowing());
        return TestImages.size(new File(activity.photoPaths.get(pos)));
    }

    @Test
    public void cardResizeWritesEachModeAndShowsSaved() throws Exception {
        PhotoResizerActivity activity = open().get();
        File out = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Tiny Photo");
        ArrayList<String> paths = activity.photoPaths;
        // Two inputs give four entries: input, output, input, output.
        assertEquals(4, paths.size());
        assertTrue(paths.get(0).endsWith("a.jpg"));
        // Dropping the last five characters removes the index digit and a four-character
        // extension, leaving a Resizer_ stem that both outputs share; stem Resizer_123 gives
        // Resizer_1230.jpg and Resizer_1231.png, each keeping its input's type.
        String stem = paths.get(1).substring(0, paths.get(1).length() - 5);
        assertTrue(stem, stem.matches(out.getPath() + "/Resizer_\\d+"));
        assertEquals(stem + "0.jpg", paths.get(1));
        assertEquals(stem + "1.png", paths.get(3));
        // An input card shows its size label, and an output not yet written shows ---.
        assertTrue(text(card(activity, 0), R.id.txt_size), text(card(activity, 0), R.id.txt_size).startsWith("400*300px ("));
        assertEquals("---", text(card(activity, 1), R.id.txt_size));
        // Robolectric's screen is 320 px wide: the short lists, Custom at index 8.
        assertTrue(activity.screenWidth <= 720);

        // Percentage index 2 is the half-size entry: 400 x 300 becomes 200 x 150 at photoPaths
        // index 1.
        pick(menu(activity, 0), R.id.listpersentage, 2);
        assertArrayEquals(new int[]{200, 150}, resized(activity, 1));
        View saved = card(activity, 1).findViewById(R.id.txtSaved);
        assertEquals(View.VISIBLE, saved.getVisibility());
        // The saved label is a whole percentage of one or two digits.
        assertTrue(((TextView) saved).getText().toString().matches("\\d{1,2}% saved"));

        // Once written, the output card's view button opens ShareImageActivity with the output
        // path as data.
        card(activity, 1).findViewById(R.id.btnViewImage).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareImageActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(paths.get(1), view.getData().toString());

        pick(menu(activity, 0), R.id.listbyRatio, 0);
        // Ratio preset 0 rewrites the same output file at 128 x 96.
        assertArrayEquals(new int[]{128, 96}, resized(activity, 1));

        // A menu opened from output card 1 still writes to index 1; after the toggle, Custom at
        // index 8 of listbyRatio takes the typed 120 x 90 as given.
        Dialog dialog = menu(activity, 1);
        dialog.findViewById(R.id.toggleButton).performClick();
        pick(dialog, R.id.listbyRatio, 8);
        custom("120", "90");
        assertArrayEquals(new int[]{120, 90}, resized(activity, 1));

        // Percentage index 4 opens the custom percentage form on the PNG card.
        pick(menu(activity, 2), R.id.listpersentage, 4);
        dialog = custom("", "");
        // An empty field gives emptyper, and 150 gives error_pertg with the dialog still open and
        // nothing written at index 3.
        assertEquals(activity.getString(R.string.emptyper), text(dialog, R.id.txtError));
        custom("150", "");
        assertEquals(activity.getString(R.string.error_pertg), text(dialog, R.id.txtError));
        assertTrue(dialog.isShowing());
        assertFalse(new File(paths.get(3)).exists());
        custom("25", "");
        // 25 percent of 400 x 300 is 100 x 75.
        assertArrayEquals(new int[]{100, 75}, resized(activity, 3));

        // Custom sizes are capped by the screen: width 1280, height 1920 on narrow screens.
        pick(menu(activity, 0), R.id.listbyRatio, 8);
        // Width 1281 is one past the cap, so error_size3 shows followed by 1280.
        assertEquals(activity.getString(R.string.error_size3) + " 1280", text(custom("1281", ""), R.id.txtError));
        dialog = menu(activity, 0);
        // After the toggle, 100 passes the width check and height 1921 trips error_size4 with its
        // own cap of 1920.
        dialog.findViewById(R.id.toggleButton).performClick();
        pick(dialog, R.id.listbyRatio, 8);
        assertEquals(activity.getString(R.string.error_size4) + " 1920", text(custom("100", "1921"), R.id.txtError));
    }

    @Test
    public void resizeEndingAfterTheScreenIsDestroyedDoesNotCrash() throws Exception {
        ActivityController<PhotoResizerActivity> controller = open();
        PhotoResizerActivity activity = controller.get();
        pick(menu(activity, 0), R.id.listpersentage, 2);
        File out = new File(activity.photoPaths.get(1));
        // The main looper is not run while the worker writes, so onPostExecute waits for it.
        for (int i = 0; i < 400 && TestImages.size(out)[0] != 200; i++) Thread.sleep(50);
        // Destroying the screen at this point leaves the task's completion callback to run on a
        // dead activity.
        controller.pause().stop().destroy();
        // The test passes if the pool drains without the late callback throwing and the output is
        // still 200 x 150.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        TestImages.await(() -> pool.getActiveCount() == 0);
        assertArrayEquals(new int[]{200, 150}, TestImages.size(out));
    }

    @Test
    public void batchResizesAllAndShowsProgressAndFeedback() throws Exception {
        PhotoResizerActivity activity = open().get();
        // Batch resize opens its own menu, and percentage index 2 applies 50% to every input.
        activity.findViewById(R.id.lay_BatchResize).performClick();
        pick(ShadowDialog.getLatestDialog(), R.id.listpersentage, 2);
        // Before any work is done, the batch is saved as JSON under MyObject with status START and
        // value 50%.
        String stored = PreferenceManager.getDefaultSharedPreferences(activity).getString("MyObject", "");
        assertTrue(stored, stored.contains("\"START\"") && stored.contains("\"50%\""));
        // The activity only asks for the service to start; Robolectric records the intent without
        // running it, so the test builds the service itself.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BatchResizeService.class.getName(), start.getComponent().getClassName());

        ServiceController<BatchResizeService> service = Robolectric.buildService(BatchResizeService.class, start).create();
        // create alone already posts notification id 10.
        assertNotNull(shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(10));
        service.startCommand(0, 1);
        // startCommand runs the batch, and the stored status turning to VIEW marks it finished.
        TestImages.await(() -> PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("MyObject", "").contains("\"VIEW\""));
        // Both outputs, at indices 1 and 3, are half size.
        assertArrayEquals(new int[]{200, 150}, TestImages.size(new File(activity.photoPaths.get(1))));
        assertArrayEquals(new int[]{200, 150}, TestImages.size(new File(activity.photoPaths.get(3))));
        ProgressBar bar = activity.findViewById(R.id.progress_bar);
        // The bar's max and progress both equal the two inputs, shown as 2/2.
        assertEquals(2, bar.getMax());
        assertEquals(2, bar.getProgress());
        assertEquals("2/2", text(activity.getWindow().getDecorView(), R.id.progressbar_txt));
        // When the batch ends, the feedback panel and the batch button are both visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lay_helpFeedback).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lay_BatchResize).getVisibility());
    }
}
