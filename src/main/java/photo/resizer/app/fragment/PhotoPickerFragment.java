/*
 * Two-level image picker. It walks external storage recursively to build a map from folder name to
 * image Uris, shows the folders, then shows the images of a tapped folder. The selection itself
 * lives in ImagePickerActivity through containsUri, addUri and removeUri; this fragment only swaps
 * the grid's adapter. isSelectionMode and exitSelectionMode let the host step back from thumbnails
 * to folders.
 */
package photo.resizer.app.fragment;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import app.adapter.FolderGridAdapter;
import app.adapter.ThumbnailGridAdapter;
import com.dorvinia.tinyphoto.R;
import com.dorvinia.tinyphoto.activity.ImagePickerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Picker grid for ImagePickerActivity. It first shows the folders holding images on external
 * storage; a tap on a folder shows its thumbnails (selection mode), where a tap adds or removes
 * that image in the activity's selection.
 */
public class PhotoPickerFragment extends Fragment {

    /** The thumbnail adapter of the current selection mode; ImagePickerActivity.removeUri refreshes it. */
    public static ThumbnailGridAdapter adapter;
    GridView grid;
    FolderGridAdapter folderAdapter;
    /**
     * False shows folders and true shows one folder's thumbnails; a single click listener serves
     * both.
     */
    boolean selectionMode = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo_picker, container, false);
        grid = view.findViewById(R.id.grid);
        // The whole external storage is walked on the main thread.
        HashMap<String, List<Uri>> folderMap = new HashMap<>();
        findImages(Environment.getExternalStorageDirectory(), folderMap);
        // Keys are bare folder names, so folders with the same name in different places share one
        // entry.
        folderAdapter = new FolderGridAdapter(getActivity(), folderMap);
        grid.setAdapter(folderAdapter);

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SuppressWarnings("unchecked")
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (!selectionMode) {
                    selectionMode = true;
                    // The folder adapter's item is that folder's Uri list. The first tap only
                    // switches mode and selects nothing.
                    adapter = new ThumbnailGridAdapter(getActivity(), (List<Uri>) folderAdapter.getItem(position));
                    grid.setAdapter(adapter);
                    return;
                }
                ImagePickerActivity activity = (ImagePickerActivity) getActivity();
                Uri uri = adapter.getItem(position);
                // A tap toggles the image: one not yet picked is added, and one already picked is
                // removed.
                if (!activity.containsUri(uri)) {
                    activity.addUri(uri);
                    // Redraws the grid so the new selection state shows.
                    adapter.notifyDataSetChanged();
                } else {
                    // removeUri refreshes the adapter itself.
                    activity.removeUri(uri);
                }
            }
        });
        return view;
    }

    /** Adds every jpg, jpeg or png file under dir to the list of its parent folder's name. */
    private void findImages(File dir, HashMap<String, List<Uri>> folderMap) {
        // A null result, for a plain file or an unreadable folder, ends this branch.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                findImages(file, folderMap);
                continue;
            }
            String name = file.getName().toLowerCase();
            if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                // Only the direct parent's name is used, so .../DCIM/Camera/a.jpg lands under
                // "Camera".
                String folder = file.getParentFile().getName();
                if (!folderMap.containsKey(folder)) {
                    folderMap.put(folder, new ArrayList<Uri>());
                }
                folderMap.get(folder).add(Uri.fromFile(file));
            }
        }
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void exitSelectionMode() {
        selectionMode = false;
        // Returns to the folder grid built in onCreateView without rescanning storage.
        grid.setAdapter(folderAdapter);
    }
}
