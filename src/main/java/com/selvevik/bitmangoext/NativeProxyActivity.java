package com.selvevik.bitmangoext;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Started by bitmangoext.selectAlbum, takePhoto and showShare with the extras "type" ("album",
 * "camera" or "share"), "width", "height", "fileName", and "title" and "text" for share. The
 * picked or taken image is scaled down to fit inside width x height and saved as PNG under
 * getExternalFilesDir(null), the folder Unity's Application.persistentDataPath names.
 */
public class NativeProxyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String type = intent.getStringExtra("type");

        if ("album".equals(type)) {
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), bitmangoext.OPEN_GALLERY);
        } else if ("camera".equals(type)) {
            // the camera app answers with the Bitmap in the result's "data" extra
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), bitmangoext.OPEN_CAMERA_APP);
        } else if ("share".equals(type)) {
            String title = intent.getStringExtra("title");
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            shareIntent.putExtra(Intent.EXTRA_TEXT, intent.getStringExtra("text"));
            startActivity(Intent.createChooser(shareIntent, title));
            finish();
        }
    }

    /**
     * Cancelled, or a read or write failure: nothing is written.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null) {
            try {
                Bitmap bitmap;
                if (requestCode == bitmangoext.OPEN_GALLERY) {
                    try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                        bitmap = BitmapFactory.decodeStream(in);
                    }
                } else {
                    bitmap = (Bitmap) data.getExtras().get("data");
                }
                saveImage(bitmap);
            } catch (Exception e) {
                Log.e("NativeProxyActivity", "Failed to save image: " + e.getMessage());
            }
        }
        finish();
    }

    private void saveImage(Bitmap bitmap) throws Exception {
        Intent intent = getIntent();
        int width = intent.getIntExtra("width", 0);
        int height = intent.getIntExtra("height", 0);
        // an image already inside width x height stays as it is
        float scale = Math.min(1f, Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight()));
        if (scale < 1f) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
        }

        File file = new File(getExternalFilesDir(null), intent.getStringExtra("fileName"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Log.v("NativeProxyActivity", "saved " + file.getPath());
    }
}
