package com.jaldano.sdrone.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * An on-screen stick. The knob's place is kept as a share of the width and height (0..1, top-left
 * 0), so values read before layout are those of its resting place. A direction stick springs back
 * to the centre on release; a throttle stick (setDirection(false)) springs back sideways only, and
 * up and down only while it can reset.
 */
public class JoystickControlView extends View {

    public interface OnMoveChangeListener {
        void onMoveChange(float positionX, float positionY);
    }

    public boolean isTouch;
    private OnMoveChangeListener listener;
    private boolean isDirection = true;
    private boolean canTouch = true;
    private boolean canReset;
    private float defaultY = 0.5f;
    private float knobX = 0.5f;
    private float knobY = 0.5f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public JoystickControlView(Context context) {
        super(context);
    }

    public JoystickControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnMoveChangeListener(OnMoveChangeListener listener) {
        this.listener = listener;
    }

    public void setDirection(boolean isDirection) {
        this.isDirection = isDirection;
    }

    /** 2 puts the resting place at the bottom; anything else at the centre. */
    public void setDefaultPosition(int position) {
        defaultY = position == 2 ? 1f : 0.5f;
        setKnob(knobX, defaultY);
    }

    public void setCanTouch(boolean canTouch) {
        this.canTouch = canTouch;
    }

    public void setCanReset(boolean canReset) {
        this.canReset = canReset;
    }

    public boolean isCanReset() {
        return canReset;
    }

    public int getCenterX() {
        return getWidth() / 2;
    }

    public int getCenterY() {
        return getHeight() / 2;
    }

    /** Moves the knob to (x, y) in pixels, kept inside the view. */
    public void move(float x, float y) {
        setKnob(share(x, getWidth()), share(y, getHeight()));
    }

    public void moveX(float x) {
        setKnob(share(x, getWidth()), knobY);
    }

    public void moveY(float y) {
        setKnob(knobX, share(y, getHeight()));
    }

    /** Puts the knob back at its resting place. */
    public void reset() {
        setKnob(0.5f, defaultY);
    }

    /** The knob's left-right place on min..max, left giving min. */
    public int getXValue(int min, int max) {
        return Math.round(min + knobX * (max - min));
    }

    /** The knob's up-down place on min..max, top giving max. */
    public int getYValue(int min, int max) {
        return Math.round(min + (1f - knobY) * (max - min));
    }

    private static float share(float position, int size) {
        return size > 0 ? Math.max(0f, Math.min(1f, position / size)) : 0.5f;
    }

    private void setKnob(float x, float y) {
        if (x == knobX && y == knobY) {
            return;
        }
        knobX = x;
        knobY = y;
        invalidate();
        if (listener != null) {
            listener.onMoveChange(knobX * getWidth(), knobY * getHeight());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!canTouch) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                isTouch = true;
                move(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isTouch = false;
                setKnob(0.5f, isDirection || canReset ? 0.5f : knobY);
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        paint.setColor(Color.argb(90, 255, 255, 255));
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
        paint.setColor(isTouch ? Color.rgb(255, 152, 0) : Color.rgb(33, 150, 243));
        canvas.drawCircle(knobX * getWidth(), knobY * getHeight(), radius / 3f, paint);
    }
}
