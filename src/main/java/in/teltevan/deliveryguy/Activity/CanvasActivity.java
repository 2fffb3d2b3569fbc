/*
 * Captures a finger-drawn signature and saves it as a PNG, reporting the outcome to the caller
 * through the activity result. The caller passes "imagePrefix" in the intent. A SignatureView
 * added into the signature_pad container gathers touch points into one Path. The Done button
 * renders that path onto a white bitmap and compresses it into a file named from the prefix. The
 * result is RESULT_OK when writing succeeds and RESULT_CANCELED on an IOException, and the
 * activity finishes in both cases.
 */
package in.teltevan.deliveryguy.Activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import in.teltevan.deliveryguy.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The signature pad. The person signs with a finger; Done saves the drawing as
 * "<imagePrefix>signature.png" in the app's external pictures directory and returns RESULT_OK.
 */
public class CanvasActivity extends BaseActivity {

    private SignatureView signatureView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_canvas);
        // If the extra is missing this is null, and the concatenation below then yields
        // "nullsignature.png" rather than failing.
        final String imagePrefix = getIntent().getStringExtra("imagePrefix");

        signatureView = new SignatureView(this);
        ((ViewGroup) findViewById(R.id.signature_pad)).addView(signatureView);

        findViewById(R.id.done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), imagePrefix + "signature.png");
                // try-with-resources closes the stream whether compress completes or an
                // IOException is thrown.
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // The quality argument of 100 has no effect for PNG, which is lossless.
                    signatureView.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
                    setResult(RESULT_OK);
                } catch (IOException e) {
                    setResult(RESULT_CANCELED);
                }
                finish();
            }
        });
    }

    static class SignatureView extends View {
        /**
         * One Path holds every stroke. Each ACTION_DOWN begins a new subpath with moveTo, so
         * separate strokes are not joined by a line.
         */
        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        SignatureView(Context context) {
            super(context);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(6f);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only DOWN and MOVE change the path; ACTION_UP and other actions still trigger a
            // redraw. Returning true claims the gesture; a view that returns false on DOWN
            // receives no later MOVE events.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                path.moveTo(event.getX(), event.getY());
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                path.lineTo(event.getX(), event.getY());
            }
            invalidate();
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }

        Bitmap getBitmap() {
            // The bitmap takes the view's current laid-out size; a width or height of zero makes
            // createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The view paints only the stroke, so without this white fill the saved PNG would have
            // a transparent background.
            canvas.drawColor(Color.WHITE);
            draw(canvas);
            return bitmap;
        }
    }
}
