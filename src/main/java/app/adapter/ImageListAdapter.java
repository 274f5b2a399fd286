/*
 * Lists image file paths in a RecyclerView as cards, each showing the image through Glide with its
 * pixel dimensions and file size. Tapping the picture opens ShareImageActivity with the path as
 * data, and the options button opens a dialog to open or delete it. Deleting goes through
 * deleteImage and, only when that reports success, through removeItem. removeItem drops the entry
 * from the shared path list and tells the RecyclerView which rows moved. Click listeners capture
 * the bound position, so the list and the adapter's notifications must stay in step.
 */
package app.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.ads.InterstitialAd;
import com.inhouse.adslibrary.InHouseAdsManager;
import com.dorvinia.tinyphoto.R;
import com.dorvinia.tinyphoto.activity.ShareImageActivity;
import com.dorvinia.tinyphoto.view.CustomTextView;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class ImageListAdapter extends RecyclerView.Adapter<ImageListAdapter.ImageViewHolder> {
    SharedPreferences prefs;
    Context context;
    InterstitialAd interstitialAd;
    ArrayList<String> paths = new ArrayList<>();

    /**
     * Keeps the caller's list itself, so removeItem also shrinks that same list for its owner; the
     * default preferences are loaded once here.
     */
    public ImageListAdapter(Activity activity, ArrayList<String> filesUris, InterstitialAd interstitialAd) {
        this.context = activity;
        this.paths = filesUris;
        this.interstitialAd = interstitialAd;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /**
     * Builds a fresh dialog on every call; pos indexes paths and is the position captured when the
     * row was last bound.
     */
    private void showOptionsDialog(final int pos) {
        final Dialog dialog = new Dialog(this.context);
        // The title feature has to be dropped before setContentView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.options_dialog);
        CustomTextView open = dialog.findViewById(R.id.open);
        CustomTextView delete = dialog.findViewById(R.id.delete);
        CustomTextView cancel = dialog.findViewById(R.id.cancel);
        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ImageListAdapter.this.context, ShareImageActivity.class);
                i.setData(Uri.parse(ImageListAdapter.this.paths.get(pos)));
                ImageListAdapter.this.context.startActivity(i);
                ImageListAdapter.this.prefs.getBoolean("isAdsDisabled", false);
                // the interstitial is never shown here
                if (1 == 0) {
                    if (ImageListAdapter.this.interstitialAd != null && ImageListAdapter.this.interstitialAd.isLoaded()) {
                        ImageListAdapter.this.interstitialAd.show();
                    }
                }
                dialog.dismiss();
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row is removed only when deleteImage returned true, so a failed delete
                // leaves the list and the rows unchanged.
                if (ImageListAdapter.this.deleteImage(Uri.parse(ImageListAdapter.this.paths.get(pos)))) {
                    ImageListAdapter.this.removeItem(pos);
                }
                dialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // The window animation is set on the attributes before show so that it applies when the
        // dialog appears.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;
        dialog.show();
    }

    @Override
    public int getItemCount() {
        return this.paths.size();
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_layout_quotes, parent, false);
        return new ImageViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, final int position) {
        // The resize controls are hidden on every row.
        holder.resizeLayout.setVisibility(View.GONE);
        holder.optionsButton.setBackgroundResource(R.drawable.options);
        Uri path = Uri.parse(this.paths.get(position));
        // Both Glide caches are bypassed, so every bind reads the file again instead of a cached
        // bitmap; a load failure shows the thumb drawable.
        Glide.with(this.context).load(path.toString())
                .error(R.drawable.thump)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(holder.imageView);
        // A missing file shows "---" instead of dimensions, so showImageSize only runs for files
        // that exist.
        if (!new File(path.toString()).exists()) {
            holder.sizeText.setText("---");
        } else {
            showImageSize(path, holder.sizeText);
        }
        holder.optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is the value from this bind; removeItem's range notification rebinds
                // later rows so that their captured positions follow the shift.
                ImageListAdapter.this.showOptionsDialog(position);
            }
        });
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ImageListAdapter.this.context, ShareImageActivity.class);
                i.setData(Uri.parse(ImageListAdapter.this.paths.get(position)));
                ImageListAdapter.this.context.startActivity(i);
                ImageListAdapter.this.prefs.getBoolean("isAdsDisabled", false);
                // the interstitial is never shown here
                if (1 == 0) {
                    if (ImageListAdapter.this.interstitialAd != null) {
                        if (ImageListAdapter.this.interstitialAd.isLoaded()) {
                            ImageListAdapter.this.interstitialAd.show();
                        } else if (InHouseAdsManager.hasInstance()) {
                            InHouseAdsManager.requestAd(ImageListAdapter.this.context.getApplicationContext(), ImageListAdapter.this.context.getPackageName(), ImageListAdapter.this.context.getResources().getString(R.string.dev_name));
                        } else {
                            new InHouseAdsManager(ImageListAdapter.this.context.getApplicationContext(), ImageListAdapter.this.context.getPackageName(), ImageListAdapter.this.context.getResources().getString(R.string.dev_name));
                        }
                    }
                }
            }
        });
    }

    /**
     * Reads only the image bounds, so no pixel memory is allocated, then picks a unit from the
     * byte length. For a 4000 by 3000 image of 2,500,000 bytes, 2500000 / 1048576 ≈ 2.384, which
     * gives "4000*3000px (~2.38MB)". 1,500 bytes gives "(~1.46KB)", and 1,024 bytes or fewer shows
     * pixels only. If the bounds can't be decoded they stay at -1. Any exception is printed and
     * leaves the earlier text in place.
     */
    private void showImageSize(Uri uri, CustomTextView sizeText) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            File file = new File(uri.getPath());
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            int imageHeight = options.outHeight;
            int imageWidth = options.outWidth;
            long imageLength = file.length();
            if (imageLength > 1048576) {
                sizeText.setText(imageWidth + "*" + imageHeight + "px (~" + new DecimalFormat("##.##").format(imageLength / 1048576.0f) + "MB)");
            } else if (imageLength > 1024) {
                sizeText.setText(imageWidth + "*" + imageHeight + "px (~" + new DecimalFormat("##.##").format(imageLength / 1024.0f) + "KB)");
            } else {
                sizeText.setText(imageWidth + "*" + imageHeight + "px");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tries up to three deletions, each later one only if the file still exists: the path as
     * given, then its canonical path, then Context.deleteFile with just the file name, which acts
     * inside the app's private files directory. The result is whatever the last attempt returned.
     * A media-scan broadcast for the path follows so that the media store rescans the file. An
     * exception shows the error toast and returns the value ok held at that moment.
     */
    private boolean deleteImage(Uri deleteImageUri) {
        boolean ok = false;
        try {
            File imgFile = new File(deleteImageUri.getPath());
            ok = imgFile.delete();
            if (imgFile.exists()) {
                try {
                    ok = imgFile.getCanonicalFile().delete();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (imgFile.exists()) {
                    ok = this.context.getApplicationContext().deleteFile(imgFile.getName());
                }
            }
            this.context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(imgFile)));
        } catch (Exception e) {
            Toast.makeText(this.context, this.context.getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
        return ok;
    }

    /**
     * Removes the entry from the shared list, then notifies the removal and a change from position
     * to the end so that shifted rows rebind. With five paths and position 1, the list drops to
     * four and notifyItemRangeChanged(1, 4) covers every row from position 1 on.
     */
    public void removeItem(int position) {
        this.paths.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, this.paths.size());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position gives every row its own view type, so a holder is only reused for
        // the same position.
        return position;
    }

    public static class ImageViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        ImageView imageView;
        ImageButton optionsButton;
        RelativeLayout resizeLayout;
        CustomTextView sizeText;

        /**
         * Looks up the row's views once, when the holder is created, so binding needs no
         * findViewById calls.
         */
        public ImageViewHolder(View itemView) {
            super(itemView);
            this.cardView = itemView.findViewById(R.id.cardview);
            this.imageView = itemView.findViewById(R.id.imageView);
            this.resizeLayout = itemView.findViewById(R.id.lay_resize);
            this.sizeText = itemView.findViewById(R.id.txt_size);
            this.optionsButton = itemView.findViewById(R.id.btnViewImage);
        }
    }
}
