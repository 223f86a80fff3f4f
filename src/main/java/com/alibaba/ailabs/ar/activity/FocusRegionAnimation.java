/*
 * Animates a focus frame made of four corner images and a caption: startAnimations pushes each
 * corner diagonally outward while fading it out and fades the caption out, and restoreAnimations
 * brings them back and fades them in. The corners' resting positions are read from the views on
 * the first start and reused after that. readyToRestore links the two calls, so a restore does
 * nothing unless a start came before it, and only one restore follows each start.
 */
package com.alibaba.ailabs.ar.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.widget.ImageView;
import android.widget.TextView;


public class FocusRegionAnimation {

    /**
     * Resting positions of the four corners, filled in once by the first startAnimations.
     */
    float tlX = 0;
    float tlY = 0;
    float trX = 0;
    float trY = 0;
    float blX = 0;
    float blY = 0;
    float brX = 0;
    float brY = 0;

    /**
     * Distance each corner moves outward: width on the x axis and height on the y axis.
     */
    float width = 0;
    float height = 0;
    boolean readyToAnimate = false;
    boolean readyToRestore = false;


    private ImageView tl, tr, bl, br;
    private TextView tx;

    public FocusRegionAnimation(ImageView topLeft, ImageView topRight, ImageView bottomLeft, ImageView bottomRight, TextView textView, float width, float height) {
        this.tl = topLeft;
        this.tr = topRight;
        this.bl = bottomLeft;
        this.br = bottomRight;
        this.tx = textView;
        this.width = width;
        this.height = height;
    }

    /**
     * Each animation starts from the view's current x and y, so an interrupted move carries on
     * from where it stopped, but alpha always jumps to its full start value (1 when fading out, 0
     * when fading in).
     */
    private void runAnimation(ImageView view, float xPosTo, float yPosTo, boolean alphaToZero, long times) {
        view.clearAnimation();
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(view, "x", view.getX(), xPosTo);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(view, "y", view.getY(), yPosTo);
        ObjectAnimator animatorAlpha;
        if (alphaToZero) {
            animatorAlpha = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
        } else {
            animatorAlpha = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
        }
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animatorX, animatorY, animatorAlpha);
        animatorSet.setDuration(times);
        animatorSet.start();
    }

    private void fadeText(TextView view, boolean alphaToZero, long times) {
        view.clearAnimation();
        ObjectAnimator animatorAlpha;
        if (alphaToZero) {
            animatorAlpha = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
        } else {
            animatorAlpha = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
        }
        animatorAlpha.setDuration(times);
        animatorAlpha.start();
    }

    public void startAnimations() {
        // Captured only once, so later restores go back to these first positions even if layout
        // moves the views afterwards.
        if (!readyToAnimate) {
            tlX = tl.getX();
            tlY = tl.getY();
            trX = tr.getX();
            trY = tr.getY();
            blX = bl.getX();
            blY = bl.getY();
            brX = br.getX();
            brY = br.getY();
            readyToAnimate = true;
        }

        // Each corner moves away from the centre along its own diagonal; for example a top-left
        // corner resting at (100, 200) with width 50 and height 40 ends at (50, 160).
        runAnimation(tl, tlX - width, tlY - height, true, 300);
        runAnimation(tr, trX + width, trY - height, true, 300);
        runAnimation(bl, blX - width, blY + height, true, 300);
        runAnimation(br, brX + width, brY + height, true, 300);

        fadeText(tx, true, 300);

        readyToRestore = true;
    }

    public void restoreAnimations() {
        // Only a start arms a restore, and the flag is cleared here, so a second restore in a row
        // does nothing.
        if (readyToRestore) {
            runAnimation(tl, tlX, tlY, false, 300);
            runAnimation(tr, trX, trY, false, 300);
            runAnimation(bl, blX, blY, false, 300);
            runAnimation(br, brX, brY, false, 300);

            fadeText(tx, false, 300);

            readyToRestore = false;
        }
    }


}
