/*
 * Reads the text of the file named by the "filePath" intent extra, decodes it from Base64 and
 * shows the bitmap full screen on black in a zoomable TouchImageView.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Toast;

import com.syvoria.common.TouchImageView;
import com.syvoria.mysentinel.R;

import java.io.IOException;

/** Shows the Base64 image file named by the "filePath" extra full screen, zoomable. */
public class FullScreenViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TouchImageView view = new TouchImageView(this);
        view.setBackgroundColor(Color.BLACK);
        setContentView(view);
        try {
            byte[] bytes = Base64.decode(PhotoFragment.readFileText(getIntent().getStringExtra("filePath")), Base64.DEFAULT);
            // Bytes that are valid Base64 but not an image make decodeByteArray return null, which
            // leaves the view empty.
            view.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        } catch (IOException | IllegalArgumentException e) {
            // A read failure or invalid Base64 shows an error toast and closes the screen.
            Toast.makeText(this, R.string.decodingImageError, Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
