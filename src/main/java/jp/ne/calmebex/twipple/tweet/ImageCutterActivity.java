/*
 * Lets the user drag and pinch-resize an image behind a fixed square frame, then crops the part
 * under the square and passes it to ImageFilterActivity. onCreate decodes the byte array from the
 * 'image' extra into the ImageView, attaches touchListener to it and overlays a view that outlines
 * the square given by squareRect. The touch listener moves the image by updating its margins and
 * layout, grows or shrinks it equally on every side with two fingers, and on release snaps it
 * horizontally against the frame. The Selected button maps the square back into bitmap pixels,
 * writes the crop to cut.jpg in the cache directory and starts the filter screen. onActivityResult
 * then forwards that screen's result and closes this one.
 */
package jp.ne.calmebex.twipple.tweet;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.common.TrackingUtil;

public class ImageCutterActivity extends Activity {

    private ImageView image;
    private View squareFrame;

    /**
     * Gesture state kept between events: the down fields snapshot finger position and margins at
     * the first touch, while beforeRect and beforeLength track the bounds and finger spacing
     * during a pinch.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        private Rect beforeRect;
        private int downLeftMargin;
        private Rect downRect;
        private int downTopMargin;
        private float downX;

        private float downY;

        private ActionMode mode = ActionMode.NONE;

        private float beforeLength  = 0;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The image's layout params must be margin-based, otherwise this cast throws.
            final ViewGroup.MarginLayoutParams param =
                (ViewGroup.MarginLayoutParams)v.getLayoutParams();
            boolean ret = false;

            // getAction is compared whole, so ACTION_POINTER_2_DOWN matches only the second finger
            // (pointer index 1) going down.
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                // 動作モード
                mode = ActionMode.MOVE;
                // Raw screen coordinates are used because the view moves under the finger, which
                // would shift view-relative coordinates.
                downX = event.getRawX();
                downY = event.getRawY();
                downLeftMargin = param.leftMargin;
                downTopMargin = param.topMargin;
                ret = true;
            } else if(event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN){
                mode = ActionMode.SCALING;
                beforeLength = getLength(event);
                // Snapshot of the current bounds, overwritten on every accepted scale step.
                beforeRect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
            } else if(event.getAction() == MotionEvent.ACTION_MOVE){
                if(mode == ActionMode.MOVE){
                    // New margin is the margin at touch-down plus finger travel: margin 10 and a
                    // 25px move right gives leftMargin 35.
                    param.leftMargin = downLeftMargin + (int)(event.getRawX() - downX);
                    param.topMargin = downTopMargin + (int)(event.getRawY() - downY);
                    // layout moves the view now; the margins keep it there on the next layout
                    // pass.
                    v.layout(param.leftMargin, param.topMargin,
                            param.leftMargin + v.getWidth(), param.topMargin + v.getHeight() );
                } else if(mode == ActionMode.SCALING && event.getPointerCount() >= 2){
                    int afterLeft = 0;
                    int afterTop = 0;
                    int afterRight = 0;
                    int afterBottom = 0;
                    float afterLength = getLength(event);
                    // dist is the change in finger spacing since the last move event, applied to
                    // every side, so the width changes by 2*dist: spacing 100 to 110 turns a 300px
                    // wide rect into 320px.
                    float dist = Math.abs(afterLength - beforeLength);
                    if(beforeLength < afterLength){
                        afterLeft = (int)(beforeRect.left - dist);
                        afterTop = (int)(beforeRect.top - dist);
                        afterRight = (int)(beforeRect.right + dist);
                        afterBottom = (int)(beforeRect.bottom + dist);
                        v.layout(afterLeft, afterTop, afterRight, afterBottom);
                        beforeRect.left = afterLeft;
                        beforeRect.top = afterTop;
                        beforeRect.right = afterRight;
                        beforeRect.bottom = afterBottom;
                    } else if(beforeLength > afterLength){
                        afterLeft = (int)(beforeRect.left + dist);
                        afterTop = (int)(beforeRect.top + dist);
                        afterRight = (int)(beforeRect.right - dist);
                        afterBottom = (int)(beforeRect.bottom - dist);
                        // With a 300px frame and a 310px wide rect, a dist of 10 would give 290
                        // and the step is skipped.
                        if(afterRight - afterLeft > squareFrame.getWidth()){
                            // 縮小後もsquareFrameより大きい場合のみ反映する
                            v.layout(afterLeft, afterTop, afterRight, afterBottom);
                            beforeRect.left = afterLeft;
                            beforeRect.top = afterTop;
                            beforeRect.right = afterRight;
                            beforeRect.bottom = afterBottom;
                        }
                     }
                    // Margins follow the rect so a later drag starts from the scaled position.
                    param.leftMargin = beforeRect.left;
                    param.topMargin = beforeRect.top;

               // Updated even when a shrink was refused, so dist is always measured from the
               // previous event rather than from the pinch start.
               beforeLength = afterLength;
                }

                ret = true;
            } else if(event.getAction() == MotionEvent.ACTION_UP){
                // On release only the horizontal edges are corrected; top and bottom stay where
                // the user left them.
                int top = v.getTop();
                int bottom = v.getBottom();
                int leftAfter = v.getLeft();
                int right = v.getRight();

                boolean mustFix = (v.getWidth() > squareFrame.getWidth()) ? true : false;
                if(mustFix){
                    // Left edge inside the frame: the image slides left keeping its width, e.g.
                    // 20..340 becomes 0..320.
                    if(leftAfter > 0){
                        int diff = 0 - leftAfter;
                        leftAfter = 0;
                        right = right - Math.abs(diff);
                    } else if(right < squareFrame.getWidth()){
                        int diff = squareFrame.getWidth() - right;
                        leftAfter = leftAfter + diff;
                        right = squareFrame.getWidth();
                    }
                } else {
                    // 画像の幅を枠の幅に合わせる
                    leftAfter = 0;
                    right = squareFrame.getWidth();
                }
                // Only leftMargin needs updating; topMargin already holds the last move or scale.
                v.layout(leftAfter, top, right, bottom);
                param.leftMargin = leftAfter;
                mode = ActionMode.NONE;
            }
            return ret;
        }

        /**
         * ２点間の長さを取得.
         * 
         * @param event
         * @return 長さ
         */
        private float getLength(MotionEvent event) {
            // Distance between the first two pointers in view coordinates.
            float x = event.getX(1) - event.getX(0);
            float y = event.getY(1) - event.getY(0);
            return (float) Math.sqrt(x * x + y * y);
        }

        /**
         * ２点間の中心点を取得.
         * 
         * @param event
         * @param pointF
         * @return PointF 中心点
         */
        private PointF getMiddle(MotionEvent event, PointF pointF) {
            // Averages the first two pointers into the given PointF, reusing it instead of
            // allocating.
            float x = event.getX(0) + event.getX(1);
            float y = event.getY(0) + event.getY(1);
            pointF.set(x / 2, y / 2);
            return pointF;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features have to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.image_cutter);

        BitmapFactory.Options imageOpts = new BitmapFactory.Options();

        // The 'image' extra is required; the whole array is decoded with default options.
        byte[] img = getIntent().getByteArrayExtra("image");

        Bitmap bmp = BitmapFactory.decodeByteArray(img, 0, img.length, imageOpts);
        image = (ImageView)findViewById(R.id.CutImage);

        image.setImageBitmap(bmp);
        image.setOnTouchListener(touchListener);

        // Overlay that outlines squareRect in white on each draw; added last, so it draws above
        // the image.
        squareFrame = new View(getApplicationContext()) {
            @Override
            protected void onDraw(Canvas canvas) {
                Paint frame = new Paint();
                frame.setColor(Color.WHITE);
                frame.setStyle(Paint.Style.STROKE);
                canvas.drawRect(squareRect(this), frame);
            }
        };
        RelativeLayout rlLayout = (RelativeLayout)findViewById(R.id.CutFrame);
        rlLayout.addView(squareFrame);

        View selected = findViewById(R.id.CutImageSelected);
        selected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The part of the image under the square goes to the filter screen (request code 3),
                // whose result onActivityResult passes on.
                RectF frame = new RectF(squareRect(squareFrame));
                // Subtracting the image's position and padding turns overlay coordinates into the
                // image's content area, taking the overlay as placed at its parent's origin.
                frame.offset(-image.getLeft() - image.getPaddingLeft(), -image.getTop() - image.getPaddingTop());
                Matrix toDrawable = new Matrix();
                // The inverted image matrix maps view pixels back to drawable coordinates, undoing
                // the ImageView's scale type.
                image.getImageMatrix().invert(toDrawable);
                toDrawable.mapRect(frame);
                Bitmap src = ((BitmapDrawable) image.getDrawable()).getBitmap();
                // A BitmapDrawable's intrinsic size can differ from its pixel size, so sx and sy
                // turn drawable units into bitmap pixels: a 1000px wide bitmap with intrinsic
                // width 500 gives sx 2.
                float sx = (float) src.getWidth() / image.getDrawable().getIntrinsicWidth();
                float sy = (float) src.getHeight() / image.getDrawable().getIntrinsicHeight();
                // Clamped to the bitmap so createBitmap never gets a region outside the source.
                int left = Math.max(0, (int) (frame.left * sx));
                int top = Math.max(0, (int) (frame.top * sy));
                int right = Math.min(src.getWidth(), (int) (frame.right * sx));
                int bottom = Math.min(src.getHeight(), (int) (frame.bottom * sy));
                // A square that misses the image leaves nothing to crop, and the click does
                // nothing.
                if (right <= left || bottom <= top) {
                    return;
                }
                // Fixed name in the cache directory, so each crop overwrites the previous one.
                File cut = new File(getCacheDir(), "cut.jpg");
                try {
                    FileOutputStream out = new FileOutputStream(cut);
                    Bitmap.createBitmap(src, left, top, right - left, bottom - top)
                            .compress(Bitmap.CompressFormat.JPEG, 95, out);
                    out.close();
                } catch (IOException e) {
                    MyLog.e("Twipple", "ImageCutterActivity: " + e.getMessage());
                    return;
                }
                Intent intent = new Intent(ImageCutterActivity.this, ImageFilterActivity.class);
                intent.putExtra("imageUri", Uri.fromFile(cut));
                startActivityForResult(intent, 3);
            }
        });
    }

    /** The square frame in the view's coordinates (see the comment in onCreate). */
    private static Rect squareRect(View view) {
        // The square's side is the view's width in portrait and its height otherwise, centred
        // along the other axis: a portrait 480x800 view gives (0,160,480,640).
        int height = view.getHeight();
        int width = view.getWidth();
        Configuration conf = view.getResources().getConfiguration();
        if(conf.orientation == Configuration.ORIENTATION_PORTRAIT){
            return new Rect(0, height/2 - width/2, width, height/2 + width/2);
        } else {
            return new Rect(width/2 - height/2, 0, width/2 + height/2, height);
        }
    }

    @Override
    protected void onStart() {
        TrackingUtil.trackViewEvent(this);
        super.onStart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the filter screen's request code is handled; other result codes leave this screen
        // open.
        if(requestCode == 3){
            if(resultCode == RESULT_CANCELED){
                setResult(RESULT_CANCELED);
                this.finish();
            } else if (resultCode == RESULT_OK){
                // The filter screen's data intent goes to this screen's caller unchanged.
                setResult(RESULT_OK, data);
                this.finish();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    // 編集モード
    private enum ActionMode {
        /**
         * NONE between gestures, MOVE from the first finger down, SCALING once a second finger
         * lands; ACTION_UP sets NONE again.
         */
        MOVE, SCALING, NONE
    }

}
