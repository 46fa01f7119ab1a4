/*
 * Full-screen viewer for one feedback image that can be dragged and pinch-zoomed, closed, or
 * deleted. A touch listener turns each gesture into a change of mMatrix computed from
 * mSavedMatrix, the snapshot taken when the gesture began, and applies it to the ImageView after
 * every event. The bitmap is decoded inside a posted Runnable, so the view has been laid out and
 * its size can drive subsampling and fitting. Delete finishes the screen and dispatches
 * "DeleteUploadImage" with the index taken from the arguments.
 */
package com.selmetix.chesshall.controller;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.common.EventDispatcher;
import com.selmetix.chesshall.controller.base.ActivityController;

public class FeedbackImgViewPagController extends ActivityController {
    private static final String TAG = FeedbackImgViewPagController.class.getSimpleName();

    /**
     * Gesture state: ACTION_DOWN starts DRAG, a second finger starts ZOOM, and any finger lifting
     * returns to NONE.
     */
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;

    private ImageView mPhoto;

    /**
     * mMatrix is the transform currently shown; mSavedMatrix is its copy from the gesture start,
     * and every move is applied to that copy, so changes do not build up from one event to the
     * next.
     */
    private Matrix mMatrix = new Matrix();
    private Matrix mSavedMatrix = new Matrix();

    private PointF start = new PointF();
    private PointF mid = new PointF();

    private int mode = NONE;

    /**
     * Distance between the two fingers when ZOOM began; it is the divisor for the zoom factor.
     */
    private float oldDist;
    /**
     * The zoom step is refused unless the resulting x scale lies strictly between these bounds.
     */
    private float minZoom = 0.2f;
    private float maxZoom = 5.0f;

    /**
     * Scratch array for Matrix.getValues, read by MSCALE_X/Y and MTRANS_X/Y index.
     */
    private float[] mValues = new float[9];

    /**
     * Size of the decoded bitmap; both stay -1 until loadPhoto succeeds.
     */
    private int mImageWidth = -1;
    private int mImageHeight = -1;
    private int mIndex = -1;

    @Override
    public void onCreate(Bundle argments) {
        super.onCreate(argments);

        mIndex = argments.getInt("Index");

        mPhoto = (ImageView) findViewById(R.id.imgView);
        mPhoto.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                ImageView view = (ImageView) v;

                // Masking removes the pointer index bits, so a second finger reports
                // ACTION_POINTER_DOWN whichever pointer it is.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:

                        mSavedMatrix.set(mMatrix);
                        start.set(event.getX(), event.getY());

                        mode = DRAG;
                        break;

                    case MotionEvent.ACTION_POINTER_DOWN:

                        oldDist = spacing(event);
                        // Pinches with fingers 10 px or less apart are ignored, which keeps the
                        // zoom ratio from dividing by a tiny distance.
                        if (oldDist > 10f) {

                            mSavedMatrix.set(mMatrix);

                            midPoint(mid, event);

                            mode = ZOOM;
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:

                        mode = NONE;
                        break;
                    case MotionEvent.ACTION_MOVE:

                        if (mode == DRAG) {
                            // The offset from the touch-down point is applied to the saved matrix
                            // and then clamped so the image edges stay near the view.
                            mMatrix.set(mSavedMatrix);
                            mMatrix.getValues(mValues);

                            float trans_X = event.getX() - start.x;
                            float trans_Y = event.getY() - start.y;

                            float scaledWidth = mImageWidth * mValues[Matrix.MSCALE_X];
                            float scaledHeight = mImageHeight * mValues[Matrix.MSCALE_Y];

                            // When the scaled image is narrower than the view, its left edge stays
                            // within -5 to widthWidge + 5. When it is wider, it stays within
                            // widthWidge - 5 to 5; for example, a 1080 px view and a 2160 px image
                            // allow -1085 to 5.
                            float widthWidge = mPhoto.getWidth() - scaledWidth;

                            if (widthWidge >= 0) {
                                if (trans_X < 0 && (mValues[Matrix.MTRANS_X] +  trans_X) < -5) {
                                    trans_X = -5 - mValues[Matrix.MTRANS_X];
                                } else if (mValues[Matrix.MTRANS_X] + trans_X > (widthWidge + 5)) {
                                    trans_X = widthWidge - mValues[Matrix.MTRANS_X] + 5;
                                }
                            } else {
                                if (trans_X < 0 && (mValues[Matrix.MTRANS_X] +  trans_X) < (widthWidge - 5)) {
                                    trans_X = widthWidge - 5 - mValues[Matrix.MTRANS_X];
                                } else if (mValues[Matrix.MTRANS_X] + trans_X > 5) {
                                    trans_X = 5 - mValues[Matrix.MTRANS_X];
                                }
                            }

                            float heightWidge = mPhoto.getHeight() - scaledHeight;
                            // The vertical clamp follows the same pattern, except that an image
                            // shorter than the view keeps its top between 5 and height -
                            // scaledHeight - 5.
                            if (heightWidge > 0) {
                                float buttomY = mPhoto.getHeight() - scaledHeight - 5;
                                if (trans_Y < 0 && (mValues[Matrix.MTRANS_Y] + trans_Y) < 5) {
                                    trans_Y = 5 - mValues[Matrix.MTRANS_Y];
                                } else if (mValues[Matrix.MTRANS_Y] + trans_Y > buttomY) {
                                    trans_Y = buttomY - mValues[Matrix.MTRANS_Y];
                                }
                            } else {
                                if (trans_Y < 0 && (mValues[Matrix.MTRANS_Y] +  trans_Y) < (heightWidge - 5)) {
                                    trans_Y = heightWidge - 5 - mValues[Matrix.MTRANS_Y];
                                } else if (mValues[Matrix.MTRANS_Y] + trans_Y >= 5) {
                                    trans_Y = 5 - mValues[Matrix.MTRANS_Y];
                                }
                            }

                            mMatrix.postTranslate(trans_X, trans_Y);


                            mMatrix.getValues(mValues);
                        } else if (mode == ZOOM) {
                            float newDist = spacing(event);
                            if (newDist > 10f) {
                                // For example, with a saved scale of 1.0, fingers going from 100
                                // px to 300 px apart give 3.0, which is applied about the
                                // midpoint, while 600 px would give 6.0, so the matrix keeps its
                                // last accepted value.
                                float scale = newDist / oldDist;
                                mSavedMatrix.getValues(mValues);
                                if (mValues[Matrix.MSCALE_X] * scale > minZoom &&
                                        mValues[Matrix.MSCALE_X] * scale < maxZoom) {
                                    mMatrix.set(mSavedMatrix);
                                    mMatrix.postScale(scale, scale, mid.x, mid.y);
                                }
                            }
                        }
                        break;
                }

                view.setImageMatrix(mMatrix);

                // Returning true consumes the touch, so the view keeps receiving the MOVE and UP
                // events of the gesture.
                return true;
            }
        });
        // Posting defers decoding until the view has a width and height, which the sample loop and
        // fit scale need.
        mPhoto.post(new Runnable() {

            @Override
            public void run() {
               loadPhoto(getArgments().getString("ImgFilePath", null));
            }
        });

        handleBtns();
    }

    private void loadPhoto(final String path) {
        // A missing or empty path closes the screen.
        if (path == null || path.isEmpty()) {
            finish();
        } else {
            try {
                BitmapFactory.Options opts = new BitmapFactory.Options();

                // The first decode only fills outWidth and outHeight. The second decode reuses the
                // same options with a power-of-two sample size that keeps the width at least the
                // view width.
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, opts);
                opts.inJustDecodeBounds = false;
                int sample = 1;
                // Example: a 4000 px wide file and a 1080 px view give sample 2, because 4000 / 2
                // = 2000 ≥ 1080 but 4000 / 4 = 1000 < 1080. A view width of 0 leaves sample at 1.
                while (mPhoto.getWidth() > 0 && opts.outWidth / (sample * 2) >= mPhoto.getWidth()) {
                    sample *= 2;
                }
                opts.inSampleSize = sample;
                Bitmap bitmap = BitmapFactory.decodeFile(path, opts);

                mImageWidth = bitmap.getWidth();
                mImageHeight = bitmap.getHeight();

                mPhoto.setImageBitmap(bitmap);

                // After the second decode, outWidth and outHeight hold the decoded bitmap size, so
                // this scale fits its width to the view, and the translate centres it vertically.
                // A 2000 px bitmap in a 1080 px view gets a scale of 0.54.
                float scale = (float)mPhoto.getWidth() / (float) opts.outWidth;

                mMatrix.postScale(scale, scale);
                mMatrix.postTranslate(0, (mPhoto.getHeight() - opts.outHeight * scale) / 2 );

                mPhoto.setImageMatrix(mMatrix);

                float[] values = new float[9];
                mMatrix.getValues(values);
            } catch (Exception e) {
                Log.e(TAG, "Load photo failed!", e);
            }
        }
    }

    private void handleBtns() {
        View back = findViewById(R.id.img_back);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        View delete =findViewById(R.id.img_delete);
        delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closes the viewer and sends the image index so a listener on "DeleteUploadImage"
                // can drop that image.
                finish();
                EventDispatcher.dispatch("DeleteUploadImage", mIndex);
            }
        });
    }

    /**
     * Euclidean distance between pointers 0 and 1; a second pointer must be down, which holds for
     * ACTION_POINTER_DOWN and ZOOM moves.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Averages the first two pointers; for example, fingers at (100, 200) and (300, 400) give
     * (200, 300).
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }
}
