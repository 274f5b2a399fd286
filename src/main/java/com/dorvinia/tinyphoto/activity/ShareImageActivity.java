/*
 * Displays one image file, decoded at a bounded size, and offers a share button that sends it to
 * other apps as a content Uri. Both the decoder and the file come from the launching intent's data
 * Uri.
 */
package com.dorvinia.tinyphoto.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.dorvinia.tinyphoto.R;
import com.dorvinia.tinyphoto.view.BitmapDecoder;

import java.io.File;
import java.io.IOException;

/**
 * Shows the image whose path is the intent's data and shares it through the FileProvider.
 */
public class ShareImageActivity extends AppCompatActivity {

    private static final int MAX_SIDE = 2048;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_image);
        // Final so that the click listener below can capture it.
        final File file = new File(getIntent().getData().getPath());

        // A longer side over MAX_SIDE is decoded down to it.
        Bitmap bitmap = null;
        try {
            bitmap = BitmapDecoder.decodeSampled(getIntent().getData(), this, MAX_SIDE);
        } catch (IOException e) {
            // On a read error the bitmap stays null, and the ImageView shows nothing.
            e.printStackTrace();
        }
        ((ImageView) findViewById(R.id.imageView)).setImageBitmap(bitmap);

        findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("image/*");
                // The authority is the package name plus ".provider", and it has to match a
                // declared provider or getUriForFile throws IllegalArgumentException.
                send.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ShareImageActivity.this, getPackageName() + ".provider", file));
                // Lets the receiving app read the content Uri without holding a storage permission
                // itself.
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(send, getString(R.string.share_via)));
            }
        });
    }
}
