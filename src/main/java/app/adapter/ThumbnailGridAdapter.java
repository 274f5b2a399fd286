/*
 * Fills a picker grid with image thumbnails, each captioned with the image's pixel dimensions and
 * file size. A lock drawable overlays a cell when the hosting ImagePickerActivity reports its URI
 * as contained. Glide loads a thumbnail only when a recycled cell switches to a different URI,
 * while the overlay and the caption are recomputed on every getView call.
 */
package app.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;
import com.dorvinia.tinyphoto.R;
import com.dorvinia.tinyphoto.activity.ImagePickerActivity;
import com.dorvinia.tinyphoto.view.CustomSquareFrameLayout;
import com.dorvinia.tinyphoto.view.CustomTextView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;

public class ThumbnailGridAdapter extends ArrayAdapter<Uri> {
    Context context;

    /**
     * Resource id 0 is passed because getView inflates its own layout; the context has to be an
     * ImagePickerActivity, since getView casts it.
     */
    public ThumbnailGridAdapter(Context context, List<Uri> modelList) {
        super(context, 0, modelList);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ThumbnailViewHolder holder;
        if (convertView == null) {
            // Inflated without a parent, so the layout parameters on the item's root in XML are
            // not applied.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.picker_grid_item_gallery_thumbnail, null);
            holder = new ThumbnailViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ThumbnailViewHolder) convertView.getTag();
        }
        Uri uri = getItem(position);
        ImagePickerActivity activity = (ImagePickerActivity) this.context;
        // Queried on every bind, so a change in the activity's selection appears once the grid
        // redraws these cells.
        boolean contains = activity.containsUri(uri);
        FrameLayout rootLayout = holder.rootLayout;
        if (rootLayout instanceof FrameLayout) {
            if (contains) {
                rootLayout.setForeground(ResourcesCompat.getDrawable(this.context.getResources(), R.drawable.lockimg, null));
            } else {
                rootLayout.setForeground(null);
            }
        }
        // Skips the Glide request when this recycled cell already shows the same URI, which avoids
        // reloading it; thumbnail(0.1f) first shows a copy at a tenth of the size.
        if (holder.uri == null || !holder.uri.equals(uri)) {
            Glide.with(this.context).load(uri.toString())
                    .thumbnail(0.1f)
                    .centerCrop()
                    .dontAnimate()
                    .placeholder(R.drawable.place_holder_gallery)
                    .error(R.drawable.no_image)
                    .into(holder.thumbnailImage);
            holder.uri = uri;
        }
        // Uses the same caption rules as ImageListAdapter.showImageSize: bounds only, MB above
        // 1,048,576 bytes, KB above 1,024 bytes, otherwise pixels alone. For example, 3,000 bytes
        // gives "(~2.93KB)".
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            File file = new File(uri.getPath());
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            int imageHeight = options.outHeight;
            int imageWidth = options.outWidth;
            long imageLength = file.length();
            if (imageLength > 1048576) {
                holder.sizeText.setText(imageWidth + "*" + imageHeight + "px (~" + new DecimalFormat("##.##").format(imageLength / 1048576.0f) + "MB)");
            } else if (imageLength > 1024) {
                holder.sizeText.setText(imageWidth + "*" + imageHeight + "px (~" + new DecimalFormat("##.##").format(imageLength / 1024.0f) + "KB)");
            } else {
                holder.sizeText.setText(imageWidth + "*" + imageHeight + "px");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    class ThumbnailViewHolder {
        Uri uri;
        CustomSquareFrameLayout rootLayout;
        CustomTextView sizeText;
        ImageView thumbnailImage;

        public ThumbnailViewHolder(View view) {
            this.rootLayout = view.findViewById(R.id.root);
            this.thumbnailImage = view.findViewById(R.id.thumbnail_image);
            this.sizeText = view.findViewById(R.id.txt_Size);
        }
    }
}
