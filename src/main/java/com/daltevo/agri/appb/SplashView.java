/*
 * The cold-start cover MainActivity lays over the whole window: the splash colour, a mark (a plain
 * light rounded square, centred) and the app's name below it. alignTo moves mark and name onto the
 * system splash's icon and brand boxes for a seamless hand-off, intro pulses the mark once, and
 * exit moves the mark onto the page's own mark rect (or shrinks it in place) while the cover fades
 * out, reporting each frame and the end to its Listener.
 */
package com.daltevo.agri.appb;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

final class SplashView extends View {
    interface Listener {
        void onFrame(float p);

        void onGone();
    }

    static final int COLOR = 0xFF11241A;
    private static final String NAME = "田野助手";

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    /** Where alignTo put the mark and the name's centre; null means the centred default. */
    private RectF markAt;
    private float[] nameAt;
    private float pulse = 1f, fade = 1f;
    private RectF moving;
    private ValueAnimator intro;
    private boolean exiting, markFades;

    SplashView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        text.setColor(0xFFE8F0E4);
        text.setTextAlign(Paint.Align.CENTER);
        text.setTextSize(22 * density);
    }

    private RectF mark() {
        if (markAt != null) return new RectF(markAt);
        float half = 48 * density, cx = getWidth() / 2f, cy = getHeight() / 2f;
        return new RectF(cx - half, cy - half, cx + half, cy + half);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        fill.setColor(COLOR);
        fill.setAlpha(Math.round(255 * fade));
        canvas.drawRect(0, 0, getWidth(), getHeight(), fill);
        RectF mark = moving != null ? moving : mark();
        if (moving == null) mark.inset(mark.width() * (1 - pulse) / 2, mark.height() * (1 - pulse) / 2);
        fill.setColor(0xFFCFE8C8);
        if (markFades) fill.setAlpha(Math.round(255 * fade));
        canvas.drawRoundRect(mark, mark.width() / 5, mark.height() / 5, fill);
        text.setAlpha(Math.round(255 * fade));
        float x = nameAt != null ? nameAt[0] : getWidth() / 2f;
        float y = nameAt != null ? nameAt[1] : mark().bottom + 48 * density;
        // The name's centre sits on y, so it lands inside a brand box of any height.
        canvas.drawText(NAME, x, y - (text.ascent() + text.descent()) / 2, text);
    }

    /** Pulses the mark once. */
    void intro() {
        if (exiting) return;
        intro = ValueAnimator.ofFloat(0f, 1f).setDuration(600);
        intro.addUpdateListener(a -> {
            pulse = 1f + 0.08f * (float) Math.sin(Math.PI * (float) a.getAnimatedValue());
            invalidate();
        });
        intro.start();
    }

    /** Boxes are {left, top, width, height} in screen px, or null. */
    String alignTo(int[] iconPx, int[] brandPx) {
        int[] at = new int[2];
        getLocationOnScreen(at);
        if (iconPx != null) {
            markAt = new RectF(iconPx[0] - at[0], iconPx[1] - at[1],
                    iconPx[0] - at[0] + iconPx[2], iconPx[1] - at[1] + iconPx[3]);
        }
        if (brandPx != null) {
            nameAt = new float[]{brandPx[0] - at[0] + brandPx[2] / 2f, brandPx[1] - at[1] + brandPx[3] / 2f};
        }
        invalidate();
        return "mark=" + (markAt == null ? "centre" : "icon") + " name=" + (nameAt == null ? "below" : "brand");
    }

    boolean exiting() {
        return exiting;
    }

    /** target is in this view's coordinates; null shrinks and fades the mark in place. */
    void exit(RectF target, Listener listener) {
        exiting = true;
        markFades = target == null;
        if (intro != null) intro.cancel();
        RectF from = mark();
        RectF to = target != null ? target : new RectF(from.centerX(), from.centerY(), from.centerX(), from.centerY());
        ValueAnimator out = ValueAnimator.ofFloat(0f, 1f).setDuration(450);
        out.setInterpolator(new DecelerateInterpolator());
        out.addUpdateListener(a -> {
            float p = (float) a.getAnimatedValue();
            moving = new RectF(from.left + (to.left - from.left) * p, from.top + (to.top - from.top) * p,
                    from.right + (to.right - from.right) * p, from.bottom + (to.bottom - from.bottom) * p);
            fade = 1f - p;
            invalidate();
            listener.onFrame(p);
        });
        out.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                listener.onGone();
            }
        });
        out.start();
    }
}
