/*
 * Feeds a grid with one cell per folder, taking the folder names from the keys of a map whose
 * values are lists of image URIs. The key list is copied once in the constructor, so positions
 * follow that snapshot in HashMap iteration order. getView fills each cell's name and its URI
 * count, and reuses recycled cells through a holder stored in the view's tag.
 */
package app.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dorvinia.tinyphoto.R;
import com.dorvinia.tinyphoto.view.CustomTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FolderGridAdapter extends BaseAdapter {
    private Context context;
    HashMap<String, List<Uri>> folderMap = null;
    List<String> folderKeys = null;

    public FolderGridAdapter(Context c, HashMap<String, List<Uri>> folderMap) {
        this.context = c;
        this.folderMap = folderMap;
        // Snapshot of the keys: keys added to the map later never get a cell, and the order is
        // HashMap iteration order, not sorted.
        this.folderKeys = new ArrayList<>(this.folderMap.keySet());
    }

    public int getCount() {
        return this.folderKeys.size();
    }

    public Object getItem(int position) {
        // Returns the whole URI list of the folder at this position, not a single URI.
        return this.folderMap.get(this.folderKeys.get(position));
    }

    public long getItemId(int position) {
        return 0L;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FolderViewHolder holder;
        View grid;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            grid = inflater.inflate(R.layout.folder_grid_item, parent, false);
            holder = new FolderViewHolder();
            holder.thumbnail = grid.findViewById(R.id.grid_image);
            holder.nameText = grid.findViewById(R.id.grid_text);
            holder.countText = grid.findViewById(R.id.grid_text_count);
            grid.setTag(holder);
        } else {
            grid = convertView;
            holder = (FolderViewHolder) grid.getTag();
        }
        String key = this.folderKeys.get(position);
        holder.nameText.setText(key);
        // Shows how many URIs are listed for the folder; for example, a list of three shows "3".
        holder.countText.setText(String.valueOf(this.folderMap.get(key).size()));
        return grid;
    }

    public class FolderViewHolder {
        CustomTextView countText;
        CustomTextView nameText;
        ImageView thumbnail;

        public FolderViewHolder() {
        }
    }
}
