/*
 * Full-screen crop screen. It decodes the image from the launching intent's data URI on a
 * background task and shows it in a crop view, locking the crop to a fixed ratio unless the
 * "valueOfPosition" extra says otherwise. On Done it hands the cropped bitmap and the "positionIs"
 * index to the listener captured at creation, then finishes. The load task sets position,
 * aspectWidth, aspectHeight and adjustSize, which the Done handler reads, so Done is meant to
 * follow a finished load.
 */
package com.dorvinia.tinyphoto.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.dorvinia.tinyphoto.R;
import com.dorvinia.tinyphoto.crop.CropImageView;
import com.dorvinia.tinyphoto.view.BitmapDecoder;
import photo.resizer.app.listener.BitmapListener;
import photo.resizer.app.util.AppUtils;

import java.io.IOException;

public class CropActivity extends Activity {

    CropImageView cropImageView;
    RelativeLayout headerLayout, contentLayout, footerLayout;
    Button doneButton;
    BitmapListener resultListener;

    /**
     * Display width in pixels, used as the lower bound for upscaling in decodeBitmap.
     */
    float screenWidth;
    /**
     * Display height minus 50 dp converted to pixels.
     */
    float availableHeight;

    int position;
    int aspectWidth;
    int aspectHeight;

    boolean adjustSize = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_crop);
        // The result goes to whatever PhotoResizerActivity.activeInstance holds at the moment this
        // screen is created.
        resultListener = PhotoResizerActivity.activeInstance;


        headerLayout = findViewById(R.id.header);
        contentLayout = findViewById(R.id.rel);
        footerLayout = findViewById(R.id.footer);
        cropImageView = findViewById(R.id.cropimage);
        doneButton = findViewById(R.id.done);

        footerLayout.setVisibility(View.GONE);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        availableHeight = metrics.heightPixels - BitmapDecoder.dpToPx(this, 50);

        // Decoding starts only when the intent carries extras; with none the crop view stays
        // empty.
        if (getIntent().getExtras() != null) {
            new LoadImageTask().execute();
        }

        //****** Back button**************
        findViewById(R.id.btn_bck).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //****** Done button**************
        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                try {
                    Bitmap bitmap = cropImageView.getCroppedImage();
                    // Resizes to exactly aspectWidth by aspectHeight pixels, the two numbers
                    // parsed from the ratio extra, ignoring filtering.
                    if (adjustSize) {
                        bitmap = Bitmap.createScaledBitmap(bitmap, aspectWidth, aspectHeight, false);
                    }

                    resultListener.onBitmapReady(bitmap, position);
                    finish();
                } catch (Exception ex) {
                    AppUtils.showMessage(CropActivity.this, "finished");
                } catch (Error error) {
                    AppUtils.showMessage(CropActivity.this, "finished");
                }
            }
        });

    }

    /**
     * Reads only the image bounds first, then tries decodeSampled with a target width of the
     * longer side times 1.0, 0.9, 0.8 and so on, stopping at the first success; for a 4000x3000
     * image the targets are 4000, 3600, 3200 and onward. Returns null if every attempt fails.
     */
    private Bitmap decodeBitmap(Uri selectedImage) {

        Bitmap bitmap = null;
        try {

            BitmapFactory.Options options = BitmapDecoder.readBounds(selectedImage, this);

            float maxSize = options.outWidth;
            // On a tie the height is used, which is the same value.
            if (!(maxSize > options.outHeight)) {
                maxSize = options.outHeight;
            }
            // retry with a smaller size after each failed decode
            for (float i = 1f; i > 0.1f; i -= 0.1f) {
                int width = (int) (maxSize * i);
                try {
                    bitmap = BitmapDecoder.decodeSampled(selectedImage, this, width);
                    break;
                } catch (OutOfMemoryError ex) {
                    ex.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Only a bitmap smaller than both the screen width and the available height is passed
            // to scaleBitmap; larger ones stay as decoded.
            if (bitmap != null && (screenWidth > bitmap.getWidth()) && (availableHeight > bitmap.getHeight())) {
                bitmap = BitmapDecoder.scaleBitmap(bitmap, (int) screenWidth, (int) availableHeight);
            }
            return bitmap;
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Shows a blocking progress dialog, decodes off the UI thread, then configures the crop view
     * on the UI thread.
     */
    private class LoadImageTask extends AsyncTask<String, String, Bitmap> {

        ProgressDialog progressDialog;

        @Override
        protected Bitmap doInBackground(String... params) {
            return decodeBitmap(getIntent().getData());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(CropActivity.this);
            progressDialog.setMessage(getResources().getString(R.string.plzwait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);

            progressDialog.dismiss();
            AppUtils.dismissLoader();
            if (result != null) {
                cropImageView.setImageBitmap(result);
                // Extras are read only after a successful decode; the ratio must be
                // "NoRestriction" or two integers joined by a colon, such as "4:3".
                String ratio = getIntent().getExtras().getString("valueOfPosition");
                position = getIntent().getExtras().getInt("positionIs");
                adjustSize = getIntent().getExtras().getBoolean("adjectsize");
                if (ratio.equals("NoRestriction")) {
                    cropImageView.setFixedAspectRatio(false);
                } else {
                    String[] splitRatio = ratio.split(":");
                    aspectWidth = Integer.parseInt(splitRatio[0]);
                    aspectHeight = Integer.parseInt(splitRatio[1]);
                    // Deferred with post so the ratio is applied on a later pass of the UI message
                    // queue, after setImageBitmap above.
                    cropImageView.post(new Runnable() {
                        @Override
                        public void run() {
                            cropImageView.setFixedAspectRatio(true);
                            cropImageView.setAspectRatio(aspectWidth, aspectHeight);
                        }
                    });
                }
            } else {
                // Reached when all decode attempts returned null.
                AppUtils.showMessage(CropActivity.this, "finished");
            }
        }

    }
}
