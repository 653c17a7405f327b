/*
 * Static animations for a charge row. Each looks up the row's child views by id through
 * ViewHolderUtil and runs the caller's endAction when it ends. playEntranceAnimation drops the
 * type icon in with a bounce while the text and image grow into place, and playSlideUpAnimation
 * shakes the icon. collapseChargeItems fades the details out and slides the edit and delete
 * buttons out from the icon, and expandChargeItems does the reverse. slideOutRight moves the whole
 * row off to the right and leaves it transparent. resetViews cancels running animations and
 * restores each property these helpers change. Below API 21, the entrance and slide-up animations
 * also keep the row's parent redrawn for their duration.
 */
package com.lormevio.accounting.adapter;

import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.view.ViewPropertyAnimatorCompatSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ui.JZImageView;
import com.squareup.picasso.Picasso;

class ChargeAnimator {
    /**
     * Duration in milliseconds of slideOutRight.
     */
    static final int SLIDE_DURATION = 400;

    /**
     * Moves linearly to the target in the first 30% of the time, then oscillates around it with
     * shrinking swings.
     */
    private static class BounceInterpolator implements Interpolator {

        /**
         * Fraction of the input spent on the linear approach.
         */
        final float splitPoint = 0.3f;
        final float decay;
        final float cycles;
        final float amplitude;

        /**
         * Negative decay or cycles are clamped to 0. Amplitude is used as given and scales the
         * swings.
         */
        BounceInterpolator(float decay, float cycles, float amplitude) {
            this.decay = Math.max(0, decay);
            this.cycles = Math.max(0, cycles);
            this.amplitude = amplitude;
        }

        /**
         * Defaults: decay 1, one cycle and swings of 15% of the distance.
         */
        BounceInterpolator() {
            this(1,1,0.15f);
        }

        public BounceInterpolator(float amplitude) {
            this(1,1,amplitude);
        }

        @Override
        public float getInterpolation(float input) {
            float result;
            if (input < splitPoint) {
                // Linear part, e.g. input 0.15 gives 0.5.
                result = input / splitPoint;
            } else {
                // b runs from 1 at the split point down to 0 at the end of the animation.
                float b = 1f - ((input - splitPoint) / (1f - splitPoint));
                // Weight that falls from 1 at b = 1 to 0 at b = 0, so the swings fade out towards
                // the end.
                double decayFactor = (Math.exp((double)(this.decay * b)) - 1.0D) / (Math.exp((double)this.decay) - 1.0D);
                // With the defaults, input 0.3 gives b = 1, sin(5π/2) = 1 and a result of 1.15.
                // Input 1 gives b = 0 and exactly 1, so the value finishes on the target.
                result = 1f + (float) (Math.sin((double)b * (6.283185307179586D * (double)this.cycles + 1.5707963267948966D)) * decayFactor) * amplitude;
            }
            return result;
        }
    }

    /**
     * Starts at 1 and oscillates down to 0, so the animated property ends where it started rather
     * than at its nominal target.
     */
    private static class DecayInterpolator implements Interpolator {

        final float decay;
        final float cycles;

        DecayInterpolator() {
            // Defaults: decay 1 and two cycles.
            this(1,2);
        }

        DecayInterpolator(float decay, float cycles) {
            this.decay = Math.max(0, decay);
            this.cycles = Math.max(0, cycles);
        }

        @Override
        public float getInterpolation(float input) {
            float reversed = 1.0F - input;
            double decayFactor = (Math.exp((double) (this.decay * reversed)) - 1.0D) / (Math.exp(this.decay) - 1.0D);
            // Input 0 gives reversed 1, sin(4π + π/2) = 1 and weight 1, so 1. Input 1 gives
            // reversed 0, so 0.
            return (float) (Math.sin((double) reversed * (6.283185307179586D * (double) this.cycles + 1.5707963267948966D)) * decayFactor);
        }
    }

    static void playSlideUpAnimation(final View chargeView, final Runnable endAction) {

        final TextView typeAndMoney = (TextView) ViewHolderUtil.findView(chargeView, R.id.type_and_money);
        final TextView memo = (TextView) ViewHolderUtil.findView(chargeView, R.id.charge_memo);
        final ImageView chargeImage = (ImageView) ViewHolderUtil.findView(chargeView, R.id.charge_image);
        final JZImageView typeImage = (JZImageView) ViewHolderUtil.findView(chargeView, R.id.type_image);
        final ImageView editButton = (ImageView) ViewHolderUtil.findView(chargeView, R.id.charge_edit);
        final ImageView deleteButton = (ImageView) ViewHolderUtil.findView(chargeView, R.id.charge_delete);

        // Puts the row in its details state at full opacity before the icon moves, since the edit
        // animations may have left parts faded or hidden.
        editButton.setVisibility(View.INVISIBLE);
        deleteButton.setVisibility(View.INVISIBLE);
        typeAndMoney.setVisibility(View.VISIBLE);
        memo.setVisibility(View.VISIBLE);
        chargeImage.setVisibility(View.VISIBLE);
        ViewCompat.setAlpha(typeAndMoney, 1.0f);
        ViewCompat.setAlpha(memo, 1.0f);
        ViewCompat.setAlpha(chargeImage, 1.0f);

        final ViewPropertyAnimatorCompat animator = ViewCompat.animate(typeImage);
        // Through DecayInterpolator, the icon is at the target, three quarters of its height up,
        // at the first frame. It then swings back down to rest over 500 ms.
        animator.translationY(-(float) typeImage.getHeight() * 0.75f).setDuration(500).setInterpolator(new DecayInterpolator()).setListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(View view) {
                // ViewCompat.animate hands out the animator kept for this view, so the listener is
                // removed to stop it firing on later animations of the icon.
                animator.setListener((ViewPropertyAnimatorListener) null);
                // Snaps back to 0 in case the animation ended before the interpolator reached 0.
                ViewCompat.setTranslationY(typeImage, 0.0f);
                endAction.run();
            }
        });
        animator.start();
        // Below API 21, the row's parent is redrawn each frame for the same 500 ms the animation
        // runs.
        if (Build.VERSION.SDK_INT < 21) {
            final long startTime = System.currentTimeMillis();
            final long duration = 500;
            chargeView.post(new Runnable() {
                @Override
                public void run() {
                    // Looked up inside the posted runnable. A row that is already detached has no
                    // parent, so nothing is invalidated.
                    View parent = (View) chargeView.getParent();
                    if (parent != null)
                        new InvalidateRunnable(parent, startTime, duration).run();
                }
            });
        }
    }

    /**
     * Keeps invalidating the view on every frame until the given duration has passed.
     */
    private static class InvalidateRunnable implements Runnable {

        View view;
        long startTime;
        /**
         * Counted from startTime, which callers take before posting, so the delay before the first
         * run uses up part of the window.
         */
        long durationMs;

        InvalidateRunnable(View v, long startTime, long durationMs) {
            this.view = v;
            this.startTime = startTime;
            this.durationMs = durationMs;
        }

        @Override
        public void run() {
            view.invalidate();
            // Invalidates at least once, even when the window has already passed, and reposts only
            // while time remains.
            if (System.currentTimeMillis() - startTime < durationMs) {
                view.post(this);
            }
        }
    }

    /**
     * Empty listener, so the anonymous subclasses only override onAnimationEnd.
     */
    private static class SimpleAnimatorListener implements ViewPropertyAnimatorListener {

        @Override
        public void onAnimationStart(View view) {

        }

        @Override
        public void onAnimationEnd(View view) {

        }

        @Override
        public void onAnimationCancel(View view) {

        }
    }

    static void playEntranceAnimation(final View chargeView, final Runnable endAction) {

        final TextView typeAndMoney = (TextView) ViewHolderUtil.findView(chargeView, R.id.type_and_money);
        final TextView memo = (TextView) ViewHolderUtil.findView(chargeView, R.id.charge_memo);
        final ImageView chargeImage = (ImageView) ViewHolderUtil.findView(chargeView, R.id.charge_image);
        final JZImageView typeImage = (JZImageView) ViewHolderUtil.findView(chargeView, R.id.type_image);
        final ImageView editButton = (ImageView) ViewHolderUtil.findView(chargeView, R.id.charge_edit);
        final ImageView deleteButton = (ImageView) ViewHolderUtil.findView(chargeView, R.id.charge_delete);

        editButton.setVisibility(View.INVISIBLE);
        deleteButton.setVisibility(View.INVISIBLE);
        typeAndMoney.setVisibility(View.VISIBLE);
        // Memo and image become visible only when they have content. Otherwise they keep their
        // current visibility.
        if (memo.getText().length() > 0) {
            memo.setVisibility(View.VISIBLE);
        }
        if (chargeImage.getDrawable() != null) {
            chargeImage.setVisibility(View.VISIBLE);
        }

        // Starts the icon one row height above its place. The other parts start flattened and
        // offset by their own size, and all animate back to no scaling and no offset. A part that
        // measures 0 gets no offset.
        ViewCompat.setTranslationY(typeImage, -(float) chargeView.getHeight());

        ViewCompat.setScaleY(memo, 0f);
        ViewCompat.setTranslationX(memo, (float) memo.getWidth());
        ViewCompat.setTranslationY(memo, memo.getHeight());

        ViewCompat.setScaleX(typeAndMoney, 0f);
        ViewCompat.setTranslationX(typeAndMoney, (float) typeAndMoney.getWidth());
        ViewCompat.setTranslationY(typeAndMoney, typeAndMoney.getHeight());

        ViewCompat.setScaleX(chargeImage, 0f);
        ViewCompat.setTranslationY(chargeImage, chargeImage.getHeight());

        final ViewPropertyAnimatorCompatSet animatorSet = new ViewPropertyAnimatorCompatSet();
        // The icon falls for 1000 ms with the bounce. The other three wait 300 ms and take 500 ms,
        // so they finish at 800 ms, before the icon.
        animatorSet.play(ViewCompat.animate(typeImage).translationY(0f).setDuration(1000).setInterpolator(new BounceInterpolator()));
        animatorSet.play(ViewCompat.animate(memo).scaleX(1f).scaleY(1f).translationX(0f).translationY(0f).setDuration(500).setStartDelay(300));
        animatorSet.play(ViewCompat.animate(typeAndMoney).scaleX(1f).scaleY(1f).translationX(0f).translationY(0f).setDuration(500).setStartDelay(300));
        animatorSet.play(ViewCompat.animate(chargeImage).scaleX(1f).scaleY(1f).translationY(0f).setDuration(500).setStartDelay(300));
        animatorSet.setListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(View view) {
                // Cleared so the set does not call endAction again.
                animatorSet.setListener(null);
                endAction.run();
            }
        }).start();
        if (Build.VERSION.SDK_INT < 21) {
            final long startTime = System.currentTimeMillis();
            // Matches the icon's 1000 ms, the longest animation in the set.
            final long duration = 1000;
            chargeView.post(new Runnable() {
                @Override
                public void run() {
                    View parent = (View) chargeView.getParent();
                    if (parent != null)
                        new InvalidateRunnable(parent, startTime, duration).run();
                }
            });
        }
    }

    static void resetViews(View chargeView) {
        final TextView typeAndMoney = (TextView) ViewHolderUtil.findView(chargeView, R.id.type_and_money);
        // Does nothing when the row has no type_and_money child.
        if (typeAndMoney == null) {
            Log.e("---", "null pointer");
            return;
        }
        final TextView memo = (TextView) ViewHolderUtil.findView(chargeView, R.id.charge_memo);
        final ImageView chargeImage = (ImageView) ViewHolderUtil.findView(chargeView, R.id.charge_image);
        final JZImageView typeImage = (JZImageView) ViewHolderUtil.findView(chargeView, R.id.type_image);
        final ImageView editButton = (ImageView) ViewHolderUtil.findView(chargeView, R.id.charge_edit);
        final ImageView deleteButton = (ImageView) ViewHolderUtil.findView(chargeView, R.id.charge_delete);

        // Running animations are cancelled first so they cannot overwrite the values restored
        // below.
        typeAndMoney.animate().cancel();
        memo.animate().cancel();
        chargeImage.animate().cancel();
        typeImage.animate().cancel();
        editButton.animate().cancel();
        deleteButton.animate().cancel();

        // Cancels any pending image load, so an older request cannot land in this reused image
        // view.
        Picasso.with(chargeView.getContext()).cancelRequest(chargeImage);

        typeAndMoney.setAlpha(1f);
        ViewCompat.setAlpha(chargeImage, 1.0f);
        if (chargeImage.getDrawable() != null) {
            // Restores the drawable's own alpha as well as the view's, and 255 is fully opaque.
            chargeImage.getDrawable().setAlpha(255);
        }
        memo.setAlpha(1f);
        memo.setScaleY(1f);
        memo.setTranslationX(0f);
        memo.setTranslationY(0f);
        chargeImage.setScaleX(1f);
        chargeImage.setTranslationY(0f);
        typeAndMoney.setScaleX(1f);
        typeAndMoney.setScaleY(1f);
        typeAndMoney.setTranslationX(0f);
        typeAndMoney.setTranslationY(0f);
        deleteButton.setTranslationX(0f);
        editButton.setTranslationX(0f);
        typeImage.setTranslationY(0f);
        // Undoes slideOutRight, which leaves the row shifted by its width and transparent.
        chargeView.setTranslationX(0f);
        chargeView.setAlpha(1f);

        typeAndMoney.setVisibility(View.VISIBLE);
        // Unlike the other helpers, this hides an empty memo with GONE and always shows the charge
        // image.
        memo.setVisibility(memo.getText().length() > 0 ? View.VISIBLE : View.GONE);
        chargeImage.setVisibility(View.VISIBLE);
        typeImage.setVisibility(View.VISIBLE);
        editButton.setVisibility(View.INVISIBLE);
        deleteButton.setVisibility(View.INVISIBLE);
    }

    static void expandChargeItems(final View chargeView, final Runnable endAction) {
        final TextView typeAndMoney = (TextView) ViewHolderUtil.findView(chargeView, R.id.type_and_money);
        final TextView memo = (TextView) ViewHolderUtil.findView(chargeView, R.id.charge_memo);
        final ImageView chargeImage = (ImageView) ViewHolderUtil.findView(chargeView, R.id.charge_image);
        final JZImageView typeImage = (JZImageView) ViewHolderUtil.findView(chargeView, R.id.type_image);
        final ImageView editButton = (ImageView) ViewHolderUtil.findView(chargeView, R.id.charge_edit);
        final ImageView deleteButton = (ImageView) ViewHolderUtil.findView(chargeView, R.id.charge_delete);
        // Both buttons are shown so they can be seen fading toward the icon. They stay disabled
        // through and after this, until collapseChargeItems enables them.
        editButton.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.VISIBLE);
        typeAndMoney.setVisibility(View.VISIBLE);
        if (memo.getText().length() > 0) {
            memo.setVisibility(View.VISIBLE);
        }
        if (chargeImage.getDrawable() != null) {
            chargeImage.setVisibility(View.VISIBLE);
        }
        editButton.setEnabled(false);
        deleteButton.setEnabled(false);
        ViewCompat.setTranslationX(editButton, 0f);
        ViewCompat.setTranslationX(deleteButton, 0f);
        // The details start transparent and fade in over the same 200 ms.
        ViewCompat.setAlpha(typeAndMoney, 0f);
        ViewCompat.setAlpha(memo, 0f);
        ViewCompat.setAlpha(chargeImage, 0f);

        // The icon's x within the parent is the point the buttons slide into.
        final float typeImageX = typeImage.getX();

        final ViewPropertyAnimatorCompatSet animatorSet = new ViewPropertyAnimatorCompatSet();
        // A translationX of typeImageX minus the button's left puts the button over the icon. For
        // example, an icon at x 40 and a button laid out at 300 gives -260.
        animatorSet.play(ViewCompat.animate(typeAndMoney).alpha(1f))
                .play(ViewCompat.animate(memo).alpha(1f))
                .play(ViewCompat.animate(chargeImage).alpha(1f))
                .play(ViewCompat.animate(editButton).alpha(0f).translationX(typeImageX - editButton.getLeft()))
                .play(ViewCompat.animate(deleteButton).alpha(0f).translationX(typeImageX - deleteButton.getLeft()))
                .setDuration(200).setListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(View view) {
                typeAndMoney.setVisibility(View.VISIBLE);
                // The buttons are hidden but keep their translation. collapseChargeItems
                // repositions them before they show again.
                editButton.setVisibility(View.INVISIBLE);
                deleteButton.setVisibility(View.INVISIBLE);

                animatorSet.setListener(null);
                endAction.run();
            }
        }).start();
    }

    static void collapseChargeItems(final View chargeView, final Runnable endAction) {
        final TextView typeAndMoney = (TextView) ViewHolderUtil.findView(chargeView, R.id.type_and_money);
        final TextView memo = (TextView) ViewHolderUtil.findView(chargeView, R.id.charge_memo);
        final ImageView chargeImage = (ImageView) ViewHolderUtil.findView(chargeView, R.id.charge_image);
        final JZImageView typeImage = (JZImageView) ViewHolderUtil.findView(chargeView, R.id.type_image);
        final ImageView editButton = (ImageView) ViewHolderUtil.findView(chargeView, R.id.charge_edit);
        final ImageView deleteButton = (ImageView) ViewHolderUtil.findView(chargeView, R.id.charge_delete);
        // Read before anything changes, so both buttons can be placed on the icon.
        final float typeImageX = typeImage.getX();
        editButton.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.VISIBLE);
        typeAndMoney.setVisibility(View.VISIBLE);
        if (memo.getText().length() > 0) {
            memo.setVisibility(View.VISIBLE);
        }
        if (chargeImage.getDrawable() != null) {
            chargeImage.setVisibility(View.VISIBLE);
        }

        editButton.setEnabled(false);
        deleteButton.setEnabled(false);
        ViewCompat.setAlpha(editButton, 0f);
        ViewCompat.setAlpha(deleteButton, 0f);
        // setX sets translationX to x minus left, so animating translationX to 0 below carries
        // each button from the icon to its laid-out place.
        ViewCompat.setX(editButton, typeImageX);
        ViewCompat.setX(deleteButton, typeImageX);
        final ViewPropertyAnimatorCompatSet animatorSet = new ViewPropertyAnimatorCompatSet();
        animatorSet.play(ViewCompat.animate(typeAndMoney).alpha(0f))
                .play(ViewCompat.animate(memo).alpha(0f))
                .play(ViewCompat.animate(chargeImage).alpha(0f))
                .play(ViewCompat.animate(editButton).alpha(1f).translationX(0f))
                .play(ViewCompat.animate(deleteButton).alpha(1f).translationX(0f))
                .setDuration(200).setListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(View view) {
                // The details end INVISIBLE, not GONE, so the row keeps its layout while the
                // buttons show.
                typeAndMoney.setVisibility(View.INVISIBLE);
                memo.setVisibility(View.INVISIBLE);
                chargeImage.setVisibility(View.INVISIBLE);

                // The buttons accept taps only once they have arrived.
                editButton.setEnabled(true);
                deleteButton.setEnabled(true);
                animatorSet.setListener(null);
                endAction.run();
            }
        }).start();
    }

    static void slideOutRight(final View chargeView, final Runnable endAction) {
        final ViewPropertyAnimatorCompat animator = ViewCompat.animate(chargeView);
        // Moves the row right by its own width while fading it out. The row is left in that state
        // until resetViews undoes it.
        animator.translationX(chargeView.getWidth()).alpha(0f).setDuration(SLIDE_DURATION).setListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(View view) {
                // Here endAction runs before the listener is removed, the opposite order from the
                // other helpers.
                endAction.run();
                animator.setListener((ViewPropertyAnimatorListener) null);
            }
        });
        animator.start();
    }

}
