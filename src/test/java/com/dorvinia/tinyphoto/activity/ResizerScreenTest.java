/*
 * Covers PhotoResizerActivity's controls other than resizing: output type and folder in the
 * settings dialog, zipping and sharing outputs, the feedback panel, back confirmation, restoring a
 * batch from the notification, and the wait dialogs shown while BatchResizeService runs. Tests
 * either open the screen as MainActivity does through TestImages.openResizer, or store a
 * Gson-serialised BatchProcess under MyObject and relaunch with way notification. The click
 * helpers idle the main looper after each press and return the newest dialog. Chained calls
 * therefore act on whatever dialog the previous press opened.
 */
package com.dorvinia.tinyphoto.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvinia.tinyphoto.R;
import com.dorvinia.tinyphoto.TestImages;
import com.dorvinia.tinyphoto.activity.BatchProcess.ProcessStatus;
import com.dorvinia.tinyphoto.service.BatchResizeService;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipFile;

/** PhotoResizerActivity's screen jobs: settings, folders, sharing, feedback, back, restore and busy refusals. */
@RunWith(RobolectricTestRunner.class)
public class ResizerScreenTest {

    private static File dcim(String name) {
        // Outputs go under the public DCIM directory, which the share test moves.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), name);
    }

    private static File source(String name) throws Exception {
        // Every source is a 40 x 30 image under Pictures; only its name and extension change.
        return TestImages.write(new File(Environment.getExternalStorageDirectory(), "Pictures/" + name), 40, 30);
    }

    private static SharedPreferences prefs() {
        // Default preferences hold imageType, folderPath, feedBack and the MyObject batch record
        // that the tests read and seed.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Starts the screen as MainActivity does and waits for PrepareTask. */
    private static PhotoResizerActivity open(File... sources) throws Exception {
        return TestImages.openResizer(sources).get();
    }

    /** Stores a batch as BatchResizeService leaves it and opens the screen from the notification. */
    private static PhotoResizerActivity restore(String src, String out) {
        store(src, out);
        // way notification selects the restore path instead of a fresh pick.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PhotoResizerActivity.class).putExtra("way", "notification");
        return Robolectric.buildActivity(PhotoResizerActivity.class, i).setup().get();
    }

    private static Dialog click(View root, int id) {
        // Idling after the click lets posted dialog work finish; the newest dialog is returned
        // even if this click opened none, so callers compare it with earlier ones.
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static Dialog click(android.app.Activity a, int id) {
        return click(a.getWindow().getDecorView(), id);
    }

    private static Dialog click(Dialog d, int id) {
        return click(d.getWindow().getDecorView(), id);
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsSetTypeRewriteOutputsAndShowFolder() throws Exception {
        PhotoResizerActivity a = open(source("a.jpg"), source("b.png"));
        Dialog d = click(a, R.id.btn_setting);
        // The dialog shows only the folder name Tiny Photo, not the full DCIM path.
        assertEquals("Tiny Photo", text(d, R.id.txtPath));
        // radioButton3 stores png and renames both outputs to .png in the same folder, while the
        // input at index 0 keeps its name.
        click(d, R.id.radioButton3);
        assertEquals("png", prefs().getString("imageType", ""));
        assertTrue(a.photoPaths.get(1).endsWith(".png") && a.photoPaths.get(3).endsWith(".png"));
        assertEquals(dcim("Tiny Photo"), new File(a.photoPaths.get(1)).getParentFile());
        assertTrue(a.photoPaths.get(0).endsWith("a.jpg"));

        // radioButton1 gives each output its input's type again: the JPEG's output returns to .jpg
        // and the PNG's stays .png.
        click(click(a, R.id.btn_setting), R.id.radioButton1);
        assertTrue(a.photoPaths.get(1).endsWith(".jpg") && a.photoPaths.get(3).endsWith(".png"));
    }

    @Test
    public void createFolderChecksNameAndMovesOutputs() throws Exception {
        PhotoResizerActivity a = open(source("a.jpg"));
        Dialog d = click(click(a, R.id.btn_setting), R.id.btn_createFolder);
        View error = d.findViewById(R.id.txtError);
        // Confirming an empty name shows empty_foldername.
        click(d, R.id.btn_confirm);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(a.getString(R.string.empty_foldername), text(d, R.id.txtError));

        // A 101-character name; typing it hides the earlier error before confirm is pressed.
        char[] longName = new char[101];
        Arrays.fill(longName, 'x');
        ((EditText) d.findViewById(R.id.editfolderName)).setText(new String(longName));
        assertEquals(View.GONE, error.getVisibility());
        click(d, R.id.btn_confirm);
        // The long name is refused with error_foldername, no folder is made and folderPath stays
        // unset.
        assertEquals(a.getString(R.string.error_foldername), text(d, R.id.txtError));
        assertFalse(dcim(new String(longName)).exists());
        assertNull(prefs().getString("folderPath", null));

        ((EditText) d.findViewById(R.id.editfolderName)).setText("Trips");
        // A valid name closes the dialog, creates DCIM/Trips, stores its path, moves the output
        // there with its extension kept and becomes the name settings shows.
        click(d, R.id.btn_confirm);
        assertFalse(d.isShowing());
        assertTrue(dcim("Trips").isDirectory());
        assertEquals(dcim("Trips").getPath(), prefs().getString("folderPath", null));
        assertEquals(dcim("Trips"), new File(a.photoPaths.get(1)).getParentFile());
        assertTrue(a.photoPaths.get(1).endsWith(".jpg"));
        assertEquals("Trips", text(click(a, R.id.btn_setting), R.id.txtPath));
    }

    @Test
    public void shareAllZipsExistingOutputsOrSaysEmpty() throws Exception {
        // As on a device, DCIM lies inside the external storage the provider shares.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        TestImages.forgetFileProviderRoots();
        PhotoResizerActivity a = open(source("a.jpg"), source("b.jpg"));
        // With no output written yet, share shows a dialog titled empty_title and its button stays
        // visible.
        a.findViewById(R.id.lay_shareAll).performClick();
        TestImages.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.txt_header) != null);
        assertEquals(a.getString(R.string.empty_title), text(ShadowDialog.getLatestDialog(), R.id.txt_header));
        assertEquals(View.VISIBLE, a.findViewById(R.id.lay_shareAll).getVisibility());

        // A 20 x 15 file at output index 3 becomes the only existing output.
        File output = TestImages.write(new File(a.photoPaths.get(3)), 20, 15);
        a.findViewById(R.id.lay_shareAll).performClick();
        // A one-element array lets the lambda keep the started intent while the test polls until
        // one appears.
        Intent[] started = new Intent[1];
        TestImages.await(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
        // The zip in DCIM/Tiny Photo Zip holds only the existing output, under its file name and
        // at its full size.
        try (ZipFile zip = new ZipFile(new File(dcim("Tiny Photo Zip"), "Photo Resizer.zip"))) {
            assertEquals(1, zip.size());
            assertEquals(output.length(), zip.getEntry(output.getName()).getSize());
        }
        // The chooser wraps an ACTION_SEND whose stream is a content Uri under the app's provider
        // authority, ending at the zip.
        assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
        Intent send = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.dorvinia.tinyphoto.provider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/Tiny Photo Zip/Photo Resizer.zip"));

        // No zip folder can be made where a link leads into a plain file: a toast says so.
        PhotoResizerActivity b = open(source("c.jpg"));
        // DCIM moves to a folder named other beside the output, and Tiny Photo Zip there links to
        // a path below the output file.
        TestImages.write(new File(b.photoPaths.get(1)), 20, 15);
        ShadowEnvironment.setExternalStoragePublicDirectory(new File(output.getParentFile(), "other").toPath());
        Files.createSymbolicLink(dcim("Tiny Photo Zip").toPath(), new File(output, "zips").toPath());
        b.findViewById(R.id.lay_shareAll).performClick();
        // The share button coming back marks the end of the attempt; the toast shows
        // create_dir_err and no activity starts.
        TestImages.await(() -> b.findViewById(R.id.lay_shareAll).getVisibility() == View.VISIBLE);
        assertEquals(b.getString(R.string.create_dir_err), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(b).getNextStartedActivity());
    }

    /** The panel opens as a completed batch reports its last progress. */
    private static void showFeedback(PhotoResizerActivity a) {
        // A COMPLETED record plus a myBroadcastProgress whose progress equals max, 1 of 1, is what
        // opens the panel.
        store("a.jpg", "b.jpg");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("myBroadcastProgress").putExtra("progress", 1).putExtra("max", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.lay_helpFeedback).getVisibility());
    }

    private static void store(String src, String out) {
        // The record holds the two paths and one flag per path in lists of equal length, with
        // percentage mode and value 50%.
        prefs().edit().putString("MyObject", new Gson().toJson(new BatchProcess(ProcessStatus.COMPLETED,
                new ArrayList<>(Arrays.asList(src, out)), new ArrayList<>(Arrays.asList(true, true)), "percentage", "50%"))).commit();
    }

    @Test
    public void feedbackPanelHighlightsChoiceAndLinksOut() throws Exception {
        // Built with no extras or files, so the panel is the only state in play.
        PhotoResizerActivity a = Robolectric.buildActivity(PhotoResizerActivity.class).setup().get();
        showFeedback(a);
        // Back first closes the panel and opens no dialog.
        a.onBackPressed();
        assertEquals(View.GONE, a.findViewById(R.id.lay_helpFeedback).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());

        showFeedback(a);
        int[] tabs = {R.id.lay_bad, R.id.lay_good, R.id.lay_excellent};
        int[] texts = {R.id.txt_b, R.id.txt_g, R.id.txt_e};
        int[] panels = {R.id.lay_UseBad, R.id.lay_UseGood, R.id.lay_UseExcellent};
        for (int t = 0; t < 3; t++) {
            // Each tab turns its own text green1 and the others black1, shows only its own panel
            // and hides the instructions.
            click(a, tabs[t]);
            assertEquals(View.GONE, a.findViewById(R.id.lay_instructions).getVisibility());
            for (int i = 0; i < 3; i++) {
                assertEquals(a.getColor(i == t ? R.color.green1 : R.color.black1), ((TextView) a.findViewById(texts[i])).getCurrentTextColor());
                assertEquals(i == t ? View.VISIBLE : View.GONE, a.findViewById(panels[i]).getVisibility());
            }
        }
        // lay_remember closes the panel.
        click(a, R.id.lay_remember);
        assertEquals(View.GONE, a.findViewById(R.id.lay_helpFeedback).getVisibility());

        // The excellent tab opens an ACTION_VIEW link ending in ?id= plus the package name and
        // sets feedBack.
        click(a, R.id.lay_TabExcelent);
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("?id=" + a.getPackageName()));
        assertTrue(prefs().getBoolean("feedBack", false));
        // feedBack is cleared so the bad tab can be seen to set it again; that tab opens an
        // ACTION_SENDTO mailto intent.
        prefs().edit().remove("feedBack").commit();
        click(a, R.id.lay_TabBad);
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertTrue(prefs().getBoolean("feedBack", false));
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        PhotoResizerActivity a = open(source("a.jpg"));
        a.onBackPressed();
        // No closes the confirm dialog and keeps the screen open.
        Dialog d = click(ShadowDialog.getLatestDialog(), R.id.btn_no);
        assertFalse(d.isShowing() || a.isFinishing());
        a.onBackPressed();
        // After a normal open, yes finishes the screen without starting anything.
        click(ShadowDialog.getLatestDialog(), R.id.btn_yes);
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());

        String path = source("b.jpg").getPath();
        PhotoResizerActivity r = restore(path, path);
        r.onBackPressed();
        // After a restore, yes instead starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP before
        // finishing.
        click(ShadowDialog.getLatestDialog(), R.id.btn_yes);
        Intent main = shadowOf(r).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(r.isFinishing());
    }

    @Test
    public void notificationRestoresStoredBatchOnce() throws Exception {
        String src = source("a.jpg").getPath();
        String out = TestImages.write(new File(dcim("Tiny Photo"), "Resizer_10.jpg"), 20, 15).getPath();
        PhotoResizerActivity a = restore(src, out);
        // The restore rebuilds photoPaths and two cards from the stored pair.
        assertEquals(Arrays.asList(src, out), a.photoPaths);
        assertEquals(2, a.photoRecycler.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.lay_BatchResize).getVisibility());
        // The stored status moves to VIEW, and the paths are kept.
        BatchProcess stored = new Gson().fromJson(prefs().getString("MyObject", ""), BatchProcess.class);
        assertEquals(ProcessStatus.VIEW, stored.getProcessStatus());
        assertEquals(Arrays.asList(src, out), stored.getUris());

        Intent i = new Intent(RuntimeEnvironment.getApplication(), PhotoResizerActivity.class).putExtra("way", "notification");
        // A second launch from the notification finds the record in VIEW and sets no adapter, so a
        // batch is restored once.
        assertNull(Robolectric.buildActivity(PhotoResizerActivity.class, i).setup().get().photoRecycler.getAdapter());
    }

    @Test
    public void runningBatchRefusesSettingsShareResizeAndCardMenus() throws Exception {
        PhotoResizerActivity a = open(source("a.jpg"));
        // Listing BatchResizeService among running services makes the screen treat a batch as in
        // progress.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(a, BatchResizeService.class);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setServices(Collections.singletonList(info));
        // The expected text is waitDes and waitDes2 joined by a space.
        String wait = a.getString(R.string.waitDes) + " " + a.getString(R.string.waitDes2);

        // Settings and share each open a new wait dialog.
        Dialog settings = click(a, R.id.btn_setting);
        assertEquals(wait, text(settings, R.id.txtDes));
        Dialog share = click(a, R.id.lay_shareAll);
        assertNotSame(settings, share);
        assertEquals(wait, text(share, R.id.txtDes));
        // Share keeps its button and creates no zip folder.
        assertEquals(View.VISIBLE, a.findViewById(R.id.lay_shareAll).getVisibility());
        assertFalse(dcim("Tiny Photo Zip").exists());
        // Batch resize only shows the allreadyRunning toast, and the newest dialog is still
        // share's.
        click(a, R.id.lay_BatchResize);
        assertEquals(a.getString(R.string.allreadyRunning), ShadowToast.getTextOfLatestToast());
        assertEquals(share, ShadowDialog.getLatestDialog());

        View card = a.photoRecycler.getLayoutManager().findViewByPosition(0);
        // Crop and resize on the card each open their own backendprocess_title dialog that shows
        // only waitDes.
        for (int id : new int[]{R.id.lay_crop, R.id.lay_resize}) {
            Dialog d = click(card, id);
            assertNotSame(share, d);
            assertEquals(a.getString(R.string.backendprocess_title), text(d, R.id.txt_header));
            assertEquals(a.getString(R.string.waitDes), text(d, R.id.txtDes));
            share = d;
        }
    }
}
