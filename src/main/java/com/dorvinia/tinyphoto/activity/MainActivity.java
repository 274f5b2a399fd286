/*
 * Launcher screen that asks for storage access, starts the image picker, forwards the picked
 * images to the resizer and lists the images already saved. Picking goes through
 * startActivityForResult with REQUEST_PICK. onActivityResult then reads the picker's static
 * selectedUris instead of the returned intent. openBatch runs on a fresh start and from
 * onNewIntent, and sends a launch from the notification on to the resizer. onResume rebuilds the
 * saved-image list every time the screen returns, so files written in the meantime show up.
 */
package com.dorvinia.tinyphoto.activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ImageListAdapter;
import com.dorvinia.tinyphoto.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Launcher screen. Pick opens ImagePickerActivity and hands the picked Uris to
 * PhotoResizerActivity; the list shows the images already saved in the output folder.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Upper bound on picked images, passed to the picker as the "max" extra.
     */
    private static final int MAX_IMAGES = 50;
    /**
     * Request codes that tell the picker's result apart from the permission request.
     */
    private static final int REQUEST_PICK = 1;
    private static final int REQUEST_PERMISSIONS = 2;

    /**
     * The saved images on screen; the list gets a new adapter on every resume.
     */
    RecyclerView recyclerView;
    ArrayList<String> paths;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        recyclerView = findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Runtime permissions exist only from API 23 (M), so older devices skip this. A request is
        // made only when either of the two permissions is still missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSIONS);
        }

        findViewById(R.id.btn_pick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MainActivity.this, ImagePickerActivity.class);
                i.putExtra("max", MAX_IMAGES);
                startActivityForResult(i, REQUEST_PICK);
            }
        });

        // Only on a fresh start, so recreating this screen does not reopen the batch.
        if (savedInstanceState == null) {
            openBatch(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openBatch(intent);
    }

    /**
     * The progress notification starts this screen with "progress"; any "way" other than "main"
     * makes PhotoResizerActivity restore the stored batch.
     */
    private void openBatch(Intent intent) {
        // Only a launch carrying progress=true is forwarded; a plain launcher start does nothing
        // here.
        if (intent.getBooleanExtra("progress", false)) {
            Intent i = new Intent(this, PhotoResizerActivity.class);
            i.putExtra("way", "notification");
            startActivity(i);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker returns no data; the picked Uris are its static list.
        if (requestCode == REQUEST_PICK && resultCode == RESULT_OK) {
            Intent i = new Intent(this, PhotoResizerActivity.class);
            i.putExtra("way", "main");
            // The Uris go over as a parcelable list under "arrayListUri", the same key
            // TestImages.openResizer uses.
            i.putParcelableArrayListExtra("arrayListUri", ImagePickerActivity.selectedUris);
            startActivity(i);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Same folder rule as PhotoResizerActivity: DCIM/"Tiny Photo" unless "folderPath" is stored.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String folderPath = prefs.getString("folderPath", null);
        File folder = folderPath == null
                ? new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Tiny Photo")
                : new File(folderPath);
        // A new list is built each time, so deleted files drop out. A missing or unreadable folder
        // makes listFiles return null, which leaves the list empty.
        paths = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                // Names are compared in lower case, so "IMG.JPG" matches too; entries without
                // these extensions are left out.
                String name = file.getName().toLowerCase();
                if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                    paths.add(file.getAbsolutePath());
                }
            }
        }
        // A new adapter is set on every resume rather than the old one being updated.
        recyclerView.setAdapter(new ImageListAdapter(this, paths, null));
    }
}
