/*
 * Binds a list of image file paths to RecyclerView cards and runs the crop and resize menus that
 * each card opens. For each card it loads the image and prints its pixel and file size. At odd
 * positions it also compares the file with the one before it, shows how much space was saved, and
 * plays a one-time scale animation. The crop button leads through one or two list dialogs, and
 * sometimes a numeric entry dialog, to CropActivity. The resize button leads through preset lists
 * or a custom entry dialog to the host activity's ResizeListener. Crop and resize open an info
 * dialog instead while BatchResizeService is running, and several click handlers index the
 * constructor-built option arrays by fixed positions.
 */
package app.adapter;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import photo.resizer.app.util.AppUtils;
import photo.resizer.app.listener.ResizeListener;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.ads.InterstitialAd;
import com.inhouse.adslibrary.InHouseAdsManager;
import com.dorvinia.tinyphoto.R;
import com.dorvinia.tinyphoto.activity.CropActivity;
import com.dorvinia.tinyphoto.activity.ShareImageActivity;
import com.dorvinia.tinyphoto.service.BatchResizeService;
import com.dorvinia.tinyphoto.view.CustomTextView;
import com.dorvinia.tinyphoto.view.ListStyler;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.ItemHolder> {

    // Members
    Context context;
    /**
     * Holds the caller's list itself, since the constructor assigns the reference. Item count,
     * binding and every click handler read it, so changes made by the caller show up on the next
     * bind or click.
     */
    ArrayList<String> imagePaths = new ArrayList<>();
    /**
     * Receives every resize request as a mode string ("percentage", "keepratio" or
     * "keepWidthHeight"), the item position, its Uri and a value string such as "50%", "1024" or
     * "1280 * 720".
     */
    ResizeListener resizeListener;
    SharedPreferences prefs;
    /**
     * May be null. The only code that reads it sits inside the view button's constant-false block.
     */
    InterstitialAd interstitialAd = null;
    /**
     * Display width in pixels at construction. Values of 720 or less choose the shorter size lists
     * and the lower custom-size limits. A later change in orientation does not update it.
     */
    float screenWidth;
    /**
     * currentOptions always points at whichever of sizeOptions or whSizeOptions sizeList is
     * showing. The sizeList click handler indexes it directly.
     */
    String[] currentOptions = new String[]{}, cropOptions, ratioOptions, percentOptions, sizeOptions, whSizeOptions;
    /**
     * One flag per item, sized from the list length at construction and never resized. A true flag
     * means the saved-size animation still has to play for that position; showSavedInfo clears it
     * after playing.
     */
    boolean[] animatedFlags;
    /**
     * Tracks the toggle in the resize dialog. true means sizeList lists single dimensions
     * ("keepratio"); false means "W * H" pairs ("keepWidthHeight").
     */
    boolean keepRatioOn = false;
    /**
     * Built once and shared by every card, so starting animationSet on one label uses the same
     * objects as on any other.
     */
    Animation scaleIn, scaleOut;
    /**
     * The two scales run together. The label grows over 500 ms from its top-left corner, holds at
     * full size, then from 1500 ms shrinks back to nothing over 500 ms. fillAfter keeps it shrunk,
     * so the label ends hidden.
     */
    AnimationSet animationSet;

    // Constructor
    public PhotoAdapter(Activity activity, ArrayList<String> imagePaths, InterstitialAd ad){

        context = activity;
        this.imagePaths = imagePaths;
        // The length is fixed here. Items added to the list later have no flag, and indexing them
        // throws.
        animatedFlags = new boolean[imagePaths.size()];
        // The activity must also implement ResizeListener, or this cast throws ClassCastException
        // and no adapter is created.
        resizeListener = (ResizeListener) activity;
        cropOptions = new String[]{activity.getResources().getString(R.string.no_restriction), activity.getResources().getString(R.string.aspect_ratio), activity.getResources().getString(R.string.output_size)};
        // The custom entry sits at index 6. showCropDialog treats that index as custom and passes
        // every other entry, such as "16:9", straight to startCrop.
        ratioOptions = new String[]{"1:1", "2:3", "3:4", "4:3", "9:16", "16:9", activity.getResources().getString(R.string.custom)};
        // The custom entry sits at index 4. The percentList click handler treats position 4 as
        // custom and sends the others, such as "40%", as the resize value.
        percentOptions = new String[]{"25%", "40%", "50%", "75%", activity.getResources().getString(R.string.custom)};
        interstitialAd = ad;
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        prefs.edit();

        //get device screen-size
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // widthPixels follows the current orientation. A phone held in portrait reporting 720
        // counts as narrow here, while the same phone in landscape may not.
        screenWidth = (displayMetrics.widthPixels);

        // All flags start true so the saved animation shows once per item
        for(int i = 0; i < animatedFlags.length; i++)
            animatedFlags[i] = true;

        // Narrow screens (720 px wide or less) get shorter lists. Each list ends with the custom
        // entry, at index 8 here and index 10 in the else branch. The sizeList click handler
        // relies on those positions, and showResizeDialog applies matching upper limits (1280 /
        // 1920 here, 3840 / 5760 otherwise).
        if(screenWidth <= 720) {
            sizeOptions = new String[]{"128", "256", "512", "720", "851", "1024", "1080", "1280", activity.getResources().getString(R.string.custom)};
            whSizeOptions = new String[]{"1080 * 1080", "851 * 315", "1080 * 1920", "1920 * 1080", "1280 * 720", "720 * 1280", "1920 * 1024", "1500 * 500", activity.getResources().getString(R.string.custom)};
        } else {
            sizeOptions = new String[]{"256", "512", "720", "851", "1024", "1080", "1280", "1920", "2550", "1500", activity.getResources().getString(R.string.custom)};
            whSizeOptions = new String[]{"1080 * 1080", "851 * 315", "1080 * 1920", "1920 * 1080", "1280 * 720", "720 * 1280", "1920 * 1024", "2550 * 3300", "1500 * 500", "3072 * 1920", activity.getResources().getString(R.string.custom)};
        }

        // Pivot values of 0 relative to self put the pivot at the view's top-left corner, so the
        // label grows out of that corner.
        scaleIn = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        scaleIn.setFillAfter(false);
        scaleIn.setDuration(500);
        scaleOut = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        scaleOut.setFillAfter(true);
        // The offset delays the shrink until 1500 ms. Because the set has no offset of its own,
        // the label sits at full size from 500 ms to 1500 ms.
        scaleOut.setStartOffset(1500);
        scaleOut.setDuration(500);
        // The argument true makes the children share the set's interpolator. fillAfter on the set
        // is what keeps the final shrunken state once the set ends.
        animationSet = new AnimationSet(true);
        animationSet.addAnimation(scaleIn);
        animationSet.addAnimation(scaleOut);
        animationSet.setFillAfter(true);
    }

    // RecyclerView overrides
    @Override
    public PhotoAdapter.ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate the layout
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_layout_quotes, parent, false);
        // Inflation passes attachToRoot false because RecyclerView attaches the item view itself.
        return new ItemHolder(itemLayoutView);
    }

    @Override
    public void onBindViewHolder(final ItemHolder holder, final int pos) {

        // Each path string becomes a Uri. Glide then loads it with both its disk and memory caches
        // off, so a file rewritten at the same path is decoded again rather than shown from cache.
        // A load failure shows the thump drawable.
        final Uri uri = Uri.parse(imagePaths.get(pos));

        // Image glide
        Glide.with(context)
                .load(uri.toString())
                .error(R.drawable.thump)
                .diskCacheStrategy(DiskCacheStrategy.NONE) // Disable Glide disk cache
                .skipMemoryCache(true)
                .into(holder.imageView);

        // The File is built from the Uri's string form, which is the plain path when the list
        // holds file paths. The click handlers below capture this same File and check exists()
        // again at click time.
        final File file = new File(uri.toString());

        // A missing file shows "---" and skips both the size text and the saved-space comparison.
        if(!file.exists()){
            holder.sizeText.setText("---");
        } else {
            showImageInfo(uri, holder.sizeText);
            // Odd positions are compared with the image before them
            if(pos % 2 != 0) {
                // Items come in pairs: the even entry before an odd position is read as the
                // original and this one as the resized copy. Position 3, for example, compares
                // entry 2 with entry 3, and the flag at index 3 controls the animation.
                showSavedInfo(Uri.parse(imagePaths.get(pos - 1)), uri ,holder.savedText, holder.savedSizeText, pos);
            }
        }

        // Tapping the saved label replays the shared animation on the size label, whatever its
        // flag says.
        holder.savedText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.savedSizeText.startAnimation(animationSet);
            }
        });

        // Crop opens only when no BatchResizeService instance is running and the file still exists
        // at click time. Otherwise the running-service dialog opens, or nothing happens if the
        // file is missing.
        holder.cropLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isServiceRunning(BatchResizeService.class)) {
                    if(file.exists()) {
                        // pos was captured at bind time. This check skips the dialog if the list
                        // has since shrunk below that position.
                        if(pos <= imagePaths.size() - 1) {
                            // Show crop options dialog
                            showCropDialog(context, pos, Uri.parse(imagePaths.get(pos)), "cropOption");
                        }
                    }
                }
                else {
                    showRunningDialog();
                }
            }
        });

        // Uses the same service, existence and bounds checks as crop, then opens the resize menu
        // for the path currently at pos.
        holder.resizeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isServiceRunning(BatchResizeService.class)) {
                    if(file.exists()) {
                        if(pos <= imagePaths.size() - 1) {
                            // Show ResizeDialog box
                            showResizeOptions(context, pos, Uri.parse(imagePaths.get(pos)) );
                        }
                    }
                }
                else {
                    showRunningDialog();
                }
            }
        });

        // Unlike crop and resize, viewing is not blocked by a running BatchResizeService. It needs
        // only the file and a valid position.
        holder.viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(file.exists()) {
                    if (pos <= imagePaths.size() - 1) {
                        // ShareImageActivity receives the path as the intent data and no other
                        // extras.
                        Intent intent = new Intent(context, ShareImageActivity.class);
                        intent.setData(Uri.parse(imagePaths.get(pos)));
                        context.startActivity(intent);

                        prefs.getBoolean("isAdsDisabled", false);
                        // Constant false: the ad block below never runs
                        if (1 == 0) {
                            if (interstitialAd != null) {
                                if (interstitialAd.isLoaded())
                                    interstitialAd.show();
                                else {
                                    if (InHouseAdsManager.hasInstance()) {
                                        InHouseAdsManager.requestAd(context.getApplicationContext(), context.getPackageName(), context.getResources().getString(R.string.dev_name));
                                    } else {
                                        new InHouseAdsManager(context.getApplicationContext(), context.getPackageName(), context.getResources().getString(R.string.dev_name));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Every position gets its own view type, so RecyclerView only reuses a holder for the same
     * position.
     */
    @Override
    public int getItemViewType(int position) {return position;}

    /**
     * The id is the position itself, so it changes whenever items shift.
     */
    @Override
    public long getItemId(int position) {return position;}


    /**
     * Reads the live list size, which can differ from animatedFlags.length if the caller's list
     * changed after construction.
     */
    @Override
    public int getItemCount() {
        return imagePaths.size();
    }

    /**
     * Caches the row's views once per holder. onBindViewHolder then only sets text, images and
     * listeners.
     */
    public static class ItemHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        ImageView imageView;
        RelativeLayout cropLayout, resizeLayout;
        CustomTextView sizeText, savedSizeText, savedText;
        ImageButton viewButton;


        /**
         * view and itemView are the same object after super(view), so every lookup searches the
         * inflated row.
         */
        public ItemHolder(View view) {
            super(view);
            cardView = view.findViewById(R.id.cardview);
            imageView = itemView.findViewById(R.id.imageView);
            cropLayout = itemView.findViewById(R.id.lay_crop);
            resizeLayout = itemView.findViewById(R.id.lay_resize);
            sizeText = itemView.findViewById(R.id.txt_size);
            savedSizeText = itemView.findViewById(R.id.txtsavesize);
            savedText = itemView.findViewById(R.id.txtSaved);
            viewButton = itemView.findViewById(R.id.btnViewImage);
        }
    }

    /**
     * Setting the flag before notifying means the rebind triggered here plays the saved-size
     * animation again for that row. position must be below the list length given to the
     * constructor.
     */
    public void markItemChanged(int position) {
        animatedFlags[position] = true;
        notifyItemChanged(position);
    }

    /**
     * One method serves two menus, chosen by option. "cropOption" lists cropOptions, and any other
     * string lists ratioOptions. Choosing the aspect-ratio entry calls this method again with
     * "ratioOption", which opens the second menu.
     */
    private void showCropDialog(final Context context, final int pos, final Uri uri, final String option){
        // Custom Android Dialog
        final Dialog dialog = new Dialog(context, android.R.style.Theme_DeviceDefault_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.crop_dialog);
        dialog.setCancelable(true);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        ListView listView = dialog.findViewById(R.id.listView);

        ArrayAdapter<String> adapter;
        // The header and the list both depend on option, and the click handler below tests the
        // same string again to read positions.
        if(option.equals("cropOption")) {
            ((CustomTextView) dialog.findViewById(R.id.txt_header)).setText(context.getResources().getString(R.string.crop_title)); // Set Header
            adapter = new ArrayAdapter<String>(context, R.layout.item_dialog, R.id.txt_noRestriction, cropOptions);
        } else{
            ((CustomTextView) dialog.findViewById(R.id.txt_header)).setText(context.getResources().getString(R.string.ratio_title));
            adapter = new ArrayAdapter<String>(context, R.layout.item_dialog, R.id.txt_noRestriction, ratioOptions);
        }

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow cropOptions: 0 is no restriction, 1 opens the ratio menu, and
                // 2, the last entry, opens the size dialog in "Size" mode.
                if(option.equals("cropOption")) {
                    if (position == 0)
                        startCrop(context, pos, uri, "NoRestriction", false); // No restrictions
                    else if (position == 1) // Show ratio options
                        showCropDialog(context, pos, uri, "ratioOption");
                    else // Show custom size dialog
                        showCropSizeDialog(pos, uri, "Size");
                } else{
                    // Index 6 is ratioOptions' custom entry. Any other position sends its label,
                    // for example "3:4", as the crop value.
                    if(position != 6)
                        startCrop(context, pos, uri, ratioOptions[position], false);
                    else
                        showCropSizeDialog(pos, uri, "RatioSize");
                }
                // The dialog closes after every choice, including ones that just opened another
                // dialog.
                dialog.dismiss();
            }
        });
        // Each dialog here uses the same window setup: a full-width layout copied from the window,
        // a 0.7 dim, a style animation, and the copied layout plus the dim flag applied after
        // show().
        lp.dimAmount=0.7f;
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;
        dialog.show();
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    // Start cropActivity with required parameter
    private void startCrop(Context context, int position, Uri uri, String value, boolean valueIs){
        // The intent is built from the adapter's context, but the activity is started from the
        // context parameter.
        Intent intent = new Intent(PhotoAdapter.this.context, CropActivity.class);
        intent.putExtra("valueOfPosition", value);
        intent.putExtra("positionIs", position);
        // valueIs is true only for the "Size" path of showCropSizeDialog. Presets, "NoRestriction"
        // and custom ratios all send false.
        intent.putExtra("adjectsize", valueIs);
        intent.setData(uri);
        context.startActivity(intent);
    }

    /**
     * Asks for two integers and passes them to startCrop as "W:H". option decides the header and
     * whether adjectsize is true ("Size") or false (any other string, such as "RatioSize").
     */
    private void showCropSizeDialog(final int pos, final Uri uri, final String option){
        // Custom Android Dialog
        final Dialog dialog = new Dialog(context, android.R.style.Theme_DeviceDefault_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.cropsize_dialog);
        dialog.setCancelable(true);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        if(option.equals("Size"))
            ((CustomTextView) dialog.findViewById(R.id.txt_header)).setText(context.getResources().getString(R.string.crop_title1));
        else
            ((CustomTextView) dialog.findViewById(R.id.txt_header)).setText(context.getResources().getString(R.string.ratio_title1));


        // Open image to decode only for its original size
        Uri selectedImageUri = Uri.parse(imagePaths.get(pos));
        BitmapFactory.Options o = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and allocates
        // no pixels. That is enough to cap the entered values at the image's own size.
        o.inJustDecodeBounds = true;
        File f = new File(selectedImageUri.getPath());
        BitmapFactory.decodeFile(f.getAbsolutePath(), o);
        final int imgHeight = o.outHeight;
        final int imgWidth = o.outWidth;


        final EditText editWidth = dialog.findViewById(R.id.editWidth);
        final EditText editHeight = dialog.findViewById(R.id.editHeight);
        final CustomTextView errorText = dialog.findViewById(R.id.txtError);
        // Any edit in either field hides the current error, so a message only shows until the user
        // types again.
        editWidth.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                errorText.setVisibility(View.GONE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) { }
        });
        editHeight.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                errorText.setVisibility(View.GONE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        Button btnOk = dialog.findViewById(R.id.btn_ok);
        btnOk.setTypeface(AppUtils.getTypeface(context));
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Both fields must be non-empty before parsing. When both are empty, the
                    // empty-width message wins.
                    if(!editWidth.getText().toString().equals("") && !editHeight.getText().toString().equals("")) {
                        // Text that is not an integer or exceeds int range throws
                        // NumberFormatException. The dialog then stays open with an error.
                        int width = Integer.parseInt(editWidth.getText().toString());
                        int height = Integer.parseInt(editHeight.getText().toString());

                        // Width is checked before height, so only one message shows. For an 1200 x
                        // 800 image, 1300 x 500 reports the width limit 1200, 1000 x 900 reports
                        // the height limit 800, and 1000 x 600 passes.
                        if (width > imgWidth) {
                            errorText.setVisibility(View.VISIBLE);
                            errorText.setText(context.getResources().getString(R.string.error_size1) + " " + imgWidth);
                        } else if (height > imgHeight) {
                            errorText.setVisibility(View.VISIBLE);
                            errorText.setText(context.getResources().getString(R.string.error_size2) + " " + imgHeight);
                        } else {
                            errorText.setVisibility(View.GONE);

                            // Builds the crop value from the parsed ints, so input "0800" and
                            // "600" becomes "800:600".
                            String userInputString = String.valueOf(width) + ":" + String.valueOf(height);
                            if (option.equals("Size"))
                                startCrop(context, pos, uri, userInputString, true);
                            else
                                startCrop(context, pos, uri, userInputString, false);
                            dialog.dismiss();
                        }
                    } else {
                        if(editWidth.getText().toString().equals("")) {
                            errorText.setVisibility(View.VISIBLE);
                            errorText.setText(context.getResources().getString(R.string.emptyWidth));
                        }else {
                            errorText.setVisibility(View.VISIBLE);
                            errorText.setText(context.getResources().getString(R.string.emptyHeight));
                        }
                    }
                } catch(NumberFormatException e) {
                    // The dialog stays open with the generic error text, so the user can correct
                    // the input.
                    e.printStackTrace();
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText(context.getResources().getString(R.string.error));
                }
                catch(Resources.NotFoundException e) {
                    // A missing string resource is only logged. No error text is shown and the
                    // dialog stays open.
                    e.printStackTrace();
                }
            }
        });
        lp.dimAmount=0.7f;
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;
        dialog.show();
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    /**
     * Resize menu with two lists. percentList offers percentages; sizeList offers sizes whose form
     * depends on the keep-ratio toggle. Each preset goes to resizeListener with a mode string,
     * while the custom entries open showResizeDialog instead.
     */
    private void showResizeOptions(final Context context, final int pos, final Uri uri){
        // Custom Android Dialog
        final Dialog dialog = new Dialog(context, android.R.style.Theme_DeviceDefault_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.resize_dialog);
        dialog.setCancelable(true);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Width * Height label
        ((CustomTextView)dialog.findViewById(R.id.txtWH)).setText(context.getResources().getString(R.string.txt_Width) + " * " + context.getResources().getString(R.string.txt_Height));

        // percentList shows percentOptions, and sizeList is rebound by bindOptions whenever the
        // toggle flips.
        final ListView percentList = dialog.findViewById(R.id.listpersentage);
        final ListView sizeList = dialog.findViewById(R.id.listbyRatio);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.item_dialog, R.id.txt_noRestriction, percentOptions);
        percentList.setAdapter(adapter);

        percentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 4 is the custom entry. Any other position sends its label as is, such
                // as "25%".
                if(position != 4)
                    resizeListener.onResize("percentage", pos, uri, percentOptions[position]);
                else
                    showResizeDialog(pos, uri, "PercentageResize");
                dialog.dismiss();
            }
        });

        // Enable and disable width-height togglebutton
        final ToggleButton toggleButton = dialog.findViewById(R.id.toggleButton);
        final CustomTextView txtHint = dialog.findViewById(R.id.txt_hint);
        // Every opening resets the shared state to keep-ratio mode. That way currentOptions,
        // keepRatioOn, the toggle's drawable and the hint agree before the user touches anything.
        currentOptions = sizeOptions;
        toggleButton.setChecked(true);
        toggleButton.setBackgroundResource(R.drawable.on);
        txtHint.setVisibility(View.VISIBLE);
        keepRatioOn = true;
        bindOptions(sizeList, currentOptions);

        // Flips keepRatioOn and swaps the list between single sizes and "W * H" pairs, keeping the
        // hint visible only in keep-ratio mode. Clicks on sizeList read whichever array was last
        // bound.
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(keepRatioOn) {
                    currentOptions = whSizeOptions;
                    toggleButton.setBackgroundResource(R.drawable.off);
                    keepRatioOn = false;
                    txtHint.setVisibility(View.GONE);
                }
                else {
                    currentOptions = sizeOptions;
                    toggleButton.setBackgroundResource(R.drawable.on);
                    keepRatioOn = true;
                    txtHint.setVisibility(View.VISIBLE);
                }
                bindOptions(sizeList, currentOptions);
            }
        });

        // Set WH or Keepratio based on toggle button
        sizeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The mode is read at click time from keepRatioOn, so it matches the list
                // currently shown.
                if(keepRatioOn) {
                    // The custom index depends on the same width test as the constructor: 8 for
                    // the 9-entry narrow lists, 10 for the 11-entry ones. Other positions send
                    // entries such as "512" or "1280 * 720".
                    if (screenWidth <= 720) {
                        if (position != 8)
                            resizeListener.onResize("keepratio", pos, uri, currentOptions[position]);
                        else
                            showResizeDialog(pos, uri, "KeepResize");
                    } else {
                        if (position != 10)
                            resizeListener.onResize("keepratio", pos, uri, currentOptions[position]);
                        else
                            showResizeDialog(pos, uri, "KeepResize");
                    }
                }
                else {
                    if(screenWidth <= 720) {
                        if (position != 8)
                            resizeListener.onResize("keepWidthHeight", pos, uri, currentOptions[position]);
                        else
                            showResizeDialog(pos, uri, "WHResize");
                    } else {
                        if (position != 10)
                            resizeListener.onResize("keepWidthHeight", pos, uri, currentOptions[position]);
                        else
                            showResizeDialog(pos, uri, "WHResize");
                    }
                }
                dialog.dismiss();
            }
        });

        ListStyler.apply(percentList);
        ListStyler.apply(sizeList);
        lp.dimAmount=0.7f;
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;
        dialog.show();
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    /**
     * Builds a fresh ArrayAdapter each time, so the ListView shows exactly the array passed in.
     */
    private void bindOptions(ListView listview, String[] options){
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.item_dialog, R.id.txt_noRestriction, options);
        listview.setAdapter(adapter);
    }

    /**
     * Custom-entry dialog with three modes chosen by operation: "PercentageResize", "KeepResize"
     * and anything else, which covers "WHResize". Each mode validates the fields and either calls
     * resizeListener and closes, or shows an error and stays open.
     */
    private void showResizeDialog(final int pos, final Uri uri, final String operation){
        // Custom Android Dialog
        final Dialog dialog = new Dialog(context, android.R.style.Theme_DeviceDefault_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.customresize_dialog);
        dialog.setCancelable(true);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        final EditText editWidth = dialog.findViewById(R.id.editWidth);
        final EditText editHeight = dialog.findViewById(R.id.editHeight);
        final CustomTextView txtError = dialog.findViewById(R.id.txtError);
        RelativeLayout relativeLayout = dialog.findViewById(R.id.lay2);

        // Both the percentage and keep-ratio modes hide lay2, and only editWidth is read in those
        // modes.
        if(operation.equals("PercentageResize")) {
            ((CustomTextView) dialog.findViewById(R.id.txt_header)).setText(context.getResources().getString(R.string.enterpercentage_title1));
            relativeLayout.setVisibility(View.GONE);
            editWidth.setHint(context.getResources().getString(R.string.hint_pertg));
        } else if(operation.equals("KeepResize")) {
            ((CustomTextView) dialog.findViewById(R.id.txt_header)).setText(context.getResources().getString(R.string.enterkeepratio_title1));
            relativeLayout.setVisibility(View.GONE);
        } else {
            ((CustomTextView) dialog.findViewById(R.id.txt_header)).setText(context.getResources().getString(R.string.enterwh_title1));
            relativeLayout.setVisibility(View.VISIBLE);
        }

        editWidth.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                txtError.setVisibility(View.GONE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        editHeight.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                txtError.setVisibility(View.GONE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });

        Button btnOk = dialog.findViewById(R.id.btn_ok);
        btnOk.setTypeface(AppUtils.getTypeface(context));
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Accepted text is passed on with "%" appended, so 40 becomes "40%". Values
                    // above 100 show error_pertg and leave the dialog open.
                    if(operation.equals("PercentageResize")) {
                        if(!editWidth.getText().toString().equals("")) {
                            if ( Integer.parseInt(editWidth.getText().toString()) <= 100) {
                                resizeListener.onResize("percentage", pos, uri, editWidth.getText().toString() + "%");
                                dialog.dismiss();
                            } else {
                                txtError.setVisibility(View.VISIBLE);
                                txtError.setText(context.getResources().getString(R.string.error_pertg));
                            }
                        } else {
                            txtError.setVisibility(View.VISIBLE);
                            txtError.setText(context.getResources().getString(R.string.emptyper));
                        }

                    }
                    else if(operation.equals("KeepResize")){
                        if(!editWidth.getText().toString().equals("")) {
                            // The raw text, not the parsed int, becomes the value. 1000 passes on
                            // any screen; 2000 passes only where screenWidth is above 720, where
                            // the limit is 3840 instead of 1280.
                            int width = Integer.parseInt(editWidth.getText().toString());

                            if(screenWidth <= 720) {
                                if (width <= 1280) {
                                    resizeListener.onResize("keepratio", pos, uri, editWidth.getText().toString());
                                    dialog.dismiss();
                                } else {
                                    txtError.setVisibility(View.VISIBLE);
                                    txtError.setText(context.getResources().getString(R.string.error_size3) + " 1280");
                                }
                            } else {
                                if (width <= 3840) {
                                    resizeListener.onResize("keepratio", pos, uri, editWidth.getText().toString());
                                    dialog.dismiss();
                                } else {
                                    txtError.setVisibility(View.VISIBLE);
                                    txtError.setText(context.getResources().getString(R.string.error_size3) + " 3840");
                                }
                            }
                        } else {
                            txtError.setVisibility(View.VISIBLE);
                            txtError.setText(context.getResources().getString(R.string.emptyWidth));
                        }
                    }
                    else  {
                        // Both fields must be filled. When both are empty, the empty-width message
                        // wins, as in the crop size dialog.
                        if(!editWidth.getText().toString().equals("") && !editHeight.getText().toString().equals("")) {
                            int width = Integer.parseInt(editWidth.getText().toString());
                            int height = Integer.parseInt(editHeight.getText().toString());

                            if(screenWidth <= 720) {
                                // Narrow screens allow up to 1280 wide and 1920 high. The value
                                // keeps the " * " form used by whSizeOptions, for example "1000 *
                                // 1500".
                                if(width <= 1280 && height <= 1920) {
                                    resizeListener.onResize("keepWidthHeight", pos, uri, editWidth.getText().toString() + " * " +  editHeight.getText().toString());
                                    dialog.dismiss();
                                } else {
                                    // Width is reported first when both exceed. On a narrow
                                    // screen, 1300 * 2000 shows the 1280 message and 1000 * 2000
                                    // the 1920 one.
                                    if(width > 1280) {
                                        txtError.setVisibility(View.VISIBLE);
                                        txtError.setText(context.getResources().getString(R.string.error_size3) + " 1280");
                                    } else {
                                        txtError.setVisibility(View.VISIBLE);
                                        txtError.setText(context.getResources().getString(R.string.error_size4) + " 1920");
                                    }
                                }
                            } else {
                                if(width <= 3840 && height <= 5760) {
                                    resizeListener.onResize("keepWidthHeight", pos, uri, editWidth.getText().toString() + " * " +  editHeight.getText().toString());
                                    dialog.dismiss();
                                } else {
                                    if(width > 3840) {
                                        txtError.setVisibility(View.VISIBLE);
                                        txtError.setText(context.getResources().getString(R.string.error_size3) + " 3840");
                                    } else {
                                        txtError.setVisibility(View.VISIBLE);
                                        txtError.setText(context.getResources().getString(R.string.error_size4) + " 5760");
                                    }
                                }
                            }
                        } else {
                            if(editWidth.getText().toString().equals("")) {
                                txtError.setVisibility(View.VISIBLE);
                                txtError.setText(context.getResources().getString(R.string.emptyWidth));
                            }else {
                                txtError.setVisibility(View.VISIBLE);
                                txtError.setText(context.getResources().getString(R.string.emptyHeight));
                            }
                        }
                    }
                } catch(NumberFormatException e) {
                    // A parse failure in any mode, such as text beyond int range, shows the
                    // generic error and keeps the dialog open.
                    e.printStackTrace();
                    txtError.setVisibility(View.VISIBLE);
                    txtError.setText(context.getResources().getString(R.string.error));
                }
                catch(Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        lp.dimAmount=0.7f;
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;
        dialog.show();
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    /**
     * Prints pixel size and file size for one image, reading only the bounds, not the pixels. Any
     * exception is logged and leaves the text unchanged.
     */
    private void showImageInfo(Uri uri, CustomTextView sizeTextView){
        try{
            // Open image to decode only for its original size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            File f = new File(uri.getPath());
            BitmapFactory.decodeFile(f.getAbsolutePath(), o);
            int height = o.outHeight;
            int width = o.outWidth;

            // Show image size
            long size = f.length();
            // Units are chosen by strict comparison. 2,621,440 bytes shows "~2.5MB", 1,500 bytes
            // shows "~1.46KB", and 1,024 bytes or fewer shows only the pixel size.
            if(size > (1024 * 1024)) {
                float fileSize = size / (float) (1024 * 1024);
                sizeTextView.setText(width + "*" + height + "px (~" + new DecimalFormat("##.##").format(fileSize) + "MB)");
            } else if(size > 1024) {
                float fileSize = size / (float) 1024;
                sizeTextView.setText(width + "*" + height + "px (~" + new DecimalFormat("##.##").format(fileSize) + "KB)");
            } else {
                sizeTextView.setText(width + "*" + height + "px");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares the file lengths of an original and a resized copy and shows the saving as a whole
     * percentage plus an approximate size. The labels show only for savings strictly between 0 and
     * 100 percent.
     */
    private void showSavedInfo(Uri originalUri, Uri resizedUri, CustomTextView savedTxt, CustomTextView savedSizetxt, int position) {
        try{
            File originalFile = new File(originalUri.getPath());
            File resizedFile = new File(resizedUri.getPath());
            long originalSize = originalFile.length();
            long resizedSize = resizedFile.length();
            long savedSize = originalSize - resizedSize;
            // Integer division truncates. Sizes of 2,000,000 and 500,000 give 1,500,000 saved and
            // 75 percent. A zero-length original throws ArithmeticException, which is caught below
            // and leaves the labels as they were.
            long percentage = (savedSize * 100)/originalSize;

            // A resized copy that is larger makes the percentage negative, and one of zero length
            // gives 100. Both hide the labels.
            if(percentage > 0 && percentage < 100) {
                savedTxt.setText(new DecimalFormat("##.##").format(percentage) + "% " + context.getResources().getString(R.string.saved));

                // There is no byte branch. A saving of 500 bytes prints about 0.49KB, while
                // 1,500,000 bytes prints about 1.43MB.
                if (savedSize > (1024 * 1024)) {
                    float fileSize = savedSize / (float) (1024 * 1024);
                    savedSizetxt.setText(context.getResources().getString(R.string.tinyText) + " " + new DecimalFormat("##.##").format(percentage) + "%" +" ("+ context.getResources().getString(R.string.saved) + " ~" + new DecimalFormat("##.##").format(fileSize) + "MB)");
                } else {
                    float fileSize = savedSize / (float) 1024;
                    savedSizetxt.setText(context.getResources().getString(R.string.tinyText) + " " +new DecimalFormat("##.##").format(percentage) + "%" +" ("+ context.getResources().getString(R.string.saved) + " ~" + new DecimalFormat("##.##").format(fileSize) + "KB)");
                }
                savedTxt.setVisibility(View.VISIBLE);
                savedSizetxt.setVisibility(View.VISIBLE);
                // Plays the animation only on the first bind after the flag was set, by the
                // constructor or by markItemChanged. It then clears the flag so scrolling back
                // does not replay it.
                if(animatedFlags[position]) {
                    savedSizetxt.startAnimation(animationSet);
                    animatedFlags[position] = false;
                }
            } else {
                savedTxt.setVisibility(View.GONE);
                savedSizetxt.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks for a running service whose class name equals serviceClass's fully qualified name. The
     * first match returns true, and an empty list returns false.
     */
    public boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only informs the user that background work is running. OK just closes it, and the blocked
     * crop or resize action is not retried.
     */
    private void showRunningDialog(){
        // Custom Android Dialog
        final Dialog dialog = new Dialog(context, android.R.style.Theme_DeviceDefault_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.running_dialog);
        dialog.setCancelable(true);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        ((CustomTextView) dialog.findViewById(R.id.txt_header)).setText(context.getResources().getString(R.string.backendprocess_title));
        ((CustomTextView) dialog.findViewById(R.id.txtDes)).setText(context.getResources().getString(R.string.waitDes));
        Button btnOk = dialog.findViewById(R.id.btn_ok);
        btnOk.setTypeface(AppUtils.getTypeface(context));
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        lp.dimAmount=0.7f;
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;
        dialog.show();
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }
}
