/*
 * Custom horizontal slider that draws a stretched track bitmap and a thumb bitmap placed by
 * currentProgress out of max. Every constructor decodes both bitmaps once in init. onDraw
 * recomputes all geometry from the current view size on each frame. The setters store the new
 * value and request a redraw with postInvalidate, so progress shown on screen changes through
 * setCurrentProgress and setMax.
 */
package com.jaldano.sdrone.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.jaldano.sdrone.R;

public class SeekBarControlView extends View{
    private Paint mainPaint;
    private int centerX;
    private int centerY;
    private Bitmap backGroundBitmap;
    private Bitmap thumbBitmap;
    private int max=100;
    private int currentProgress=50;


    public SeekBarControlView(Context context) {
        super(context);
        init();
    }

    public SeekBarControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();

    }
    public void setCurrentProgress(int currentProgress) {
        this.currentProgress = currentProgress;
        // postInvalidate, unlike invalidate, may be called from a non-UI thread, so progress can
        // be updated from a background thread.
        postInvalidate();
    }
    public int getCurrentProgress() {
        return currentProgress;
    }
    public void setMax(int max) {
        this.max = max;
        postInvalidate();
    }
    public int getMax() {
        return max;
    }
    public SeekBarControlView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    private void init(){
        mainPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
        mainPaint.setColor(Color.WHITE);
        mainPaint.setStyle(Paint.Style.FILL);
        backGroundBitmap=BitmapFactory.decodeResource(getResources(), R.mipmap.page_view_seek);
        thumbBitmap=BitmapFactory.decodeResource(getResources(), R.mipmap.page_view_seektiao);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        centerX=getWidth()/2;
        centerY=getHeight()/2;
        Rect rectBgSrc=new Rect(0,0,backGroundBitmap.getWidth(),backGroundBitmap.getHeight());
        // The track's height is a tenth of the view width; it is centered vertically and stretched
        // across the full width.
        int mBgHeight=getWidth()/10;
        int bgTop=centerY-mBgHeight/2;
        RectF rectBgDst=new RectF(0,bgTop,getWidth(),bgTop+mBgHeight);
        canvas.drawBitmap(backGroundBitmap,rectBgSrc,rectBgDst,mainPaint);
        //绘制滑块
        int mThumbWidth=30;
        // Integer arithmetic maps progress to the thumb's right edge. The thumb spans 0..30 at
        // progress 0 and ends at the right edge at max. For width 330, progress 50 and max 100,
        // 300*50/100 is 150, so thumbX is 180 and the thumb is drawn from 150 to 180.
        float thumbX=mThumbWidth+ (getWidth()-mThumbWidth)*currentProgress/ max;
        Rect rectThumbSrc=new Rect(0,0,thumbBitmap.getWidth(),thumbBitmap.getHeight());
        // The thumb's height is a seventh of the width, so it is taller than the track and
        // overhangs it evenly above and below.
        int mThumbHeight=getWidth()/7;
        int thumbTop=centerY-mThumbHeight/2;
        RectF rectThumbDst=new RectF(thumbX-mThumbWidth,thumbTop,thumbX,thumbTop+mThumbHeight);
        canvas.drawBitmap(thumbBitmap,rectThumbSrc,rectThumbDst,mainPaint);
    }
}
