/*
 * Exercises ImagePickerActivity against real image files written to external storage. The grid
 * first lists folders with their image counts, and tapping one switches the same GridView to that
 * folder's thumbnails. Taps on thumbnails toggle them in the static
 * ImagePickerActivity.selectedUris list. Every cell lookup idles the main looper first, so posted
 * updates are applied before a child is read. The tests check size labels, the counter and lock
 * overlay, Done's result, and that back and the toolbar icon step out of a folder before they
 * close the screen.
 */
package com.dorvinia.tinyphoto.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.dorvinia.tinyphoto.R;
import com.dorvinia.tinyphoto.TestImages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** ImagePickerActivity with its PhotoPickerFragment folder and thumbnail grids over real files. */
@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest {
    /**
     * Reassigned by start, which the back test calls twice to get a fresh screen.
     */
    private ImagePickerActivity activity;
    /**
     * The single grid that shows folders first and then one folder's images.
     */
    private GridView grid;

    private void start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImagePickerActivity.class);
        // max is 50, the value MainActivity puts in its pick intent.
        intent.putExtra("max", 50);
        activity = Robolectric.buildActivity(ImagePickerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        grid = (GridView) activity.findViewById(R.id.grid);
    }

    private View cell(int position) {
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt indexes visible children, so a position equals a child index only while the
        // grid is scrolled to its first row.
        return grid.getChildAt(position);
    }

    private String text(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
    }

    private void tap(int position) {
        // Goes through the grid's item click listener with id 0, as a tap would.
        grid.performItemClick(cell(position), position, 0);
    }

    /** Folder name -> count text, as the folder grid shows them. */
    private Map<String, String> folders() {
        // Keyed by the name text, so two folders with the same shown name would collapse into one
        // entry.
        Map<String, String> shown = new HashMap<>();
        for (int i = 0; i < grid.getCount(); i++) {
            shown.put(text(cell(i), R.id.grid_text), text(cell(i), R.id.grid_text_count));
        }
        return shown;
    }

    private void openFolder(String name) {
        for (int i = 0; i < grid.getCount(); i++) {
            if (text(cell(i), R.id.grid_text).equals(name)) {
                tap(i);
                return;
            }
        }
        // A missing folder fails here instead of letting the test run on against the folder list.
        throw new AssertionError("no folder " + name);
    }

    private File[] writeTwoFolders() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        // Two files in Pictures/Camera and one in Shots give counts 2 and 1; only the Camera files
        // are returned, since Shots is only used for its single cell.
        File a = TestImages.write(new File(root, "Pictures/Camera/a.jpg"), 400, 300);
        File b = TestImages.write(new File(root, "Pictures/Camera/b.png"), 120, 80);
        TestImages.write(new File(root, "Shots/c.jpg"), 50, 50);
        return new File[]{a, b};
    }

    private boolean locked(int position) {
        // A selected cell has a foreground drawable on its FrameLayout root; null means it is not
        // selected.
        return ((FrameLayout) cell(position).findViewById(R.id.root)).getForeground() != null;
    }

    @Test
    public void picksImagesFromAFolderAndReturnsThem() throws Exception {
        File[] files = writeTwoFolders();
        start();
        Map<String, String> expected = new HashMap<>();
        expected.put("Camera", "2");
        expected.put("Shots", "1");
        // Folders are named by their last path segment, so Pictures/Camera shows as Camera.
        assertEquals(expected, folders());

        openFolder("Camera");
        assertEquals(2, grid.getCount());
        Uri[] uris = new Uri[2];
        for (int i = 0; i < 2; i++) {
            // Items are file Uris, so getPath gives the file to measure.
            uris[i] = (Uri) grid.getItemAtPosition(i);
            File file = new File(uris[i].getPath());
            int[] size = TestImages.size(file);
            String label = text(cell(i), R.id.txt_Size);
            // The label is width*height px, with the size in KB added only above 1024 bytes; the
            // number sits between " (~" and "KB)" and must equal length / 1024 to within 0.01.
            String dims = size[0] + "*" + size[1] + "px";
            if (file.length() > 1024) {
                assertTrue(label, label.startsWith(dims + " (~") && label.endsWith("KB)"));
                float kb = Float.parseFloat(label.substring(dims.length() + 3, label.length() - 3));
                assertEquals(file.length() / 1024f, kb, 0.01f);
            } else {
                assertEquals(dims, label);
            }
        }
        // Grid order is not asserted, only that both written files appear.
        assertTrue(Arrays.asList(uris).containsAll(Arrays.asList(Uri.fromFile(files[0]), Uri.fromFile(files[1]))));

        tap(0);
        tap(1);
        // selectedUris keeps tap order, so tapping 0 then 1 matches the grid's order.
        assertEquals(Arrays.asList(uris), ImagePickerActivity.selectedUris);
        TextView count = (TextView) activity.findViewById(R.id.txtCount);
        assertEquals("2", count.getText().toString());
        assertEquals(View.VISIBLE, count.getVisibility());
        assertTrue(locked(0) && locked(1));

        // Tapping a selected cell removes it and its overlay; the other cell stays selected and
        // the count drops to 1.
        tap(0);
        assertEquals(Arrays.asList(uris[1]), ImagePickerActivity.selectedUris);
        assertEquals("1", count.getText().toString());
        assertFalse(locked(0));
        assertTrue(locked(1));

        activity.findViewById(R.id.btn_done).performClick();
        // Done with a non-empty selection ends the picker with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAndToolbarLeaveSelectionModeBeforeClosing() throws Exception {
        writeTwoFolders();
        start();
        openFolder("Shots");
        // Inside a folder, the first back returns to the two-folder list and keeps the activity;
        // only a back from the list finishes it.
        activity.onBackPressed();
        assertEquals(2, folders().size());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        start();
        openFolder("Camera");
        View icon = activity.findViewById(R.id.icon_toolbar);
        icon.performClick();
        // The toolbar icon takes the same step back, and Camera's count reads 2 again.
        assertEquals("2", folders().get("Camera"));
        assertFalse(activity.isFinishing());
        icon.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void doneWithSelectionEmptiedAsksForOneAndStays() throws Exception {
        writeTwoFolders();
        start();
        openFolder("Shots");
        tap(0);
        tap(0);
        // Selecting and then unselecting the one Shots image empties the list and hides the
        // counter as GONE rather than showing 0.
        assertTrue(ImagePickerActivity.selectedUris.isEmpty());
        assertEquals(View.GONE, activity.findViewById(R.id.txtCount).getVisibility());
        activity.findViewById(R.id.btn_done).performClick();
        // Done then shows min_count_msg formatted with 1, and the activity stays open.
        assertEquals(activity.getString(R.string.min_count_msg, 1), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
