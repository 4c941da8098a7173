package com.dortanor.photoframes;

import android.view.MotionEvent;
import android.view.View;

/**
 * Places a view: one finger drags it, two fingers scale it by the change in their distance and
 * turn it by the change in their angle.
 */
public class MultiTouchListener implements View.OnTouchListener {

    private int lastCount;
    private float lastX, lastY, lastSpan, lastAngle;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // In the parent's coordinates the fingers do not shift when the view itself moves.
        MotionEvent e = MotionEvent.obtain(event);
        e.transform(view.getMatrix());
        int count = e.getPointerCount();
        float x = e.getX(0), y = e.getY(0), span = 0, angle = 0;
        if (count > 1) {
            float dx = e.getX(1) - x, dy = e.getY(1) - y;
            span = (float) Math.hypot(dx, dy);
            angle = (float) Math.toDegrees(Math.atan2(dy, dx));
        }
        e.recycle();

        // A move continues the gesture only while the same number of fingers is down.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && count == lastCount) {
            if (count == 1) {
                view.setTranslationX(view.getTranslationX() + x - lastX);
                view.setTranslationY(view.getTranslationY() + y - lastY);
            } else if (lastSpan > 0) {
                float scale = view.getScaleX() * span / lastSpan;
                view.setScaleX(scale);
                view.setScaleY(scale);
                view.setRotation(view.getRotation() + angle - lastAngle);
            }
        }
        lastCount = count;
        lastX = x;
        lastY = y;
        lastSpan = span;
        lastAngle = angle;
        return true;
    }
}
