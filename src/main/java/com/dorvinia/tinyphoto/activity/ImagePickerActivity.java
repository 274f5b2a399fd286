/*
 * Full-screen host for a PhotoPickerFragment that gathers chosen image URIs into the static
 * selectedUris list. addUri and removeUri keep that list and the count badge in step, and removal
 * also refreshes the fragment's shared adapter. Done finishes with RESULT_OK only when at least
 * one URI is chosen, and the result travels through the static list rather than intent data. Back
 * and the toolbar icon first leave the fragment's selection mode before closing, and onDestroy
 * clears Glide's caches.
 */
package com.dorvinia.tinyphoto.activity;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dorvinia.tinyphoto.R;
import com.dorvinia.tinyphoto.view.CustomTextView;
import photo.resizer.app.fragment.PhotoPickerFragment;
import photo.resizer.app.util.AppUtils;

import java.util.ArrayList;

public class ImagePickerActivity extends Activity {

    private PhotoPickerFragment pickerFragment;
    /**
     * Replaced by a new empty list in every onCreate, so an earlier selection is lost once a new
     * picker opens.
     */
    public static ArrayList<Uri> selectedUris;
    CustomTextView countText;
    SharedPreferences prefs;
    AdView adView;

    private void configureRecyclerView() {
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
    }

    /**
     * Linear scan using Uri equality.
     */
    public boolean containsUri(Uri uri) {
        return selectedUris.contains(uri);
    }

    /**
     * No duplicate check here; adding an equal Uri twice counts it twice.
     */
    public void addUri(Uri uri) {
        selectedUris.add(uri);
        countText.setVisibility(View.VISIBLE);
        countText.setText(String.valueOf(selectedUris.size()));
    }

    /**
     * Removes the first equal entry only and hides the badge once the count reaches zero.
     */
    public void removeUri(Uri uri) {
        selectedUris.remove(uri);
        if (selectedUris.size() == 0) {
            countText.setVisibility(View.GONE);
        }
        countText.setText(String.valueOf(selectedUris.size()));
        PhotoPickerFragment.adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // The first back press only leaves selection mode; a second one closes the screen.
        if (pickerFragment.isSelectionMode()) {
            pickerFragment.exitSelectionMode();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_image_picker);

        getIntent().getExtras().getInt("max");
        selectedUris = new ArrayList<>();
        countText = findViewById(R.id.txtCount);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        adView = findViewById(R.id.adView);
        boolean isAdsDisabled = prefs.getBoolean("isAdsDisabled", false);
        // ads are always hidden, whatever the stored preference says
        isAdsDisabled = true;
        if (!isAdsDisabled) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            if (!isNetworkAvailable()) {
                adView.setVisibility(View.GONE);
            }
        } else {
            adView.setVisibility(View.GONE);
        }

        configureRecyclerView();

        // A fresh fragment is created on every onCreate and replaces whatever occupies
        // frame_container.
        pickerFragment = new PhotoPickerFragment();
        FragmentTransaction fragTransact = getFragmentManager().beginTransaction();
        fragTransact.replace(R.id.frame_container, pickerFragment);
        fragTransact.commit();


        //****** Done button**************
        findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The minimum-count message is formatted with 1, matching this zero check.
                if (selectedUris.size() == 0) {
                    String message = String.format(getResources().getString(R.string.min_count_msg), 1);
                    Toast.makeText(ImagePickerActivity.this, message, Toast.LENGTH_SHORT).show();

                } else {
                    // No result intent is attached; the caller reads selectedUris instead.
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }
        });

        findViewById(R.id.icon_toolbar).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (pickerFragment.isSelectionMode()) {
                    pickerFragment.exitSelectionMode();
                } else {
                    finish();
                }
            }
        });

    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Glide requires clearDiskCache off the main thread and clearMemory on it, hence the
            // split.
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    try {
                        Glide.get(ImagePickerActivity.this).clearDiskCache();
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
            Glide.get(this).clearMemory();


            // Drops view and fragment references after teardown.
            pickerFragment = null;
            countText = null;
            AppUtils.dismissLoader();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
