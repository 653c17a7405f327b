/*
 * Animates a fingerprint icon through repeated scan passes and then shows an error or success
 * result. Three bitmaps (grey base, green, red) are scaled to the view width in onSizeChanged and
 * layered in onDraw from progress, cycleCount, scale, overlayVisible and state, which the
 * animators update. Each scan pass is a ValueAnimator whose end increments cycleCount and, while
 * looping holds, starts the next pass. A stored ERROR or SUCCESS stops the loop at the next pass
 * end whose count parity matches, then a scale-up runs and the listener is told.
 * setState(STATE_IDLE) plays the progress backwards and then scans again.
 */
package com.lormevio.accounting.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import com.lormevio.accounting.R;

public class FingerPrinterView extends View {

    /**
     * Only IDLE and SCANNING start work in setState; ERROR and SUCCESS are only stored, and are
     * read when a scan pass ends.
     */
    public static final int STATE_IDLE = 0;//静止
    public static final int STATE_ERROR = 1;//失败
    public static final int STATE_SUCCESS = 2;//成功
    public static final int STATE_SCANNING = 3;//扫描中

    /**
     * Length in milliseconds of one scan pass and of the reset pass; it is static, so a change
     * applies to the next pass of every instance.
     */
    public static int scanDuration = 700;

    /**
     * bitmapWidth and bitmapHeight are read from the red bitmap and used for all three, so the
     * drawables need one shared size.
     */
    private Bitmap redBitmap, greenBitmap, greyBitmap;
    private Rect srcRect;
    private Rect dstRect;
    private Paint paint;
    private int bitmapWidth;
    private int bitmapHeight;

    //监听状态状态变化
    OnStateChangedListener stateChangedListener;

    private int viewWidth, viewHeight;
    //状态的默认值为 Idle
    public int state = STATE_IDLE;
    /**
     * 扫描周期
     */
    private int cycleCount = 0;
    //缩放比例
    float scaleFactor = 1f;
    //循环标记
    private boolean looping = true;
    //结果层是否可见,被失败或者成功状态点亮后可见
    private boolean overlayVisible = false;


    private Animation animation = null;
    /**
     * The current scan or reset animator, which cancelAnimator and onDetachedFromWindow act on;
     * the scale-up animator is held only locally and is not reached through this field.
     */
    ValueAnimator animator;
    //从窗口分离时扫描是否在进行
    private boolean resumeOnAttach = false;

    //进度0~1
    private float progress = 0f;
    //从0.85扩展开始1.0
    private float scale = 1f;
    /**
     * getResources works here because field initialisers run after the View super constructor.
     */
    private Resources resources = getResources();

    public FingerPrinterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadBitmaps();
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setDither(true);
        paint.setFilterBitmap(true);
    }

    private void loadBitmaps() {
        // The casts throw ClassCastException if these drawables are not BitmapDrawables.
        redBitmap = ((BitmapDrawable) resources
                .getDrawable(R.drawable.nic_finger_red)).getBitmap();
        greenBitmap = ((BitmapDrawable) resources
                .getDrawable(R.drawable.nic_finger_green)).getBitmap();
        greyBitmap = ((BitmapDrawable) resources
                .getDrawable(R.drawable.nic_finger_grey)).getBitmap();
        bitmapWidth = redBitmap.getWidth();
        bitmapHeight = redBitmap.getHeight();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        // Each size change scales the already scaled bitmaps again, but the factor is viewWidth
        // over their current width, so the width ends up matching the view: a 200px bitmap in a
        // 400px view is doubled, and a later 300px width gives 300/400 = 0.75.
        redBitmap = scaleBitmap(redBitmap);
        greenBitmap = scaleBitmap(greenBitmap);
        greyBitmap = scaleBitmap(greyBitmap);

        // Read again so that onDraw and the next scaleBitmap work from the scaled size.
        bitmapWidth = redBitmap.getWidth();
        bitmapHeight = redBitmap.getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The paint is shared, and the cross-fade branches lower its alpha, so it is set back to
        // opaque first.
        paint.setAlpha(255);

        // Grey base: at scale 1 it covers 0..bitmapHeight on both axes. While the result grows,
        // scale starts at 0.85, so a 400px bitmap is drawn into 60..340 on both axes.
        dstRect = new Rect((int) (bitmapHeight * (1f - scale)), (int) (bitmapHeight * (1f - scale)),
                ((int) (bitmapHeight * scale)), ((int) (bitmapHeight * scale)));
        // This full source rect and the grey destination are also used by the cross-fade branches
        // and the overlay, unless the first-pass branch replaces them.
        srcRect = new Rect(0, 0, bitmapWidth, bitmapHeight);
        canvas.drawBitmap(greyBitmap, srcRect, dstRect, paint);
        // First pass: green is revealed from the top. Source and destination have the same height,
        // so the image is cropped rather than stretched; at progress 0.5 on a 400px bitmap the top
        // 200 rows show.
        if (cycleCount == 0) {
            dstRect = new Rect(0, 0, bitmapWidth, ((int) (bitmapHeight * (progress))));
            srcRect = new Rect(0, 0, bitmapWidth, (int) (bitmapHeight * progress));
            canvas.drawBitmap(greenBitmap, srcRect, dstRect, paint);
        } else if (cycleCount % 2 == 0) {
            if (progress <= 0.5) {
                paint.setAlpha((int) ((1 - progress) * 255));
                canvas.drawBitmap(redBitmap, srcRect, dstRect, paint);
            } else {
                paint.setAlpha((int) (progress * 255));
                canvas.drawBitmap(greenBitmap, srcRect, dstRect, paint);
            }
        } else {
            if (progress <= 0.5) {
                paint.setAlpha((int) ((1 - progress) * 255));
                canvas.drawBitmap(greenBitmap, srcRect, dstRect, paint);
            } else {
                paint.setAlpha((int) (progress * 255));
                canvas.drawBitmap(redBitmap, srcRect, dstRect, paint);
            }
        }

        // Drawn with the alpha and rects left by the branch above; once a pass has ended, progress
        // is 0, so that alpha is 255.
        if (overlayVisible) {
            if (state == STATE_ERROR) {
                canvas.drawBitmap(redBitmap, srcRect, dstRect, paint);
            }
            if (state == STATE_SUCCESS) {
                canvas.drawBitmap(greenBitmap, srcRect, dstRect, paint);
            }
        }
    }

    public FingerPrinterView(Context context) {
        this(context, null);
    }

    public FingerPrinterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    /**
     * 开始扫描
     */
    public void startScanAnimation() {
        // Cancelling first keeps only one scan or reset animator alive, and its listeners are
        // removed so its end does not bump cycleCount or chain another pass.
        cancelAnimator();
        // The listeners use only the animated fraction, so progress runs linearly from 0 to 1 over
        // scanDuration.
        animator = ValueAnimator.ofFloat(0, 100);
        animator.setDuration(scanDuration);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            @SuppressLint("NewApi")
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = animation.getAnimatedFraction();
                invalidate();
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // A new pass hides any earlier result layer.
                if (overlayVisible) {
                    overlayVisible = false;
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Cleared before the checks so the next frame shows the start of a pass or, once
                // stopped, the branch images at full alpha.
                progress = 0f;
                cycleCount++;

                // ERROR is taken when the count becomes odd (after passes 0, 2, 4…, which end on
                // green) and SUCCESS when it becomes even (after passes 1, 3…, which end on red).
                // Example: if ERROR is set during pass 1, the count becomes 2 and is passed over;
                // pass 2 then ends at 3 and the result shows.
                if (state == STATE_ERROR && cycleCount % 2 == 1) {
                    overlayVisible = true;
                    looping = false;
                    startOvershootAnimation();
                }
                if (state == STATE_SUCCESS && cycleCount % 2 == 0) {
                    overlayVisible = true;
                    looping = false;
                    startOvershootAnimation();
                }

                // Each pass starts a fresh animator, so scanning repeats until a result clears
                // looping or the animator is cancelled with its listeners removed.
                if (looping) {
                    startScanAnimation();
                }

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        if (!animator.isRunning()) {
            animator.start();
        }
    }

    /**
     * 启动逐渐放大的动画
     */
    private void startOvershootAnimation() {
        // A local animator, not the field, so a later cancelAnimator, reset or detach does not
        // stop it, and the listener call still happens.
        final ValueAnimator animator = ValueAnimator.ofFloat(0, 100);
        animator.setDuration(500);
        animator.setInterpolator(new OvershootInterpolator(1.2f));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Grows the icon from 0.85 towards full size, with the motion shaped by the
                // overshoot interpolator.
                scale = 0.85f + 0.15f * animation.getAnimatedFraction();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter
                () {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Passes the state field as it stands when the scale-up ends.
                if (stateChangedListener != null) {
                    //callback
                    stateChangedListener.onStateChanged(state);
                }
            }
        });
        if (!animator.isRunning()) {
            animator.start();
        }
    }

    /**
     * 恢复最初的动画
     */
    private void startResetAnimation() {
        // Runs progress from 1 back to 0, playing the reveal in reverse.
        cancelAnimator();
        animator = ValueAnimator.ofFloat(0, 100);
        animator.setDuration(scanDuration);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = 1f - animation.getAnimatedFraction();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Chains straight into scanning, so a reset ends in a running scan rather than a
                // still image, while state stays IDLE.
                startScanAnimation();
            }
        });
        if (!animator.isRunning()) {
            animator.start();
        }
    }

    /**
     * 设置当前状态
     */
    public void setState(int state) {
        // Stored before the switch so the end of the next scan pass sees the new value.
        this.state = state;
        switch (state) {
            //初始化
            case STATE_IDLE:
                reset();
                break;
            //正在扫描中
            case STATE_SCANNING:
                looping = true;
                startScanAnimation();
                break;

            default:
                break;
        }
    }

    public int getState() {
        return state;
    }

    private Bitmap scaleBitmap(Bitmap bitmap) {
        // The factor comes from the current bitmapWidth, which is taken from the red bitmap, and
        // is applied to each bitmap.
        scaleFactor = (float) viewWidth / bitmapWidth;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleFactor, scaleFactor); //长和宽放大缩小的比例
        // The final true turns on filtering while scaling.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);
    }

    /**
     * 初始化
     */
    public void reset() {
        // With cycleCount zeroed here, the scan that follows the reset begins again with the
        // top-down reveal.
        state = STATE_IDLE;
        startResetAnimation();
        progress = 0;
        scale = 1f;
        cycleCount = 0;
        scaleFactor = 1f;
        looping = true;
        overlayVisible = false;
    }

    private void cancelAnimator() {
        // Listeners are removed before cancel because cancel also fires onAnimationEnd, which
        // would otherwise bump cycleCount and start another pass.
        if (animator != null) {
            animator.removeAllListeners();
            animator.cancel();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (resumeOnAttach) {
            resumeOnAttach = false;
            startScanAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Recorded before cancelling, so attaching again starts a new pass from progress 0 while
        // cycleCount and state are kept.
        resumeOnAttach = animator != null && animator.isRunning();
        cancelAnimator();
        super.onDetachedFromWindow();
    }

    public void setOnStateChangedListener(OnStateChangedListener stateChangedListener) {
        // Holds one listener, and each call replaces the previous one; null is accepted because
        // the callback is null-checked.
        this.stateChangedListener = stateChangedListener;
    }



    /**
     * 动画循环动画开始时，成功失败消失。成功失败开始动画时，动画循环停止。
     */
    public interface OnStateChangedListener {
        /**
         * Called after the result scale-up finishes, with the state value at that moment.
         */
        void onStateChanged(int state);
    }
}
