/*
 * Runs the photo resizing screen. It turns the picked photos into source/output path pairs, shows
 * them in a two-column grid, and resizes them one at a time or as a batch. A single resize runs
 * through ResizeTask, or through saveWithProgress when onBitmapReady delivers a finished bitmap.
 * Both write into the output slot of a pair and, when the save fails, offer to retry at 80% of the
 * size. A batch job is stored as Gson JSON under the "MyObject" preference, handed to
 * BatchResizeService, and tracked through progressReceiver broadcasts. ZipTask packs the existing
 * outputs into one archive and opens a share chooser.
 */
package com.dorvinia.tinyphoto.activity;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.PhotoAdapter;
import photo.resizer.app.util.AppUtils;
import photo.resizer.app.listener.BitmapListener;
import photo.resizer.app.listener.ResizeListener;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.dorvinia.tinyphoto.R;
import com.dorvinia.tinyphoto.activity.BatchProcess.ProcessStatus;
import com.dorvinia.tinyphoto.service.BatchResizeService;
import com.dorvinia.tinyphoto.view.BitmapDecoder;
import com.dorvinia.tinyphoto.view.CustomTextView;
import com.dorvinia.tinyphoto.view.ListStyler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * All button taps on the screen go through onClick. onBitmapReady and onResize are the two entry
 * points for saving a single photo, and both end up writing into the output entry of a photoPaths
 * pair.
 */
public class PhotoResizerActivity extends AppCompatActivity implements OnClickListener, BitmapListener, ResizeListener {
    /**
     * While ZipTask runs, zipProgressLayout is shown and shareLayout is hidden.
     * ZipTask.onPostExecute reverses this whether or not anything was zipped.
     */
    RelativeLayout zipProgressLayout, shareLayout;


    CustomTextView zipProgressText;
    /**
     * Screen width in pixels, read once in onCreate. The 720 threshold picks the preset arrays,
     * the position of the custom entry in the ratio list, and the upper limits checked in the
     * custom size dialog.
     */
    float screenWidth;
    /**
     * Uris passed in by the launching intent when "way" is "main". Only PrepareTask reads them, to
     * build photoPaths.
     */
    ArrayList<Uri> photoUris = new ArrayList<>();
    /**
     * Holds pairs: an even index i is a source path and i + 1 is its output path. For example,
     * three photos give six entries, and indices 1, 3 and 5 are the outputs. Every loop here
     * treats i % 2 != 0 as an output and size() / 2 as the photo count.
     */
    ArrayList<String> photoPaths = new ArrayList<>();
    /**
     * Runs parallel to photoPaths. PrepareTask adds true for each source and false for each
     * output. The list is stored with the batch job, and progressReceiver checks its stored copy
     * for false entries.
     */
    ArrayList<Boolean> photoFlags = new ArrayList<>();
    /**
     * 0 means no retry is in progress, so a failed save shows the BestSize dialog. Values 1 to 3
     * shrink the bitmap and retry without asking, and 4 stops with the Error dialog. onResize
     * resets it to 0.
     */
    int retryCount = 0;
    /**
     * The array currently shown in the ratio list of the resize dialog, either keepRatioSizes or
     * widthHeightOptions. The click handler indexes it by list position, so it must be swapped
     * together with the adapter.
     */
    String[] currentOptions = {};
    /**
     * Set when the screen was opened to view a stored batch. It makes the back dialog start
     * MainActivity instead of only finishing.
     */
    boolean returnToMain = false;
    /**
     * Set by getZipFile to the archive path, and reset to "" by zipFiles on any error.
     * ZipTask.onPostExecute shares the archive only when this is not empty.
     */
    String zipPath = "";
    /**
     * The last bitmap resized or received. Retries rescale this bitmap and write it again, and
     * onResize and onDestroy recycle it.
     */
    Bitmap currentBitmap = null;
    InterstitialAd interstitialAd = null;
    /**
     * Set by decodeSampledBitmap when a decode ran out of memory and had to be redone smaller.
     * ResizeTask.onPostExecute clears it after a successful save and shows the "viewModified"
     * notice.
     */
    boolean decodeFailed = false;
    /**
     * Grid scroll state, saved before a save or batch starts and restored after the changed item
     * is refreshed, so the list stays where the user left it.
     */
    private Parcelable recyclerState;
    private Animation showAnimation, hideAnimation;
    RecyclerView photoRecycler;
    PhotoAdapter photoAdapter;
    RelativeLayout progressLayout, batchLayout;
    /**
     * Index in photoPaths of the output slot the current single save writes to. Retries through
     * saveWithProgress or ResizeTask reuse it, so a retry writes over the same file.
     */
    int pendingIndex;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    PrepareTask prepareTask;
    ResizeTask resizeTask;
    private ZipTask zipTask;
    /**
     * Shared by PrepareTask, ResizeTask and saveWithProgress. Each of them assigns a new dialog
     * here, so onPause and onDestroy can only dismiss the most recent one.
     */
    ProgressDialog progressDialog = null;
    AdView adView;
    /**
     * Mirrors the toggle in the resize dialog. It is true for width-only sizes that keep the
     * aspect ratio and false for exact width and height pairs.
     */
    boolean keepRatioMode = false;
    /**
     * Size of the bitmap being saved. Each retry multiplies both values by 80 / 100 with integer
     * division, for example 1000 → 800 → 640 → 512.
     */
    int imageWidth, imageHeight;
    FrameLayout adContainer = null;
    ProgressBar progressBar;
    CustomTextView progressText;
    LinearLayout feedbackLayout, instructionsLayout;
    float usableHeight;
    /**
     * The three feedback arrays use the same order: index 0 is bad, 1 is good and 2 is excellent.
     * bindViews fills them, and showOnlyLayout and highlightFeedback find the matching entry by
     * view id.
     */
    View feedbackIcons[] = new View[3];
    RelativeLayout feedbackPanels[] = new RelativeLayout[3];
    TextView feedbackTexts[] = new TextView[3];
    /**
     * The last entry of each option array is the localized "custom" text. showResizeDialog detects
     * a custom pick by that position (4, 8 or 10) rather than by its value.
     */
    String[] percentageOptions;
    String[] keepRatioSizes;
    String[] widthHeightOptions;
    /**
     * Static field assigned to this activity in onCreate, so it refers to whichever instance was
     * created last. Code with no reference to the activity can reach it as a BitmapListener
     * through this field.
     */
    public static BitmapListener activeInstance;

    /**
     * Returns true only when there is an active network and it reports connected. onCreate uses it
     * to hide the banner when offline; the ad request is still sent.
     */
    private boolean isOnline()
    {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Requests a new interstitial. It runs once in onCreate and again from onAdClosed, so a fresh
     * ad loads after each one closes. It expects interstitialAd to exist, and onCreate creates it
     * only when ads are enabled.
     */
    private void loadInterstitialAd()
    {
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Builds a mailto: URI whose subject (the app name plus a fixed suffix) and body are passed
     * through Uri.encode, so spaces and symbols survive in the query string. It starts with
     * request code 2299 so that onActivityResult hides the feedback panel on return. If no app
     * handles ACTION_SENDTO, a toast is shown.
     */
    private void sendFeedbackEmail() {
        String uriText = "mailto:" + "feedback@photo-app.example" +
                "?cc=" + "" +
                "&subject=" + Uri.encode(getResources().getString(R.string.app_name)+" V1.2"+" 5") +
                "&body=" + Uri.encode(getResources().getString(R.string.email_msg));
        Uri uri = Uri.parse(uriText);
        Intent sendIntent = new Intent(android.content.Intent.ACTION_SENDTO);
        sendIntent.setData(uri);
        try {
            startActivityForResult(sendIntent, 2299);
        }
        catch (ActivityNotFoundException ex) {
            Toast.makeText(PhotoResizerActivity.this, getResources().getString(R.string.email_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows two lists: fixed percentages, and either width-only sizes or exact width/height pairs,
     * switched by a toggle. Picking a preset starts the batch at once. Picking the custom entry
     * opens showCustomResizeDialog with a mode key. Any pick closes this dialog.
     */
    private void showResizeDialog() {
        final Dialog dialog = new Dialog(PhotoResizerActivity.this, android.R.style.Theme_DeviceDefault_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.resize_dialog);
        dialog.setCancelable(true);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        ((CustomTextView)dialog.findViewById(R.id.txtWH)).setText(getResources().getString(R.string.txt_Width)+" * "+getResources().getString(R.string.txt_Height));
        ListView listPer = dialog.findViewById(R.id.listpersentage);
        final ListView listRatio = dialog.findViewById(R.id.listbyRatio);
        listPer.setAdapter(new ArrayAdapter<String>(PhotoResizerActivity.this, R.layout.item_dialog, R.id.txt_noRestriction, percentageOptions));
        listPer.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                // Position 4 is the fifth entry, the custom text after 25%, 40%, 50% and 75%.
                // Presets are passed as shown, for example "50%".
                if (position != 4) {
                    startBatchService("percentage", percentageOptions[position]);
                } else {
                    showCustomResizeDialog("PercentageResize");
                }

                dialog.dismiss();
            }
        });

        final ToggleButton button = dialog.findViewById(R.id.toggleButton);
        final CustomTextView hintText = dialog.findViewById(R.id.txt_hint);
        // The dialog opens in keep-ratio mode every time, whatever the toggle was left at before.
        // currentOptions is set before setDialogAdapter so that the list and the click handler see
        // the same array.
        currentOptions = keepRatioSizes;
        button.setChecked(true);
        button.setBackgroundResource(R.drawable.on);
        hintText.setVisibility(View.VISIBLE);
        keepRatioMode = true;
        setDialogAdapter(listRatio, currentOptions);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips between the two arrays and rebuilds the adapter. currentOptions has to
                // change together with the adapter because the click handler reads
                // currentOptions[position].
                if (keepRatioMode) {
                    currentOptions = widthHeightOptions;
                    button.setBackgroundResource(R.drawable.off);
                    hintText.setVisibility(View.GONE);
                    keepRatioMode = false;
                } else {
                    currentOptions = keepRatioSizes;
                    button.setBackgroundResource(R.drawable.on);
                    hintText.setVisibility(View.VISIBLE);
                    keepRatioMode = true;
                }

                setDialogAdapter(listRatio, currentOptions);
            }
        });

        listRatio.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                if (keepRatioMode) {

                    // The custom entry is the last index of the array: 8 when the screen is 720 px
                    // wide or less (9 entries), and 10 otherwise (11 entries). In keep-ratio mode
                    // the value passed is a width alone, for example "1080".
                    if (screenWidth <= 720) {
                        if (position != 8) {
                            startBatchService("keepratio", currentOptions[position]);
                        } else {
                            showCustomResizeDialog("KeepResize");
                        }
                    } else {
                        if (position != 10) {
                            startBatchService("keepratio", currentOptions[position]);
                        } else {
                            showCustomResizeDialog("KeepResize");
                        }
                    }
                } else {
                    // In width/height mode the value keeps the "W * H" form of the list, for
                    // example "1920 * 1080". The custom dialog builds the same form.
                    if (screenWidth <= 720) {
                        if (position != 8) {
                            startBatchService("keepWidthHeight", currentOptions[position]);
                        } else {
                            showCustomResizeDialog("WHResize");
                        }
                    } else {
                        if (position != 10) {
                            startBatchService("keepWidthHeight", currentOptions[position]);
                        } else {
                            showCustomResizeDialog("WHResize");
                        }
                    }
                }
                dialog.dismiss();
            }
        });
        ListStyler.apply(listPer);
        ListStyler.apply(listRatio);
        // The width, height and dim set on the copied layoutParams are applied with setAttributes
        // only after show. FLAG_DIM_BEHIND makes the 0.7 dim take effect. The other dialogs in
        // this class repeat this sequence.
        layoutParams.dimAmount = 0.7f;
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;
        dialog.show();
        dialog.getWindow().setAttributes(layoutParams);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    /**
     * Lets the user pick the output format (original, jpg or png) or create a new output folder. A
     * format pick stores imageType, renames the pending outputs through applyImageTypeToPaths and
     * closes the dialog.
     */
    private void showSettingsDialog() {
        final Dialog dialog = new Dialog(PhotoResizerActivity.this, android.R.style.Theme_DeviceDefault_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.setting_dialog);
        dialog.setCancelable(true);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        final RadioButton buttonOrignal = dialog.findViewById(R.id.radioButton1);
        final RadioButton buttonJpg = dialog.findViewById(R.id.radioButton2);
        final RadioButton buttonPng = dialog.findViewById(R.id.radioButton3);
        final TextView txtPath = dialog.findViewById(R.id.txtPath);

        buttonOrignal.setTypeface(AppUtils.getTypeface(PhotoResizerActivity.this));
        buttonJpg.setTypeface(AppUtils.getTypeface(PhotoResizerActivity.this));
        buttonPng.setTypeface(AppUtils.getTypeface(PhotoResizerActivity.this));

        // Shows only the last path segment of the stored folder, or "Tiny Photo" when no
        // folderPath is stored. For example, ".../DCIM/Holiday" shows as "Holiday".
        String path = prefs.getString("folderPath", "Tiny Photo");
        String temp = path.substring(path.lastIndexOf("/") + 1);
        txtPath.setText(temp);

        // An imageType other than "jpg" or "png", or none stored, checks the "original" button.
        if (prefs.getString("imageType", "").equals("jpg")) {
            buttonOrignal.setChecked(false);
            buttonJpg.setChecked(true);
            buttonPng.setChecked(false);
        } else if (prefs.getString("imageType", "").equals("png")) {
            buttonOrignal.setChecked(false);
            buttonJpg.setChecked(false);
            buttonPng.setChecked(true);
        } else {
            buttonOrignal.setChecked(true);
            buttonJpg.setChecked(false);
            buttonPng.setChecked(false);
        }

        buttonOrignal.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The value "orignail" is stored as written. The code only compares imageType
                // against "jpg" and "png", so any other value means each output keeps its source's
                // extension.
                prefsEditor.putString("imageType", "orignail");
                prefsEditor.commit();
                // commit runs before applyImageTypeToPaths because that method reads imageType
                // back from the preferences.
                applyImageTypeToPaths();
                dialog.dismiss();
            }
        });

        buttonJpg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                prefsEditor.putString("imageType", "jpg");
                prefsEditor.commit();
                applyImageTypeToPaths();
                dialog.dismiss();
            }
        });

        buttonPng.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                prefsEditor.putString("imageType", "png");
                prefsEditor.commit();
                applyImageTypeToPaths();
                dialog.dismiss();
            }
        });
        ImageButton btnCreatefolder = dialog.findViewById(R.id.btn_createFolder);
        btnCreatefolder.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                showCreateFolderDialog();
                dialog.dismiss();
            }
        });

        layoutParams.dimAmount = 0.7f;
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;
        dialog.show();
        dialog.getWindow().setAttributes(layoutParams);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2299 is used both for the feedback email and for the store page. On return
        // the feedback panel is hidden, whatever the result code.
        if(requestCode == 2299)
        {
            feedbackLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open feedback panel. Otherwise it asks for confirmation through
        // showBackDialog. The isFinishing check keeps a dialog from opening on an activity that is
        // already closing.
        if(feedbackLayout.getVisibility() == View.VISIBLE)
        {
            feedbackLayout.startAnimation(hideAnimation);
            feedbackLayout.setVisibility(View.GONE);
        }
        else if(!isFinishing())
        {
            showBackDialog();
        }
    }

    @Override
    public void onClick(View v)
    {
        // Each rating face has a visible and a "_Hide" view sharing one case. A case hides the
        // instructions, swaps the three face images, colours the chosen label and shows the
        // matching panel.
        switch (v.getId())
        {
            case R.id.lay_good_Hide:
            case R.id.lay_good:
                instructionsLayout.setVisibility(View.GONE);
                feedbackIcons[0].setBackgroundResource(R.drawable.bad);
                feedbackIcons[1].setBackgroundResource(R.drawable.good_2);
                feedbackIcons[2].setBackgroundResource(R.drawable.excellent);
                highlightFeedback(R.id.txt_g);
                showOnlyLayout(R.id.lay_UseGood);
                break;
            case R.id.lay_bad_Hide:
            case R.id.lay_bad:
                instructionsLayout.setVisibility(View.GONE);
                feedbackIcons[0].setBackgroundResource(R.drawable.bad_2);
                feedbackIcons[1].setBackgroundResource(R.drawable.good);
                feedbackIcons[2].setBackgroundResource(R.drawable.excellent);
                highlightFeedback(R.id.txt_b);
                showOnlyLayout(R.id.lay_UseBad);
                break;
            case R.id.lay_excellent:
            case R.id.lay_excellent_Hide:
                instructionsLayout.setVisibility(View.GONE);
                feedbackIcons[0].setBackgroundResource(R.drawable.bad);
                feedbackIcons[1].setBackgroundResource(R.drawable.good);
                feedbackIcons[2].setBackgroundResource(R.drawable.excellent_2);
                highlightFeedback(R.id.txt_e);
                showOnlyLayout(R.id.lay_UseExcellent);
                break;
            case R.id.lay_TabExcelent:
                // feedBack is stored before leaving the app, so progressReceiver no longer shows
                // the feedback panel after later batches. The store page also uses request code
                // 2299.
                prefsEditor.putBoolean("feedBack", true);
                prefsEditor.commit();
                String url = "https://play.google.com/store/apps/details?id=" + getPackageName();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivityForResult(intent, 2299);
                break;
            case R.id.lay_TabBad:
                prefsEditor.putBoolean("feedBack", true);
                prefsEditor.commit();
                sendFeedbackEmail();
                break;
            case R.id.lay_TabGood:
                prefsEditor.putBoolean("feedBack", true);
                prefsEditor.commit();
                sendFeedbackEmail();
                break;
            case R.id.lay_remember:
                feedbackLayout.startAnimation(hideAnimation);
                feedbackLayout.setVisibility(View.GONE);
                break;
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.btn_setting:
                // Settings, sharing and batch resize are refused while isServiceRunning reports
                // BatchResizeService. Settings and sharing show the "wait" dialog, and batch
                // resize shows a toast.
                if (!isServiceRunning(BatchResizeService.class)) {
                    showSettingsDialog();
                } else {
                    showMessageDialog("wait", "");
                }
                break;
            case R.id.lay_shareAll:
                if (!isServiceRunning(BatchResizeService.class)) {
                    // ZipTask runs on THREAD_POOL_EXECUTOR, so it does not queue behind
                    // PrepareTask and ResizeTask, which use execute() and therefore the serial
                    // executor.
                    zipTask = new ZipTask();
                    zipTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    showMessageDialog("wait", "");
                }
                break;
            case R.id.lay_BatchResize:
                if (!isServiceRunning(BatchResizeService.class)) {
                    showResizeDialog();
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.allreadyRunning), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_resizer);
        getSupportActionBar().hide();
        // The receiver listens for the "myBroadcastProgress" action on the application context,
        // and onDestroy unregisters it from the same context.
        getApplicationContext().registerReceiver(progressReceiver, new IntentFilter("myBroadcastProgress"));

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        activeInstance = this;
        // The custom entry sits at index 4, the position showResizeDialog checks.
        percentageOptions = new String[]{"25%", "40%", "50%", "75%",
                getResources().getString(R.string.custom)};

        boolean isPremuimUser = prefs.getBoolean("isAdsDisabled", false);
        // the banner for the back dialog stays off whatever the preference says
        isPremuimUser = true;
        if (!isPremuimUser) {
            adContainer = new FrameLayout(getApplicationContext());
            AdBannerLoader adLoader = new AdBannerLoader();
            adLoader.loadBanner(this, adContainer, true);
        }

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        // usableHeight is the screen height minus BitmapDecoder.dpToPx(this, 50). Half of it
        // sizes the feedback panel in bindViews.
        usableHeight = dm.heightPixels-BitmapDecoder.dpToPx(this, 50);
        // Screens 720 px wide or less get smaller presets. Each array ends with the custom text,
        // at index 8 here and at index 10 in the other branch.
        if (screenWidth <= 720) {
            keepRatioSizes = new String[]{"128", "256", "512",
                    "720", "851", "1024", "1080", "1280", getResources().getString(R.string.custom)};
            widthHeightOptions = new String[]{"1080 * 1080", "851 * 315",
                    "1080 * 1920", "1920 * 1080", "1280 * 720",
                    "720 * 1280", "1920 * 1024", "1500 * 500", getResources().getString(R.string.custom)};
        } else {
            keepRatioSizes = new String[]{"256", "512", "720", "851",
                    "1024", "1080", "1280", "1920", "2550",
                    "1500", getResources().getString(R.string.custom)};
            widthHeightOptions = new String[]{"1080 * 1080", "851 * 315",
                    "1080 * 1920", "1920 * 1080", "1280 * 720",
                    "720 * 1280", "1920 * 1024", "2550 * 3300",
                    "1500 * 500", "3072 * 1920", getResources().getString(R.string.custom)};
        }

        adView = findViewById(R.id.adView);
        // With ads enabled, the banner is requested even when offline and then hidden. The
        // interstitial is created with its unit id and reloaded each time it closes.
        if (!prefs.getBoolean("isAdsDisabled", false)) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            if(!isOnline())
            {
                adView.setVisibility(View.GONE);
            }
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    loadInterstitialAd();
                }
            });
            loadInterstitialAd();
        } else {
            adView.setVisibility(View.GONE);
        }
        // bindViews must run before the extras are read, because the stored-batch branch uses
        // progressLayout, batchLayout and photoRecycler.
        bindViews();
        final Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // "way" equal to "main" means a fresh selection, and PrepareTask builds the path pairs
            // in the background. Any other value reopens the batch stored under "MyObject".
            // Whenever extras exist, "way" has to be present, because equals is called on it.
            if (bundle.getString("way").equals("main")) {
                photoUris = bundle.getParcelableArrayList("arrayListUri");
                if (photoUris.size() != 0) {
                    prepareTask = new PrepareTask();
                    prepareTask.execute();
                }
            } else {
                Gson gson = new Gson();
                String json = prefs.getString("MyObject", ""); // getting String
                BatchProcess batch = gson.fromJson(json, BatchProcess.class);

                // A COMPLETED or RUNNING batch is shown. The stored record is rewritten with
                // status VIEW and the same uris, flags, profile and value, so progressReceiver's
                // later check for COMPLETED no longer matches it.
                if (batch.getProcessStatus().equals(ProcessStatus.COMPLETED) || batch.getProcessStatus().equals(ProcessStatus.RUNNING)) // completed or still running
                {
                    photoPaths = batch.getUris();
                    photoFlags = batch.getFlags();
                    BatchProcess viewBatch = new BatchProcess();
                    viewBatch.setProcessStatus(ProcessStatus.VIEW);
                    viewBatch.setUris(batch.getUris());
                    viewBatch.setFlags(batch.getFlags());
                    viewBatch.setResizeProfile(batch.getResizeProfile());
                    viewBatch.setValueResize(batch.getValueResize());

                    String viewJson = gson.toJson(viewBatch);
                    prefsEditor.putString("MyObject", viewJson);
                    prefsEditor.commit();

                    progressLayout.setVisibility(View.GONE);
                    batchLayout.setVisibility(View.VISIBLE);

                    NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    // Notification id 10 is cancelled here and again in progressReceiver when a
                    // batch completes.
                    notificationManager.cancel(10);
                    if (photoPaths.size() != 0) {
                        photoAdapter = new PhotoAdapter(PhotoResizerActivity.this, photoPaths, interstitialAd);
                        photoAdapter.setHasStableIds(true);
                        photoRecycler.setAdapter(photoAdapter);
                    }
                    // The screen was opened for a stored batch, so confirming back goes to
                    // MainActivity rather than just closing.
                    returnToMain = true;
                }
            }
        }
        showAnimation = AppUtils.getShowAnimation(this);
        hideAnimation = AppUtils.getHideAnimation(this);
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException if the receiver is not registered,
        // hence the try. Glide's clearDiskCache has to run off the main thread, so it gets its own
        // thread, while clearMemory has to run on the main thread.
        super.onDestroy();
        try {
            getApplicationContext().unregisterReceiver(progressReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Glide.get(PhotoResizerActivity.this).clearDiskCache();
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            });
            t.start();
            Glide.get(this).clearMemory();
            // The lists, views, tasks and arrays are set to null so the objects they point to can
            // be garbage collected after the activity is gone.
            photoUris = null;
            photoPaths = null;
            photoFlags = null;
            photoRecycler = null;
            photoAdapter = null;
            recyclerState = null;
            percentageOptions = null;
            keepRatioSizes = null;
            widthHeightOptions = null;
            currentOptions = null;
            progressBar = null;
            progressText = null;
            progressLayout = null;
            zipProgressLayout = null;
            batchLayout = null;
            shareLayout = null;
            zipTask = null;
            zipProgressText = null;
            // The bitmap is recycled before its reference is dropped, which frees its pixel memory
            // at once.
            if (currentBitmap != null) {
                currentBitmap.recycle();
                currentBitmap = null;
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        AppUtils.releaseMemory();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A dialog still showing when the activity goes away leaks its window. While the app is
        // only in the background it stays, since dismissing it tells saveWithProgress's listener
        // that the save has ended. The reference is kept, so later dismiss calls still reach it.
        if (progressDialog != null && isFinishing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Called from ResizeTask's worker thread. It writes the bitmap to photoPaths[index], choosing
     * PNG or JPEG from that path's extension, and returns compress's result. Any exception or
     * OutOfMemoryError returns false, which sends ResizeTask.onPostExecute into the retry or
     * BestSize path.
     */
    private boolean saveBitmapToFile(Bitmap bitmap, int index) {
        try {
            String filename;
            File mediaStorageDir;
            // Both parts are true only when no folderPath key is stored, so the DCIM "Tiny Photo"
            // default applies only then. A stored value, even an empty one, goes to the else
            // branch.
            if (prefs.getString("folderPath", null) == null && prefs.getString("folderPath", "").equals("")) {
                File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                mediaStorageDir = new File(sdCard, "/" + "Tiny Photo");
            } else {
                filename = prefs.getString("folderPath", "");
                mediaStorageDir = new File(filename);
            }

            if (!mediaStorageDir.exists()) {
                if (!mediaStorageDir.mkdirs()) {
                    Log.d("", "Can't create directory to save image.");
                    Toast.makeText(PhotoResizerActivity.this, getResources().getString(R.string.create_dir_err), Toast.LENGTH_LONG).show();
                    return false;
                }
            }
            // The file written is the path already stored in photoPaths, not a name built here.
            // The folder is created above because the output paths were built under it.
            String photoPath = photoPaths.get(index);
            File file = new File(photoPath);
            try {
                if (!file.exists())
                    file.createNewFile();
                // The match is exact: only an extension of exactly ".png" gives PNG. Every other
                // extension goes through the JPEG branch.
                boolean isPng = photoPath.substring(photoPath.lastIndexOf(".")).equals(".png");
                try (FileOutputStream ostream = new FileOutputStream(file)) {
                    boolean isSaved = false;

                    if (isPng) {
                        isSaved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
                    } else {
                        // JPEG has no alpha channel. The bitmap is drawn over a white canvas of
                        // the same size, so transparent pixels come out white. The temporary copy
                        // is recycled right after compressing.
                        Bitmap jpgReadyBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
                        Canvas canvas = new Canvas(jpgReadyBitmap);
                        canvas.drawColor(Color.WHITE);
                        canvas.drawBitmap(bitmap, 0, 0, null);
                        isSaved = jpgReadyBitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
                        jpgReadyBitmap.recycle();
                    }
                    ostream.flush();
                    ostream.close();
                    // The media scanner broadcast makes gallery apps pick up the new or
                    // overwritten file.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                    return isSaved;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            catch (OutOfMemoryError error) {
                error.printStackTrace();
            }
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.i("testing", "Exception" + ex.getMessage());
            return false;
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
            Log.i("testing", "Exception" + error.getMessage());
            return false;
        }
    }

    /**
     * The mode key s decides the fields shown. "PercentageResize" shows one field for a percent,
     * "KeepResize" shows one field for a width, and anything else shows both width and height. OK
     * validates the input and starts the batch with a value in the same form as the presets.
     */
    private void showCustomResizeDialog(final String s) {
        final Dialog dialog = new Dialog(PhotoResizerActivity.this, android.R.style.Theme_DeviceDefault_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.customresize_dialog);
        dialog.setCancelable(true);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        final EditText editWidth = dialog.findViewById(R.id.editWidth);
        final EditText editHeight = dialog.findViewById(R.id.editHeight);
        final CustomTextView txtError = dialog.findViewById(R.id.txtError);
        RelativeLayout lay2 = dialog.findViewById(R.id.lay2);
        if (s.equals("PercentageResize")) {
            ((CustomTextView)dialog.findViewById(R.id.txt_header)).setText(getResources().getString(R.string.enterpercentage_title1));
            lay2.setVisibility(View.GONE);
            editWidth.setHint(getResources().getString(R.string.hint_pertg));
        } else if (s.equals("KeepResize")) {
            ((CustomTextView)dialog.findViewById(R.id.txt_header)).setText(getResources().getString(R.string.enterkeepratio_title1));
            lay2.setVisibility(View.GONE);
        } else {
            ((CustomTextView)dialog.findViewById(R.id.txt_header)).setText(getResources().getString(R.string.enterwh_title1));
            lay2.setVisibility(View.VISIBLE);
        }
        editWidth.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Any edit hides the previous error text, so a stale message is not left beside
                // new input.
                txtError.setVisibility(View.GONE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        editHeight.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                txtError.setVisibility(View.GONE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        ((Button) dialog.findViewById(R.id.btn_ok)).setTypeface(AppUtils.getTypeface(this));
        ((Button) dialog.findViewById(R.id.btn_ok)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (s.equals("PercentageResize")) {
                        // The empty check comes before parseInt. Non-numeric or overflowing input
                        // throws NumberFormatException, which is caught below, and the dialog
                        // stays open with no message.
                        if (!editWidth.getText().toString().equals("")) {
                            int value = Integer.parseInt(editWidth.getText().toString());
                            if (value <= 100) {
                                // "%" is appended so a custom value matches the preset form, for
                                // example "30" becomes "30%".
                                startBatchService("percentage", editWidth.getText().toString() + "%");
                                editWidth.setImeOptions(EditorInfo.IME_ACTION_DONE);
                                dialog.dismiss();
                            } else {
                                txtError.setVisibility(View.VISIBLE);
                                txtError.setText(getResources().getString(R.string.error_pertg));
                            }
                        } else {
                            txtError.setVisibility(View.VISIBLE);
                            txtError.setText(getResources().getString(R.string.emptyper));
                        }
                    } else if (s.equals("KeepResize")) {
                        if (!editWidth.getText().toString().equals("")) {
                            int value = Integer.parseInt(editWidth.getText().toString());
                            // The width limit is 1280 on screens 720 px wide or less and 3840
                            // otherwise. The limit is appended to the error text.
                            if (screenWidth <= 720) {
                                if (value <= 1280) {
                                    startBatchService("keepratio", editWidth.getText().toString());
                                    editWidth.setImeOptions(EditorInfo.IME_ACTION_DONE);
                                    dialog.dismiss();
                                } else {
                                    txtError.setVisibility(View.VISIBLE);
                                    txtError.setText(getResources().getString(R.string.error_size3) + " 1280");
                                }
                            } else {
                                if (value <= 3840) {
                                    startBatchService("keepratio", editWidth.getText().toString());
                                    editWidth.setImeOptions(EditorInfo.IME_ACTION_DONE);
                                    dialog.dismiss();
                                } else {
                                    txtError.setVisibility(View.VISIBLE);
                                    txtError.setText(getResources().getString(R.string.error_size3) + " 3840");
                                }
                            }
                        } else {
                            txtError.setVisibility(View.VISIBLE);
                            txtError.setText(getResources().getString(R.string.emptyWidth));
                        }
                    } else if (!editWidth.getText().toString().equals("") && !editHeight.getText().toString().equals("")) {
                        // Both fields are needed. The limits are 1280 × 1920 on small screens and
                        // 3840 × 5760 otherwise. Width is checked first, so 1500 × 2000 on a small
                        // screen reports the width limit only.
                        int widthValue = Integer.parseInt(editWidth.getText().toString());
                        int heightValue = Integer.parseInt(editHeight.getText().toString());
                        if (screenWidth <= 720) {
                            if (widthValue <= 1280 && heightValue <= 1920) {
                                startBatchService("keepWidthHeight", editWidth.getText().toString() + " * " + editHeight.getText().toString());
                                editWidth.setImeOptions(EditorInfo.IME_ACTION_DONE);
                                editHeight.setImeOptions(EditorInfo.IME_ACTION_DONE);
                                dialog.dismiss();
                            } else if (widthValue > 1280) {
                                txtError.setVisibility(View.VISIBLE);
                                txtError.setText(getResources().getString(R.string.error_size3) + " 1280");
                            } else {
                                txtError.setVisibility(View.VISIBLE);
                                txtError.setText(getResources().getString(R.string.error_size4) + " 1920");
                            }
                        } else if (widthValue <= 3840 && heightValue <= 5760) {
                            startBatchService("keepWidthHeight", editWidth.getText().toString() + " * " + editHeight.getText().toString());
                            editWidth.setImeOptions(EditorInfo.IME_ACTION_DONE);
                            editHeight.setImeOptions(EditorInfo.IME_ACTION_DONE);
                            dialog.dismiss();
                        } else if (widthValue > 3840) {
                            txtError.setVisibility(View.VISIBLE);
                            txtError.setText(getResources().getString(R.string.error_size3) + " 3840");
                        } else {
                            txtError.setVisibility(View.VISIBLE);
                            txtError.setText(getResources().getString(R.string.error_size4) + " 5760");
                        }
                    } else if (editWidth.getText().toString().equals("")) {
                        txtError.setVisibility(View.VISIBLE);
                        txtError.setText(getResources().getString(R.string.emptyWidth));
                    } else {
                        txtError.setVisibility(View.VISIBLE);
                        txtError.setText(getResources().getString(R.string.emptyHeight));
                    }
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                } catch (Resources.NotFoundException ex) {
                    ex.printStackTrace();
                }
            }
        });
        layoutParams.dimAmount = 0.7f;
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;
        dialog.show();
        dialog.getWindow().setAttributes(layoutParams);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    /**
     * Wires the click listeners and finds the views used by the tasks and the receiver. The rating
     * faces, their "_Hide" twins and the three tab buttons all route to onClick.
     */
    private void bindViews() {
        ((ImageButton) findViewById(R.id.btn_back)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.btn_setting)).setOnClickListener(this);
        batchLayout = findViewById(R.id.lay_BatchResize);
        shareLayout = findViewById(R.id.lay_shareAll);
        batchLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        progressLayout = findViewById(R.id.lay_progressBar);
        zipProgressLayout = findViewById(R.id.lay_progressBar2);
        progressBar = findViewById(R.id.progress_bar);
        progressText = findViewById(R.id.progressbar_txt);
        zipProgressText = findViewById(R.id.mProgressView);
        photoRecycler = findViewById(R.id.recyclerview);
        // A two-column grid. setHasFixedSize tells RecyclerView that adapter changes do not resize
        // the RecyclerView itself.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        photoRecycler.setLayoutManager(layoutManager);
        photoRecycler.setHasFixedSize(true);

        ((RelativeLayout)findViewById(R.id.lay_good)).setOnClickListener(this);
        ((RelativeLayout)findViewById(R.id.lay_bad)).setOnClickListener(this);
        ((RelativeLayout)findViewById(R.id.lay_excellent)).setOnClickListener(this);

        ((RelativeLayout)findViewById(R.id.lay_good_Hide)).setOnClickListener(this);
        ((RelativeLayout)findViewById(R.id.lay_bad_Hide)).setOnClickListener(this);
        ((RelativeLayout)findViewById(R.id.lay_excellent_Hide)).setOnClickListener(this);

        ((RelativeLayout)findViewById(R.id.lay_TabBad)).setOnClickListener(this);
        ((RelativeLayout)findViewById(R.id.lay_TabGood)).setOnClickListener(this);
        ((RelativeLayout)findViewById(R.id.lay_TabExcelent)).setOnClickListener(this);

        feedbackIcons[0] = findViewById(R.id.img_b);
        feedbackIcons[1] = findViewById(R.id.img_g);
        feedbackIcons[2] = findViewById(R.id.img_e);


        feedbackTexts[0] = findViewById(R.id.txt_b);
        feedbackTexts[1] = findViewById(R.id.txt_g);
        feedbackTexts[2] = findViewById(R.id.txt_e);

        feedbackPanels[0] = findViewById(R.id.lay_UseBad);
        feedbackPanels[1] = findViewById(R.id.lay_UseGood);
        feedbackPanels[2] = findViewById(R.id.lay_UseExcellent);

        feedbackLayout = findViewById(R.id.lay_helpFeedback);
        instructionsLayout = findViewById(R.id.lay_instructions);

        // The cast applies before the division, for example 1770.6 → 1770 → 885 px.
        feedbackLayout.getLayoutParams().height = (int)usableHeight/2;
        feedbackLayout.requestLayout();

        ((RelativeLayout)findViewById(R.id.lay_remember)).setOnClickListener(this);
    }

    /**
     * Shows a non-cancelable dialog, writes the bitmap on a new thread, then dismisses the dialog.
     * The result is handled in the OnDismissListener. The one-element array lets the worker report
     * success to that listener, because a lambda or anonymous class can only read effectively
     * final locals.
     */
    private void saveWithProgress(final Bitmap bitmap, final int index) {
        final boolean[] isSaved = new boolean[1];
        progressDialog = new ProgressDialog(PhotoResizerActivity.this);
        progressDialog.setMessage(getResources().getString(R.string.plzwait));
        progressDialog.setCancelable(false);
        progressDialog.show();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String filename;
                    File mediaStorageDir;
                    // Same folder choice as saveBitmapToFile: the DCIM "Tiny Photo" default is
                    // used only when no folderPath key is stored.
                    if (prefs.getString("folderPath", null) == null && prefs.getString("folderPath", "").equals("")) {
                        File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                        mediaStorageDir = new File(sdCard, "/" + "Tiny Photo");
                    } else {
                        filename = prefs.getString("folderPath", "");
                        mediaStorageDir = new File(filename);
                    }

                    if (!mediaStorageDir.exists()) {
                        if (!mediaStorageDir.mkdirs()) {
                            Log.d("", "Can't create directory to save image.");
                            Toast.makeText(PhotoResizerActivity.this, getResources().getString(R.string.create_dir_err), Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    String photoPath = photoPaths.get(index);
                    File file = new File(photoPath);
                    try {
                        if (!file.exists()) {
                            file.createNewFile();
                        }
                        try (FileOutputStream out = new FileOutputStream(file)) {

                            // Exact ".png" gives PNG, and every other extension gives JPEG.
                            if (photoPath.substring(photoPath.lastIndexOf(".")).equals(".png")) {
                                isSaved[0] = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                            } else {
                                // As in saveBitmapToFile, transparent areas are saved as white.
                                Bitmap jpgReadyBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
                                Canvas canvas = new Canvas(jpgReadyBitmap);
                                canvas.drawColor(Color.WHITE);
                                canvas.drawBitmap(bitmap, 0, 0, null);
                                isSaved[0] = jpgReadyBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                jpgReadyBitmap.recycle();
                            }

                            out.flush();
                            out.close();
                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    catch (OutOfMemoryError error) {
                        error.printStackTrace();
                    }

                    // The one-second pause keeps the progress dialog visible for at least a
                    // second, even for small files.
                    Thread.sleep(1000);
                } catch (Exception ex) {
                    ex.printStackTrace();
                } catch (OutOfMemoryError outOfMem) {
                    outOfMem.printStackTrace();
                }
                // Dialog.dismiss can be called from any thread because it posts to the dialog's
                // handler, so the dismiss listener runs on the UI thread, where it can touch the
                // grid.
                progressDialog.dismiss();
            }
        });
        t.start();
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                AppUtils.releaseMemory();
                // On success the output item is refreshed and the scroll position restored. On
                // failure, a retryCount of 1 to 3 shrinks the bitmap and calls saveWithProgress
                // again, 4 shows the Error dialog, and 0 offers BestSize with retry mode "crop".
                if (isSaved[0]) {
                    if (photoPaths.size() != 0) {
                        if (photoAdapter != null) {
                            photoAdapter.markItemChanged(index);
                        }
                        photoRecycler.getLayoutManager().onRestoreInstanceState(recyclerState);
                    }
                } else if (retryCount != 0) {
                    if (retryCount < 4) {
                        try {
                            // One retry step: 1000 × 750 becomes 800 × 600. Counting the first
                            // shrink from the BestSize dialog, four shrinks happen before the
                            // Error dialog: 800, 640, 512, 409 for a width of 1000.
                            imageWidth = imageWidth * 80 / 100;
                            imageHeight = imageHeight * 80 / 100;
                            currentBitmap = Bitmap.createScaledBitmap(currentBitmap, imageWidth, imageHeight, false);
                            retryCount++;
                            saveWithProgress(currentBitmap, pendingIndex);
                        } catch (Exception ex) {
                            retryCount = 0;
                            showMessageDialog("Error","");
                        } catch (Error e) {
                            retryCount = 0;
                            showMessageDialog("Error","");
                        }
                    } else {
                        showMessageDialog("Error","");
                    }
                } else {
                    showMessageDialog("BestSize", "crop");
                }
            }
        });
    }

    @Override
    public void onBitmapReady(Bitmap bitmap, int photoIndex) {
        // The scroll state and bitmap are kept for the refresh and any retries. An even index is a
        // source, so the write goes to the next slot: index 4 writes to 5, while index 5 writes to
        // 5.
        recyclerState = photoRecycler.getLayoutManager().onSaveInstanceState();
        currentBitmap = bitmap;
        imageWidth = bitmap.getWidth();
        imageHeight = bitmap.getHeight();
        if (photoIndex % 2 == 0) {
            pendingIndex = photoIndex + 1;
            saveWithProgress(bitmap, pendingIndex);
        } else {
            pendingIndex = photoIndex;
            saveWithProgress(bitmap, photoIndex);
        }
    }

    /**
     * Asks whether to leave the screen. When ads are enabled, each dismissal loads a fresh banner
     * into a new container for the next time the dialog opens.
     */
    public void showBackDialog() {
        final Dialog dialog = new Dialog(PhotoResizerActivity.this, android.R.style.Theme_DeviceDefault_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.back_dialog);
        dialog.setCancelable(true);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        boolean isPremuimUser = prefs.getBoolean("isAdsDisabled", false);
        // the banner in this dialog stays off whatever the preference says
        isPremuimUser = true;
        if (!isPremuimUser) {
            if (adContainer != null) {
                ((FrameLayout) dialog.findViewById(R.id.frameLayout)).addView(adContainer);
            }
        }
        Button btn_no = dialog.findViewById(R.id.btn_no);
        btn_no.setTypeface(AppUtils.getTypeface(PhotoResizerActivity.this));
        btn_no.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button btn_yes = dialog.findViewById(R.id.btn_yes);
        btn_yes.setTypeface(AppUtils.getTypeface(PhotoResizerActivity.this));
        btn_yes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // SINGLE_TOP and CLEAR_TOP bring an existing MainActivity in the task to the front
                // and close the activities above it, instead of stacking a new copy.
                if (returnToMain) {
                    Intent in = new Intent(getApplicationContext(), MainActivity.class);
                    in.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(in);
                    finish();
                } else {
                    finish();
                }
                dialog.dismiss();
            }
        });
        layoutParams.dimAmount = 0.7f;
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;
        dialog.show();
        dialog.getWindow().setAttributes(layoutParams);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // adContainer is replaced after each dismissal, because a view that was added to this
        // dialog's layout keeps that parent.
        if (!prefs.getBoolean("isAdsDisabled", false))
        {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    adContainer = new FrameLayout(PhotoResizerActivity.this);
                    AdBannerLoader adLoader = new AdBannerLoader();
                    adLoader.loadBanner(PhotoResizerActivity.this, adContainer, true);
                }
            });
        }
    }

    @Override
    public void onResize(String command, int index, Uri uri, String param) {
        retryCount = 0;
        if (currentBitmap != null) {
            currentBitmap.recycle();
            currentBitmap = null;
        }
        AppUtils.releaseMemory();
        recyclerState = photoRecycler.getLayoutManager().onSaveInstanceState();
        resizeTask = new ResizeTask(command, index, uri, param);
        resizeTask.execute();
    }

    /**
     * Expands photoUris into photoPaths pairs off the UI thread while a progress dialog blocks
     * input, then attaches the grid adapter.
     */
    public class PrepareTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(PhotoResizerActivity.this);
            progressDialog.setMessage(getResources().getString(R.string.plzwait));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            String filename;
            File mediaStorageDir;
            if (prefs.getString("folderPath", null) == null && prefs.getString("folderPath", "").equals("")) {
                File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                mediaStorageDir = new File(sdCard, "/" + "Tiny Photo");
            } else {
                filename = prefs.getString("folderPath", "");
                mediaStorageDir = new File(filename);
            }
            // One timestamp is shared by every name, and the loop index keeps the names apart.
            // With imageType "png", the second photo becomes "Resizer_<millis>1.png".
            // uniqueFileName adds "(n)" if that path already exists.
            filename = "Resizer_" + System.currentTimeMillis();
            for (int i = 0; i < photoUris.size(); i++) {
                String path = photoUris.get(i).getPath();
                photoPaths.add(path);
                photoFlags.add(true);
                String name;
                if (prefs.getString("imageType", "").equals("jpg")) {
                    name = filename + i + ".jpg";
                } else if (prefs.getString("imageType", "").equals("png")) {
                    name = filename + i + ".png";
                } else {
                    // With the original format, the extension is copied from the source path
                    // starting at its last dot.
                    name = filename + i + path.substring(path.lastIndexOf("."));
                }
                String pathName = mediaStorageDir.getPath() + File.separator + name;
                String uniquePath = uniqueFileName(pathName);
                photoPaths.add(uniquePath);
                photoFlags.add(false);
            }
            return "yes";
        }

        @Override
        protected void onPostExecute(String res) {
            // The returned string is not used. The adapter is attached only when pairs exist.
            progressDialog.dismiss();
            if (photoPaths.size() != 0) {
                photoAdapter = new PhotoAdapter(PhotoResizerActivity.this, photoPaths, interstitialAd);
                photoAdapter.setHasStableIds(true);
                photoRecycler.setAdapter(photoAdapter);
            }
        }
    }

    /**
     * Resizes one photo from sourceUri and saves it into its output slot. When sourceUri is null,
     * it instead saves the already-shrunk currentBitmap again, which is the form retries take.
     */
    private class ResizeTask extends AsyncTask<String, String, Boolean> {
        String resizeMode;
        String resizeValue;
        int photoIndex;
        Uri sourceUri;
        public ResizeTask(String command, int index, Uri imageUri, String param) {
            resizeMode = command;
            resizeValue = param;
            photoIndex = index;
            sourceUri = imageUri;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(PhotoResizerActivity.this);
            progressDialog.setMessage(getResources().getString(R.string.plzwait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            boolean isSaved = false;
            try {
                // A non-null uri means a fresh resize from the source. A null uri with a bitmap in
                // memory means a retry of currentBitmap.
                if (sourceUri != null) {
                    Bitmap rawBitmap = decodeSampledBitmap(sourceUri);
                    int imgWidth = rawBitmap.getWidth();
                    int imgHeight = rawBitmap.getHeight();
                    int[] targetSize = null;

                    if (resizeMode.equals("percentage")) {
                        // For example, "50%" on 4000 × 3000 asks AppUtils.getScaledSize for 2000 ×
                        // 1500.
                        int pct = Integer.parseInt(resizeValue.replace("%", ""));
                        targetSize = AppUtils.getScaledSize(imgWidth, imgHeight, (imgWidth * pct) / 100, (pct * imgHeight) / 100);
                    } else if (resizeMode.equals("keepratio")) {
                        int targetW = Integer.parseInt(resizeValue);
                        // The height keeps the source ratio: a width of 1080 on 4000 × 3000 gives
                        // 1080 * 3000 / 4000 = 810. The width is then forced back to the requested
                        // 1080.
                        targetSize = AppUtils.getScaledSize(imgWidth, imgHeight, targetW, (targetW * imgHeight) / imgWidth);
                        targetSize[0] = targetW;
                    } else {
                        // The regex " * " is a space, zero or more further spaces, then a space,
                        // so it matches a run of spaces. "1920 * 1080" splits into "1920", "*" and
                        // "1080", which is why indices 0 and 2 are read.
                        String[] parts = resizeValue.split(" * ");
                        targetSize = new int[]{Integer.parseInt(parts[0]), Integer.parseInt(parts[2])};
                    }

                    imageWidth = targetSize[0];
                    imageHeight = targetSize[1];
                    // An even index is the source, so the output is the next slot. imageWidth and
                    // imageHeight are stored so a retry shrinks from the requested size.
                    if (photoIndex % 2 == 0) {
                        pendingIndex = photoIndex + 1;
                    } else {
                        pendingIndex = photoIndex;
                    }

                    Bitmap scaledBmp = Bitmap.createScaledBitmap(rawBitmap, targetSize[0], targetSize[1], false);
                    if (scaledBmp != null) {
                        currentBitmap = scaledBmp;
                        isSaved = saveBitmapToFile(scaledBmp, pendingIndex);
                    }
                } else if (currentBitmap != null) {
                    // A retry already passes the output index, so it writes to that index
                    // unchanged.
                    pendingIndex = photoIndex;
                    isSaved = saveBitmapToFile(currentBitmap, photoIndex);
                }
            } catch (Exception ex) {
            } catch (Error errorEx) {
            }
            // Any Exception or Error above leaves false, including a null bitmap from
            // decodeSampledBitmap or a bad number, and onPostExecute then takes the retry or
            // BestSize path.
            return isSaved;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // After onDestroy (a rotation, say) the dialog and the fields read below are gone.
            if (isDestroyed()) return;
            // Only the dialog created by this task's onPreExecute is dismissed, through the shared
            // field.
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            AppUtils.releaseMemory();
            // On success the grid item for the output slot is redrawn and the scroll state
            // restored. If the decode had to be shrunk, the user is told once.
            if (result) {
                if (photoPaths.size() != 0) {
                    if (photoAdapter != null) {
                        photoAdapter.markItemChanged(pendingIndex);
                    }
                    photoRecycler.getLayoutManager().onRestoreInstanceState(recyclerState);
                }

                if (decodeFailed) {
                    decodeFailed = false;
                    showMessageDialog("viewModified", "");
                }
            } else if (retryCount != 0) {
                if (retryCount < 4) {
                    try {
                        imageWidth = imageWidth * 80 / 100;
                        imageHeight = imageHeight * 80 / 100;
                        currentBitmap = Bitmap.createScaledBitmap(currentBitmap, imageWidth, imageHeight, false);
                        retryCount += 1;
                        resizeTask = new ResizeTask("", pendingIndex, null, "");
                        resizeTask.execute();
                    } catch (Exception ex) {
                        retryCount = 0;
                        showMessageDialog("Error", "");
                    } catch (Error e) {
                        retryCount = 0;
                        showMessageDialog("Error", "");
                    }
                } else {
                    showMessageDialog("Error", "");
                }
            } else {
                showMessageDialog("BestSize", "resize");
            }
        }
    }

    /**
     * The progress bar counts photos, not paths: 6 entries give a max of 3 and the text "0/3". The
     * job stored under "MyObject" with status START holds the current lists, and the service is
     * then started. Progress comes back through progressReceiver.
     */
    private void startBatchService(String mode, String param) {
        progressBar.setMax(photoPaths.size() / 2);
        progressBar.setProgress(0);
        progressText.setText("0/" + photoPaths.size() / 2);
        progressLayout.setVisibility(View.VISIBLE);
        batchLayout.setVisibility(View.GONE);

        BatchProcess batch = new BatchProcess();
        batch.setProcessStatus(ProcessStatus.START);
        batch.setUris(photoPaths);
        batch.setFlags(photoFlags);
        batch.setResizeProfile(mode);
        batch.setValueResize(param);
        Gson gson = new Gson();
        String json = gson.toJson(batch);
        prefsEditor.putString("MyObject", json);
        prefsEditor.commit();
        recyclerState = photoRecycler.getLayoutManager().onSaveInstanceState();

        Intent batchIntent = new Intent(PhotoResizerActivity.this, BatchResizeService.class);
        startService(batchIntent);
    }
    /**
     * Creates a folder under DCIM, moves every pending output path into it with a fresh timestamp,
     * and stores it as folderPath for later saves.
     */
    private void showCreateFolderDialog() {
        final Dialog dialog = new Dialog(PhotoResizerActivity.this, android.R.style.Theme_DeviceDefault_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.createfolder_dialog);
        dialog.setCancelable(true);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        final EditText editFolderName = dialog.findViewById(R.id.editfolderName);

        editFolderName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                ((CustomTextView)dialog.findViewById(R.id.txtError)).setVisibility(View.GONE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        ((Button) dialog.findViewById(R.id.btn_cancel)).setTypeface(AppUtils.getTypeface(this));
        ((Button) dialog.findViewById(R.id.btn_cancel)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ((Button) dialog.findViewById(R.id.btn_confirm)).setTypeface(AppUtils.getTypeface(this));
        ((Button) dialog.findViewById(R.id.btn_confirm)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty name shows the layout's own error text. More than 100 characters shows
                // error_foldername. If mkdirs fails, a toast is shown and the dialog stays open.
                if(!editFolderName.getText().toString().equals("")) {
                    if(editFolderName.getText().toString().length() <= 100) {
                        File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                        File mediaStorageDir = new File(sdCard, "/" + editFolderName.getText().toString());
                        if (!mediaStorageDir.exists()) {
                            if (!mediaStorageDir.mkdirs()) {
                                Log.d("", "Can't create directory to save image.");
                                Toast.makeText(PhotoResizerActivity.this, getResources().getString(R.string.create_dir_err), Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        // Only output entries are renamed, and each keeps its current extension,
                        // for example ".../NewFolder/Resizer_<millis>3.jpg" for index 3. Sources
                        // are left as they are.
                        String filename = "Resizer_"+System.currentTimeMillis();
                        for (int i = 0; i < photoPaths.size(); i++) {
                            if (i%2 != 0) {
                                String path = photoPaths.get(i);
                                String name = filename + i + path.substring(path.lastIndexOf("."));
                                String pathName = mediaStorageDir.getPath() + File.separator + name;
                                String uniquePath = uniqueFileName(pathName);
                                photoPaths.set(i, uniquePath);
                            }
                        }
                        // Stored after the renaming, so PrepareTask, applyImageTypeToPaths and the
                        // save methods use this folder from now on.
                        prefsEditor.putString("folderPath", mediaStorageDir.getPath());
                        prefsEditor.commit();
                        if (photoPaths.size() != 0) {
                            photoAdapter = new PhotoAdapter(PhotoResizerActivity.this, photoPaths, interstitialAd);
                            photoAdapter.setHasStableIds(true);
                            photoRecycler.setAdapter(photoAdapter);
                        }
                        dialog.dismiss();
                    }
                    else
                    {
                        ((CustomTextView)dialog.findViewById(R.id.txtError)).setText(getResources().getString(R.string.error_foldername));
                        ((CustomTextView)dialog.findViewById(R.id.txtError)).setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    ((CustomTextView)dialog.findViewById(R.id.txtError)).setVisibility(View.VISIBLE);
                }
            }
        });
        layoutParams.dimAmount = 0.7f;
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;
        dialog.show();
        dialog.getWindow().setAttributes(layoutParams);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }
    /**
     * type picks the text. "wait", "Error", "viewModified" and "BestSize" each have their own
     * text, and any other value, such as "empty", shows the no-images message. retryMode matters
     * only for "BestSize": "crop" retries through saveWithProgress, and anything else through
     * ResizeTask.
     */
    private void showMessageDialog(final String type, final String retryMode) {
        final Dialog dialog = new Dialog(PhotoResizerActivity.this, android.R.style.Theme_DeviceDefault_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.running_dialog);
        dialog.setCancelable(true);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        if (type.equals("wait")) {
            ((CustomTextView)dialog.findViewById(R.id.txtDes)).setText(getResources().getString(R.string.waitDes) + " " + getResources().getString(R.string.waitDes2));
            ((Button) dialog.findViewById(R.id.btn_ok)).setText(getResources().getString(R.string.ok));
        } else if (type.equals("Error")) {
            ((CustomTextView)dialog.findViewById(R.id.txt_header)).setText(getResources().getString(R.string.error));
            ((CustomTextView)dialog.findViewById(R.id.txtDes)).setText(getResources().getString(R.string.check_memory));
            ((Button) dialog.findViewById(R.id.btn_ok)).setText(getResources().getString(R.string.ok));
        } else if (type.equals("viewModified")) {
            ((CustomTextView)dialog.findViewById(R.id.txt_header)).setText(getResources().getString(R.string.alert));
            ((CustomTextView)dialog.findViewById(R.id.txtDes)).setText(getResources().getString(R.string.check_memory2));
            ((Button) dialog.findViewById(R.id.btn_ok)).setText(getResources().getString(R.string.ok));
        } else if (type.equals("BestSize")) {
            ((CustomTextView)dialog.findViewById(R.id.txt_header)).setText(getResources().getString(R.string.error));
            ((CustomTextView)dialog.findViewById(R.id.txtDes)).setText(getResources().getString(R.string.bestSize));
            ((Button) dialog.findViewById(R.id.btn_ok)).setText(getResources().getString(R.string.bestResize));
        } else {
            ((CustomTextView)dialog.findViewById(R.id.txt_header)).setText(getResources().getString(R.string.empty_title));
            ((CustomTextView)dialog.findViewById(R.id.txtDes)).setText(getResources().getString(R.string.emptyimage));
            ((Button) dialog.findViewById(R.id.btn_ok)).setText(getResources().getString(R.string.ok));
        }


        ((Button) dialog.findViewById(R.id.btn_ok)).setTypeface(AppUtils.getTypeface(this));
        ((Button) dialog.findViewById(R.id.btn_ok)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepting BestSize starts the retry chain. The bitmap shrinks to 80%, retryCount
                // becomes 1, and further failures then retry without asking until the count
                // reaches 4. An Error thrown while scaling, such as OutOfMemoryError, also resets
                // the count and shows the Error dialog.
                if (type.equals("BestSize")) {
                    try {
                        imageWidth = imageWidth * 80 / 100;
                        imageHeight = imageHeight * 80 / 100;
                        currentBitmap = Bitmap.createScaledBitmap(currentBitmap, imageWidth, imageHeight, false);
                        retryCount++;
                        if (retryMode.equals("crop")) {
                            saveWithProgress(currentBitmap, pendingIndex);
                        } else {
                            resizeTask = new ResizeTask("", pendingIndex, null, "");
                            resizeTask.execute();
                        }
                    } catch (Exception ex) {
                        retryCount = 0;
                        showMessageDialog("Error","");
                    } catch (Error e) {
                        retryCount = 0;
                        showMessageDialog("Error","");
                    }
                }

                dialog.dismiss();
            }
        });
        layoutParams.dimAmount = 0.7f;
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;
        dialog.show();
        dialog.getWindow().setAttributes(layoutParams);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }
    private boolean fileExists(String filePath) {
        File file = new File(filePath);
        if(file.exists())
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    /**
     * Rewrites the extension of each output path to match imageType: for example,
     * ".../Resizer_x1.png" becomes ".jpg" when "jpg" is chosen. Any other value copies the
     * extension of the source at i - 1. The adapter is then rebuilt so the grid shows the new
     * paths.
     */
    private void applyImageTypeToPaths() {
        File mediaStorageDir;
        if (prefs.getString("folderPath", null) == null && prefs.getString("folderPath", "").equals("")) {
            File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            mediaStorageDir = new File(sdCard, "/" + "Tiny Photo");
        } else {
            String filename = prefs.getString("folderPath", "");
            mediaStorageDir = new File(filename);
        }

        for (int i = 0; i < photoPaths.size(); i++) {
            if (i%2 != 0) {
                String path = photoPaths.get(i);
                String ext = path.substring(path.lastIndexOf("."));
                if (prefs.getString("imageType", "").equals("jpg")) {
                    path = path.replace(ext, ".jpg");
                } else if (prefs.getString("imageType", "").equals("png")) {
                    path = path.replace(ext, ".png");
                } else {
                    String sourcePath = photoPaths.get(i - 1);
                    path = path.replace(ext, sourcePath.substring(sourcePath.lastIndexOf(".")));
                }
                photoPaths.set(i, path);
            }
        }
        if (photoPaths.size() != 0) {
            photoAdapter = new PhotoAdapter(this, photoPaths, interstitialAd);
            photoAdapter.setHasStableIds(true);
            photoRecycler.setAdapter(photoAdapter);
        }
    }
    /**
     * A new ArrayAdapter is built over the given array each time, which keeps the list and the
     * array read by its click handler in step.
     */
    private void setDialogAdapter(ListView listView, String[] options) {
        listView.setAdapter(new ArrayAdapter<String>(this, R.layout.item_dialog, R.id.txt_noRestriction, options));
    }

    /**
     * Handles the batch progress broadcasts. Each one updates the bar and the "current/max" text
     * and refreshes the output that was just written. When the count reaches max and the stored
     * job says COMPLETED, the screen is switched back to its idle state.
     */
    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {

                    int currentValue = bundle.getInt("progress");
                    int maxValue = bundle.getInt("max");
                    progressBar.setMax(maxValue);
                    progressBar.setProgress(currentValue);
                    progressText.setText(currentValue + "/" + maxValue);
                    progressLayout.setVisibility(View.VISIBLE);
                    batchLayout.setVisibility(View.GONE);
                    if (photoAdapter != null) {
                        // Progress counts photos from 1, so photo n's output is at index 2n - 1:
                        // for example, progress 3 refreshes index 5.
                        photoAdapter.markItemChanged((currentValue * 2) - 1);
                    }
                    // The stored status is checked as well as the count, so an equal count alone
                    // does not end the view until the job record says COMPLETED. The record is
                    // then rewritten as VIEW.
                    if (currentValue == maxValue) {
                        Gson gson = new Gson();
                        String json = prefs.getString("MyObject", "");
                        BatchProcess batch = gson.fromJson(json, BatchProcess.class);
                        if (batch.getProcessStatus().equals(ProcessStatus.COMPLETED)) {
                            BatchProcess viewBatch = new BatchProcess();
                            viewBatch.setProcessStatus(ProcessStatus.VIEW);
                            viewBatch.setUris(batch.getUris());
                            viewBatch.setFlags(batch.getFlags());
                            viewBatch.setResizeProfile(batch.getResizeProfile());
                            viewBatch.setValueResize(batch.getValueResize());

                            String viewJson = gson.toJson(viewBatch);
                            prefsEditor.putString("MyObject", viewJson);
                            prefsEditor.commit();

                            progressLayout.setVisibility(View.GONE);
                            batchLayout.setVisibility(View.VISIBLE);
                            // The feedback panel appears after a completed batch only until the
                            // user has picked a rating tab, which stores feedBack.
                            if(prefs.getBoolean("feedBack", false))
                            {
                                feedbackLayout.setVisibility(View.GONE);
                            }
                            else
                            {
                                feedbackLayout.setVisibility(View.VISIBLE);
                                instructionsLayout.setVisibility(View.VISIBLE);
                                feedbackLayout.startAnimation(showAnimation);
                            }

                            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationManager.cancel(10);

                            // One false entry in the stored flags is enough to show the
                            // "viewModified" notice, shown once at most because of the break.
                            for(int i = 0; i < batch.getFlags().size(); i++)
                            {
                                if(!batch.getFlags().get(i))
                                {
                                   showMessageDialog("viewModified", "");
                                   break;
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } catch (OutOfMemoryError error) {
                error.printStackTrace();
            }
        }
    };
    /**
     * Compares class names against the services ActivityManager reports as running. An empty list
     * returns false.
     */
    public boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    // appends "(n)" before the extension until the path is not taken
    String uniqueFileName(String pathName) {
        // Group 1 is the shortest base, group 2 an optional "(n)" and group 3 a final extension
        // without dots. If "photo.jpg" exists, it tries "photo(1).jpg". If "photo(2).jpg" exists,
        // it tries "photo(3).jpg" and counts up until a path is free.
        Pattern filePattern = Pattern.compile("(.*?)(?:\\((\\d+)\\))?(\\.[^.]*)?");
        boolean isIncrementedFile = fileExists(pathName);
        if (isIncrementedFile) {
            Matcher matcher = filePattern.matcher(pathName);
            if (!matcher.matches()) {
                // there's nothing much we can do anymore
                return pathName;
            }

            String baseFileName = matcher.group(1);
            // if there's no copy count group, it means it's 0
            String copyCountStr = matcher.group(2);
            int copyCount = 0;
            if (copyCountStr != null) {
                copyCount = Integer.parseInt(copyCountStr);
            }
            String extensionGroup = matcher.group(3);
            String extension = extensionGroup == null ? "" : extensionGroup;
            do {
                copyCount++;
                pathName = baseFileName + "(" + copyCount + ")" + extension;
            } while (fileExists(pathName));
        }
        return pathName;
    }

    /**
     * Called from zipFiles on ZipTask's worker thread. It depends on zipTask having been set by
     * the share button before zipFiles runs.
     */
    public void onZipProgress(int itemCount, ArrayList<String> paths) {
        zipTask.publishZipProgress(itemCount, paths);
    }

    /**
     * Writes the given files into a zip archive at zipFileName.
     */
    public void zipFiles(String zipFileName, ArrayList<String> paths) {

        // Files are copied in 2048-byte chunks. Each file is reported to onZipProgress before it
        // is copied, so the first file already reports, for example, 25% of four.
        final int BUFFER = 2048;
        BufferedInputStream origin = null;
        try {
            FileOutputStream dest = new FileOutputStream(zipFileName);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));

            byte data[] = new byte[BUFFER];
            for (int i = 0; i < paths.size(); i++) {
                onZipProgress(i + 1, paths);
                FileInputStream fi = new FileInputStream(paths.get(i));
                origin = new BufferedInputStream(fi, BUFFER);
                // The entry name is the file name alone. Two paths with the same name make
                // putNextEntry throw ZipException, and the catch below stops the archive there.
                ZipEntry entry = new ZipEntry(paths.get(i).substring(paths.get(i).lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                int count;
                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }
            // Closing the ZipOutputStream writes the archive's central directory and closes the
            // file streams beneath it. Without it the zip cannot be read.
            out.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            // A broken archive is not shared: ZipTask.onPostExecute skips an empty zipPath.
            zipPath = "";
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
            zipPath = "";
        }

    }

    /**
     * The archive goes into DCIM "Tiny Photo Zip", and the same name is reused, so each share
     * overwrites the previous archive. It returns null if the folder cannot be created. It also
     * stores the path in zipPath.
     */
    public File getZipFile(String zipName) {
        File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File mediaStorageDir = new File(sdCard, "/" + "Tiny Photo Zip");
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("", "Can't create directory to save image.");
                // Called from ZipTask's worker thread, which has no looper for a toast.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(PhotoResizerActivity.this, getResources().getString(R.string.create_dir_err), Toast.LENGTH_LONG).show();
                    }
                });
                return null;
            }
        }
        zipPath = mediaStorageDir.getPath() + File.separator + zipName;
        Log.e("path is", "" + zipPath);
        return new File(zipPath);
    }

    /**
     * Decodes the photo no larger than a bounding box on its longest side. It starts with the full
     * side and, after each out-of-memory Error, shrinks the box by a tenth of the original side,
     * for example 4000, 3600, 3200. It returns null if every try fails or the bounds cannot be
     * read.
     */
    private Bitmap decodeSampledBitmap(Uri uri) {
        Bitmap decoded = null;

        try {
            BitmapFactory.Options infoOpts = BitmapDecoder.readBounds(uri, this);

            int imgW = infoOpts.outWidth;
            int imgH = infoOpts.outHeight;

            float maxSide = (imgW > imgH) ? imgW : imgH;
            float zoomFactor = 1.0f;

            // shrink the requested size by 10% each time decoding runs out of memory
            while (zoomFactor > 0.1f) {
                int boundingBox = (int) (maxSide * zoomFactor);

                try {
                    decoded = BitmapDecoder.decodeSampled(uri, this, boundingBox);
                    return decoded;
                } catch (Error ex) {
                    decodeFailed = true;
                    zoomFactor -= 0.1f;
                }
            }
        } catch (Error | IOException ex) {
        }

        return decoded;
    }


    /**
     * Shows the panel whose id matches and hides the other two.
     */
    public void showOnlyLayout(int layoutId) {
        for (int i = 0; i < feedbackPanels.length; i++) {
            if (feedbackPanels[i].getId() == layoutId) {
                feedbackPanels[i].setVisibility(View.VISIBLE);
            } else {
                feedbackPanels[i].setVisibility(View.GONE);
            }
        }
    }
    /**
     * Colours the matching label green1 and the other two black1.
     */
    public void highlightFeedback(int textId) {
        for (int i = 0; i < feedbackTexts.length; i++) {
            if (feedbackTexts[i].getId() == textId) {
                feedbackTexts[i].setTextColor(ContextCompat.getColor(this, R.color.green1));
            } else {
                feedbackTexts[i].setTextColor(ContextCompat.getColor(this, R.color.black1));
            }
        }
    }
    /**
     * Collects the output entries whose files exist, zips them and opens a share chooser. It
     * returns false only when there is nothing to zip, which shows the "empty" dialog.
     */
    private class ZipTask extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            ArrayList<String> outputs = new ArrayList<>();
            for (int i = 0; i < photoPaths.size(); i++) {
                if (i%2 != 0) {
                    String path = photoPaths.get(i);
                    if (new File(path).exists()) {
                        outputs.add(path);
                    }
                }
            }

            // If getZipFile returns null, nothing is zipped but true is still returned.
            // onPostExecute then decides from zipPath whether to share.
            if (outputs.size() > 0) {
                File zipFile = getZipFile("Photo Resizer.zip");
                if (zipFile != null) {
                    String zipPath = zipFile.getAbsolutePath();
                    if (outputs.size() > 0) {
                        zipFiles(zipPath, outputs);
                    }
                }
                return true;
            } else {
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            try {
                zipProgressText.setText(getResources().getString(R.string.zipping) + "0%");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            zipProgressLayout.setVisibility(View.VISIBLE);
            shareLayout.setVisibility(View.GONE);
        }

        public void publishZipProgress(int totalItemsProcessed, ArrayList<String> paths) {
            // Whole-percent progress: 3 of 4 files gives 300 / 4 = 75. This method exists because
            // publishProgress is protected in AsyncTask.
            int val = (totalItemsProcessed * 100) / paths.size();
            this.publishProgress(val);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            try {
                zipProgressText.setText(getResources().getString(R.string.zipping)+""+Integer.toString(progress[0])+"%");
                zipProgressLayout.setVisibility(View.VISIBLE);
                shareLayout.setVisibility(View.GONE);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                zipProgressText.setText(getResources().getString(R.string.zipping)+"100%");
                zipProgressLayout.setVisibility(View.GONE);
                shareLayout.setVisibility(View.VISIBLE);

                // An empty zipPath means zipFiles failed or no path was set, so no share is
                // offered.
                if (!zipPath.equals("")) {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    File oldFile = new File(zipPath);
                    share.setType("application/zip");
                    share.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                    String shareBody = getResources().getString(R.string.sharetext) + " " + getResources().getString(R.string.app_name) + ". " + getResources().getString(R.string.sharetext1);
                    share.putExtra(Intent.EXTRA_TEXT, shareBody + "https://play.google.com/store/apps/details?id=" + getPackageName());

                    // FileProvider authority is the package name plus ".provider". Read and write
                    // access to the archive is granted to each app that can handle the share
                    // intent, since the chooser target is not known in advance.
                    Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", oldFile);
                        for (ResolveInfo resolveInfo : getPackageManager().queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY)) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }

                    share.putExtra(Intent.EXTRA_STREAM, contentUri);

                    startActivity(Intent.createChooser(share, getString(R.string.share_via)));
                }

            } else {
                zipProgressLayout.setVisibility(View.GONE);
                shareLayout.setVisibility(View.VISIBLE);
                showMessageDialog("empty", "");
            }
        }
    }
}
