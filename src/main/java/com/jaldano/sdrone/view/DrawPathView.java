/*
 * Records a finger stroke as points joined by straight segments and, once the finger lifts, moves
 * a marker along them from the first point to the last. The travel runnable reposts itself on the
 * view's handler and advances the shared segment and along state. aim() refreshes the unit
 * direction that onDraw and the getters read. A new touch or clear() cancels the pending step
 * before that state is reset.
 */
package com.jaldano.sdrone.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The finger draws a path; on release a marker travels along it at STEP pixels every TICK ms.
 * While it travels, getSin() and getCos() give the direction of travel as its right and down
 * components (screen y grows downwards).
 */
public class DrawPathView extends View {
    private static final float STEP = 6f;
    private static final int TICK = 30;

    private final List<PointF> points = new ArrayList<PointF>();
    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Index of the point where the current segment starts; -1 means no marker is moving.
     */
    private int segment = -1;
    /**
     * Distance in pixels already covered along the current segment.
     */
    private float along;
    private float sin;
    private float cos;

    private final Runnable travel = new Runnable() {
        @Override
        public void run() {
            along += STEP;
            // Any whole segments the step passes are used up; e.g. with segments of 10 and 20 px
            // and along at 6, a step to 12 leaves the marker 2 px into the second segment.
            while (segment < points.size() - 1 && along >= length(segment)) {
                along -= length(segment);
                segment++;
            }
            // Running past the last point ends the travel without reposting.
            if (segment >= points.size() - 1) {
                segment = -1;
            } else {
                aim();
                postDelayed(this, TICK);
            }
            invalidate();
        }
    };

    public DrawPathView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(6f);
    }

    public boolean isMove() {
        return segment >= 0;
    }

    public float getSin() {
        return sin;
    }

    public float getCos() {
        return cos;
    }

    public void clear() {
        // The pending step must be removed before the points are cleared, or it would read points
        // that no longer exist.
        removeCallbacks(travel);
        segment = -1;
        points.clear();
        path.reset();
        invalidate();
    }

    private float length(int i) {
        PointF a = points.get(i);
        PointF b = points.get(i + 1);
        return (float) Math.hypot(b.x - a.x, b.y - a.y);
    }

    private void aim() {
        PointF a = points.get(segment);
        PointF b = points.get(segment + 1);
        float length = length(segment);
        // Unit vector of the segment: the x and y changes, each divided by the segment's length.
        sin = (b.x - a.x) / length;
        cos = (b.y - a.y) / length;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                clear();
                points.add(new PointF(x, y));
                path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                PointF last = points.get(points.size() - 1);
                // Repeated points are skipped so that no segment has zero length, which would make
                // aim() divide by zero.
                if (last.x != x || last.y != y) {
                    points.add(new PointF(x, y));
                    path.lineTo(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
                // A lone point has no segment to travel.
                if (points.size() > 1) {
                    segment = 0;
                    along = 0;
                    aim();
                    postDelayed(travel, TICK);
                }
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        canvas.drawPath(path, paint);
        if (isMove()) {
            PointF a = points.get(segment);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(255, 152, 0));
            canvas.drawCircle(a.x + sin * along, a.y + cos * along, 16f, paint);
        }
    }
}
