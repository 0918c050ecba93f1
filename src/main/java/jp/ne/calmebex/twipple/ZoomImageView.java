/*
 * Displays a bitmap through an image matrix (ScaleType.MATRIX). It fits the bitmap to the view on
 * layout, turns the canvas in 90-degree steps, pans with one finger and pinch-zooms with two.
 * imgMatrix is the live transform, and baseMatrix snapshots it at each drag step or scale gesture
 * so movements are applied on top of it. At the fitted scale, one-finger drags are left to the
 * parent for swiping. When zoomed, a drag that would push an image edge more than buffer pixels
 * inside the view is stopped. The isLeft/isRight/canMove flags let a long drag past a remembered
 * edge hand the touch back to the parent. Layout and rotation both call resetScalePosition to
 * return to the fitted, centred state.
 */
package jp.ne.calmebex.twipple;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.WindowManager;
import android.widget.ImageView;

public class ZoomImageView extends ImageView {

    /**
     * canMove is set on ACTION_UP when the drag ended against an edge. It keeps isLeft/isRight
     * alive into the next gesture, and if it is false those flags are cleared on the next move.
     */
    private boolean canMove;
    private boolean isLeft;
    private boolean isRight;
    /**
     * startX and startY are the touch-down position in the rotated frame. The distance from them
     * is compared with buffer * 4 to decide when the parent may take the swipe.
     */
    private float startX;
    private float startY;
    /**
     * Edge margin of 40 dp in pixels. For example, at density 2.0 it is 80 px, and the swipe
     * threshold of buffer * 4 is 320 px.
     */
    private int buffer;


    private Context context;
    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_SINGLE = 1;
    private static final int TOUCH_MULTI = 2;
    private int touchMode = TOUCH_NONE;

    private Matrix baseMatrix = new Matrix();

    /**
     * imgMatrix is the matrix actually shown. baseMatrix is its snapshot at touch-down, after each
     * move, and at scale begin.
     */
    private Matrix imgMatrix = new Matrix();

    /**
     * Last touch point in the rotated frame. Each move uses only the delta from this point.
     */
    private PointF po0 = new PointF();

    private Bitmap bitmap;

    private ScaleGestureDetector gesDetect = null;


    /**
     * Fit-to-view scale computed in onLayout. Pinch zoom never goes below it, and panning is
     * handed to the parent when the x scale equals it.
     */
    private float defaultScale = 1.0f;

    /**
     * Canvas rotation in degrees, kept at 0, 90, 180 or 270 by rotateLeft, rotateRight and
     * resetScalePositionRotate. It is applied only in onDraw, not to imgMatrix.
     */
    private int rotate = 0;

    private DisplayMetrics metrics = new DisplayMetrics();


    public ZoomImageView(Context context) {
        super(context);

        this.context = context;
        setSize();


        this.setScaleType(ScaleType.MATRIX);


        gesDetect = new ScaleGestureDetector(context, onScaleGestureListener);
    }

    public ZoomImageView(Context context, Bitmap bitmap) {
        super(context);

        this.context = context;
        this.bitmap = bitmap;
        setSize();

        this.setImageBitmap(bitmap);
        this.setScaleType(ScaleType.MATRIX);

        gesDetect = new ScaleGestureDetector(context, onScaleGestureListener);
    }

    @SuppressWarnings("deprecation")
    private void setSize() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        d.getMetrics(metrics);

        // Converts 40 dp into pixels using the default display's density. The int cast truncates
        // any fraction.
        buffer = (int) (metrics.density * 40);

    }

    /**
     * Overridden so the bitmap field, which layout, panning and scaling read for the image size,
     * always matches what is shown.
     */
    public void setImageBitmap(Bitmap bm) {

        this.bitmap = bm;
        super.setImageBitmap(bm);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        super.onLayout(changed, left, top, right, bottom);
        if (bitmap != null) {


            float marginscale = 1.0f;

            float viewh = getHeight() * marginscale;
            float vieww = getWidth() * marginscale;
            float bmph = bitmap.getHeight();
            float bmpw = bitmap.getWidth();
            float hscale = viewh / bmph;
            float wscale = vieww / bmpw;


            float minscale;


            // Picks the smaller ratio so the whole bitmap fits. For example, a 1080x1920 view and
            // a 2000x1000 bitmap give hscale 1.92 and wscale 0.54, so the scale is 0.54.
            if (hscale < wscale) {
                minscale = hscale;
            } else {
                minscale = wscale;
            }

            defaultScale = minscale;

        }

        // Runs on every layout, even without a bitmap, so any relayout discards the current zoom
        // and pan.
        resetScalePosition();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {


        canvas.save();



        // Rotates around the view centre only around super.onDraw. save/restore keeps the rotation
        // from affecting anything drawn afterwards.
        canvas.rotate(rotate, (float) (getWidth() / 2.0), (float) (getHeight() / 2.0));





        super.onDraw(canvas);


        canvas.restore();
    }

    @SuppressWarnings("unused")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = (event.getAction() & MotionEvent.ACTION_MASK);
        int nfinger = event.getPointerCount();

        float x;
        float y;
        int height;
        int width;

        // Map touch coordinates into the rotated image's frame
        switch (rotate) {
            case 0:
                x = event.getX();
                y = event.getY();
                height = getHeight();
                width = getWidth();
                break;
            case 90:
                x = event.getY();
                y = -1 * event.getX();
                height = getWidth();
                width = getHeight();
                break;
            case 180:
                x = -1 * event.getX();
                y = -1 * event.getY();
                height = getHeight();
                width = getWidth();
                break;
            case 270:
                x = -1 * event.getY();
                y = event.getX();
                height = getWidth();
                width = getHeight();
                break;
            default:
                x = event.getX();
                y = event.getY();
                height = getHeight();
                width = getWidth();
                break;
        }


        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Only a single finger starting from idle begins a drag. A second finger during a
                // drag is left to the scale detector.
                if (touchMode == TOUCH_NONE) {
                    if (nfinger == 1) {
                        Log.v("touch", "DOWN");
                        po0.set(x, y);
                        startX = x;
                        startY = y;
                        baseMatrix.set(imgMatrix);
                        touchMode = TOUCH_SINGLE;
                    }
                }
                break;


            case MotionEvent.ACTION_MOVE:

                if (!canMove) {
                    isLeft = false;
                    isRight = false;
                }

                if (touchMode == TOUCH_SINGLE) {
                    Log.v("touch", "MOVE");
                    // Matrix value layout: index 0 and 4 are the x and y scale, and index 2 and 5
                    // are the x and y translation.
                    float[] mval = new float[9];
                    imgMatrix.getValues(mval);
                    float movex = x - po0.x;
                    float movey = y - po0.y;

                    // Not zoomed in: let the parent handle the swipe
                    if (mval[0] == defaultScale) {
                        Log.d("ZoomImageView", "not scale. swipe.");
                        getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                    }

                    Log.d("ZoomImageView", "scale. not swipe.");
                    getParent().requestDisallowInterceptTouchEvent(true);

                    // The image edges in view pixels. For example, a y translation of 100 and 1000
                    // bitmap rows at scale 1.5 give a top of 100 and a bottom of 1600.
                    float top_margin = mval[5];
                    float bottom_margin = mval[5] + bitmap.getHeight() * mval[4];
                    float left_margin = mval[2];
                    float right_margin = mval[2] + bitmap.getWidth() * mval[0];

                    // Dragging away from a remembered edge forgets that edge.
                    if (movex > 0 && isRight) {
                        isRight = false;
                    }

                    if (movex < 0 && isLeft) {
                        isLeft = false;
                    }

                    if ((movex > 0 && isRight) || (movex < 0 && isLeft)) {
                        canMove = false;
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }

                    switch (rotate) {
                        case 90:
                        case 270:
                            // In the 90 and 270 cases, the vertical moves of the rotated frame are
                            // sideways on screen, so these two checks set isRight and isLeft. The
                            // integer (width - height) / 2 offset adjusts for the swapped
                            // dimensions.
                            if (top_margin + movey - (width - height) / 2 > buffer && movey > 0) {
                                movey = 0;
                                Log.d("imgviewer", "1");
                                Log.d("ZoomImageView", "startY:" + startY + ", eventY:" + y + ",range:" + (y - startY));
                                if (isRight && y - startY > buffer * 4) {
                                    getParent().requestDisallowInterceptTouchEvent(false);
                                    Log.d("ZoomImageView", "can move right");
                                }
                                isLeft = false;
                                isRight = true;
                            }


                            if (bottom_margin + movey - (width - height) / 2 < height - buffer && movey < 0) {
                                movey = 0;
                                Log.d("imgviewer", "2");
                                Log.d("ZoomImageView", "startY:" + startY + ", eventY:" + y + ",range:" + (startY - y));
                                if (isLeft && startY - y > buffer * 4) {
                                    getParent().requestDisallowInterceptTouchEvent(false);
                                    Log.d("ZoomImageView", "can move left");
                                }
                                isRight = false;
                                isLeft = true;
                            }

                            if (left_margin + movex + (width - height) / 2 > buffer && movex > 0) {
                                movex = 0;
                                Log.d("imgviewer", "3");
                            }

                            if (right_margin + movex + (width - height) / 2 < width - buffer && movex < 0) {
                                movex = 0;
                                Log.d("imgviewer", "4");
                            }

                            break;

                        default:
                            Log.d("imgviewer", "0\u5ea6");
                            Log.d("imgviewer", "top=" + top_margin + ", bottom=" + bottom_margin + ", left=" + left_margin + " , right=" + right_margin
                                    + ", x=" + movex + ", y=" + movey);
                            Log.d("imgviewer", "height=" + height + ", width=" + width);

                            // A move that would leave more than buffer pixels of gap is dropped
                            // entirely, not clamped. For example, with buffer 80, a top of 60 and
                            // movey 30, 90 > 80 and the move becomes 0.
                            if (top_margin + movey > buffer && movey > 0) {
                                movey = 0;
                                Log.d("imgviewer", "1");
                            }

                            if (bottom_margin + movey < height - buffer && movey < 0) {
                                movey = 0;
                                Log.d("imgviewer", "2");
                            }

                            if (left_margin + movex > buffer && movex > 0) {
                                movex = 0;

                                // Only when this edge was already hit, in this or the previous
                                // gesture, and the finger has travelled over buffer * 4 since
                                // touch-down, may the parent intercept for a swipe.
                                if (isLeft && x - startX > buffer * 4) {
                                    getParent().requestDisallowInterceptTouchEvent(false);
                                    Log.d("ZoomImageView", "can move left");
                                }

                                isLeft = true;
                                isRight = false;
                                Log.d("imgviewer", "3");
                                Log.d("ZoomImageView", "left side");

                            }

                            if (right_margin + movex < width - buffer && movex < 0) {
                                movex = 0;

                                if (isRight && startX - x > buffer * 4) {
                                    getParent().requestDisallowInterceptTouchEvent(false);
                                    Log.d("ZoomImageView", "can move right");
                                }
                                isRight = true;
                                isLeft = false;
                                Log.d("imgviewer", "4");
                                Log.d("ZoomImageView", "right side");
                            }
                            break;
                    }


                    // The (possibly zeroed) delta is applied to the snapshot, and the result
                    // becomes the new snapshot. With po0 moved to the current point, each move
                    // adds only its own increment.
                    imgMatrix.set(baseMatrix);

                    imgMatrix.postTranslate(movex, movey);

                    po0.set(x, y);
                    baseMatrix.set(imgMatrix);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (touchMode == TOUCH_SINGLE) {
                    Log.v("touch", "UP");
                    touchMode = TOUCH_NONE;

                    // Remembers whether the drag ended against an edge, so a second push in the
                    // same direction can release the touch to the parent.
                    canMove = false;
                    if (isLeft || isRight) {
                        canMove = true;
                    }


                }
                break;
        }


        // The scale detector sees events only while two or more pointers are down. The matrix is
        // reapplied after every event either way.
        if (nfinger >= 2) {
            gesDetect.onTouchEvent(event);
        }
        setImageMatrix(imgMatrix);
        return true;
    }


    public void rotateLeft() {
        Log.d("ZoomImageView", "rotateLeft()");
        // Rotation wraps at both ends. 0 turns left to 270, and 270 turns right to 0.
        rotate = rotate - 90;
        if (rotate == -90) {
            rotate = 270;
        }
        invalidate();


        // Restores the fitted scale and centring for the new orientation.
        resetScalePosition();
    }

    public void rotateRight() {
        Log.d("ZoomImageView", "rotateRight()");
        rotate = rotate + 90;
        if (rotate == 360) {
            rotate = 0;
        }
        invalidate();
        resetScalePosition();
    }

    private void resetScalePosition() {



        // Only the scale and translation entries are overwritten, and the other matrix entries are
        // kept. For example, with a 1080x1920 view, a 2000x1000 bitmap and scale 0.54, the image
        // becomes 1080x540 at x 0 and y 690.
        float[] val = new float[9];
        imgMatrix.getValues(val);
        val[0] = defaultScale;
        val[4] = defaultScale;

        if (bitmap != null) {
            double movewidth = bitmap.getWidth() * defaultScale;
            double moveheight = bitmap.getHeight() * defaultScale;
            double viewheight = this.getHeight();
            double viewwidth = this.getWidth();

            double dwidth = (viewwidth - movewidth) / 2;
            val[2] = (float) dwidth;

            double dheight = viewheight - moveheight;
            val[5] = (float) (dheight / 2);



            imgMatrix.setValues(val);
        }
        // The matrix is applied even when there is no bitmap and it was left unchanged.
        setImageMatrix(imgMatrix);
    }

    public void resetScalePositionRotate() {
        rotate = 0;
        invalidate();
        resetScalePosition();
    }

    private final ScaleGestureDetector.SimpleOnScaleGestureListener onScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (bitmap == null) {
                return super.onScale(detector);
            }

            float[] mtx = new float[9];
            imgMatrix.getValues(mtx);

            // The scale is applied to the snapshot from onScaleBegin around the focus point, but
            // only when the current x scale times the factor stays at or above defaultScale.
            // Otherwise the matrix is left as it is.
            if (mtx[0] * detector.getScaleFactor() >= defaultScale) {

                imgMatrix.set(baseMatrix);
                imgMatrix
                        .postScale(detector.getScaleFactor(), detector.getScaleFactor(),
                                detector.getFocusX(), detector.getFocusY());
            }

            Log.v("touch", "bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight());
            Log.v("touch", "view " + getWidth() + "x" + getHeight());

            imgMatrix.getValues(mtx);

            // Center the image on any axis where it is smaller than the view
            if (bitmap.getWidth() * mtx[0] < getWidth()) {
                // For example, with a view 1080 wide and 1000 bitmap columns at scale 0.8, the
                // image is 800 wide and the x translation becomes 140.
                mtx[2] = (float) ((getWidth() - bitmap.getWidth() * mtx[0]) / 2.0);
                Log.v("touch", "xmove");
            }
            if (bitmap.getHeight() * mtx[4] < getHeight()) {
                mtx[5] = (float) ((getHeight() - bitmap.getHeight() * mtx[4]) / 2.0);
                Log.v("touch", "ymove");
            }

            imgMatrix.setValues(mtx);

            setImageMatrix(imgMatrix);
            return super.onScale(detector);
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            Log.v("touch", "onScaleBegin");
            // Snapshots the matrix for onScale. TOUCH_MULTI keeps the one-finger down and move
            // logic from running until onScaleEnd sets the mode back to TOUCH_NONE.
            baseMatrix.set(imgMatrix);
            touchMode = TOUCH_MULTI;
            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            Log.v("touch", "onScaleEnd");
            touchMode = TOUCH_NONE;
            super.onScaleEnd(detector);
        }
    };
}
