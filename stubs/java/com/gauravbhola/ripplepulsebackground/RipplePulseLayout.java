// Stand-in for the ripple-pulse background library, which no registry here serves: a RelativeLayout that
// draws rings expanding from its centre and fading out, behind its children, while the animation runs.
package com.gauravbhola.ripplepulsebackground;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

public class RipplePulseLayout extends RelativeLayout {
    private static final int RINGS = 3;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private boolean running;
    private float phase;

    public RipplePulseLayout(Context context) {
        this(context, null);
    }

    public RipplePulseLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RipplePulseLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedValue accent = new TypedValue();
        // In this stub the rings take the theme's colorAccent and the layout's attributes are
        // ignored, unlike the library, which reads its ripple colour, type, radii and duration
        // from those attributes.
        boolean found = context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true)
                && accent.type >= TypedValue.TYPE_FIRST_COLOR_INT && accent.type <= TypedValue.TYPE_LAST_COLOR_INT;
        paint.setColor(found ? accent.data : 0xFF2196F3);
        paint.setStyle(Paint.Style.FILL);
    }

    public void startRippleAnimation() {
        running = true;
        resume();
    }

    private void resume() {
        if (animator != null) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(2400);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            phase = (Float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public void stopRippleAnimation() {
        running = false;
        pause();
        invalidate();
    }

    private void pause() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (running) {
            resume();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        pause(); // the animation restarts if the view is attached again
        super.onDetachedFromWindow();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (running) {
            float max = Math.min(getWidth(), getHeight()) / 2f;
            int color = paint.getColor();
            for (int i = 0; i < RINGS; i++) {
                float t = (phase + (float) i / RINGS) % 1f;
                paint.setAlpha((int) (Color.alpha(color) * 0.6f * (1f - t)));
                canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, max * (0.2f + 0.8f * t), paint);
            }
            paint.setColor(color);
        }
        super.dispatchDraw(canvas);
    }
}
