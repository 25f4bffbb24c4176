/*
 * Static helpers that start one-shot view animations: slides in from the left, right or top, a
 * fade, and a quick scale about the centre. Each helper builds an Animation, sets its timing and
 * starts it on the given view. Each keeps its end state with setFillAfter, and the top slide also
 * clears its animation once it ends.
 */
package com.drariren.nojavan.Tools;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

public class Animations {
   /**
    * The view starts one parent-width to the left (-1.0 relative to parent) and ends at its
    * laid-out position; startOffset delays the start by that many milliseconds.
    */
   public static void AnimateFromLeft(View targetView, long duration, long startOffset) {
      Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
      anim.setDuration(duration);
      anim.setStartOffset(startOffset);
      anim.setFillAfter(true);

      targetView.startAnimation(anim);
   }
   public static void AnimateFromTop(final View targetView, long duration, long startOffset) {
      // Starts one parent-height above its place; the Y end uses RELATIVE_TO_SELF 0, which is the
      // view's own position.
      Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
      anim.setDuration(duration);
      anim.setStartOffset(startOffset);
      anim.setFillAfter(true);
      anim.setAnimationListener(new Animation.AnimationListener() {
         @Override
         public void onAnimationStart(Animation animation) {
         }

         @Override
         public void onAnimationEnd(Animation animation) {
            // Clearing at the end drops the filled transform; since the end point is the view's
            // own position, nothing visibly jumps.
            targetView.clearAnimation();
         }

         @Override
         public void onAnimationRepeat(Animation animation) {

         }
      });


      targetView.startAnimation(anim);

   }
   public static void AnimateFromRight(View targetView, long duration, long startOffset) {
      // Mirror of AnimateFromLeft, entering from one parent-width to the right.
      Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
      anim.setDuration(duration);
      anim.setStartOffset(startOffset);
      anim.setFillAfter(true);

      targetView.startAnimation(anim);
   }
   /**
    * from and to are longs, so only whole alpha values reach AlphaAnimation: (0, 1) fades in and
    * (1, 0) fades out.
    */
   public static void AlphaAnimation(View targetView, long duration, long startOffset, long from,long to) {
      Animation anim = new AlphaAnimation(from, to);
      anim.setDuration(duration);
      anim.setStartOffset(startOffset);
      anim.setFillAfter(true);
      targetView.startAnimation(anim);
   }
   /**
    * startScale is the factor reached at the end, not at the start: scaleView(v, 1.1f) grows the
    * view from 100% to 110% about its centre over 100 ms and holds it there.
    */
   public static void scaleView(final View v, float startScale) {
      Animation anim = new ScaleAnimation(
              1f, startScale, // Start and end values for the X axis scaling
              1f, startScale, // Start and end values for the Y axis scaling
              Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
              Animation.RELATIVE_TO_SELF, 0.5f); // Pivot point of Y scaling
      anim.setFillAfter(true); // Needed to keep the result of the animation
      anim.setDuration(100);

      v.startAnimation(anim);
   }

}
