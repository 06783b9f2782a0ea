/*
 * Loads the image at the intent's uri into a CropImageView, using the guidelines and fixed-ratio
 * settings from the intent extras. The Crop button saves the cropped part as a JPEG in the cache
 * directory and returns its path with RESULT_OK. If the image cannot be read, the screen shows a
 * toast and ends.
 */
package com.obrivan.nearbywhatsapp.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.obrivan.nearbywhatsapp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The crop screen: the picked image with a crop rectangle, and a Crop button that writes the
 * cropped part as a JPEG file in the app's cache and returns its path. Back returns
 * RESULT_CANCELED.
 */
public class CropImageActivity extends Activity {

    CropImageView cropImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
        cropImageView = findViewById(R.id.crop_image);
        // The guidelines extra is null when none was set, and that leaves the thirds undrawn.
        cropImageView.setGuidelines((CropImageView.Guidelines) getIntent().getSerializableExtra(CropImage.EXTRA_GUIDELINES));
        // This must come before setImageBitmap, because setImageBitmap squares the first rectangle
        // only when the ratio is already fixed.
        cropImageView.setFixedAspectRatio(getIntent().getBooleanExtra(CropImage.EXTRA_FIX_ASPECT_RATIO, false));
        try (InputStream in = getContentResolver().openInputStream(getIntent().getData())) {
            cropImageView.setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (IOException | RuntimeException e) {
            Toast.makeText(this, R.string.crop_failed, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        findViewById(R.id.crop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                crop();
            }
        });
    }

    private void crop() {
        Bitmap cropped = cropImageView.getCroppedImage();
        // The timestamp in the name gives each crop its own file in the cache directory.
        File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Toast.makeText(this, R.string.crop_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT_PATH, file.getAbsolutePath()));
        finish();
    }
}
