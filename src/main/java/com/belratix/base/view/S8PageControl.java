/*
 * Draws one white dot per page in a centred horizontal row, with the dot at currentPage fully
 * opaque and the rest translucent. Both setters store their value and call invalidate, so the next
 * onDraw shows the change. onMeasure asks for a width that fits every dot at the nominal gap,
 * while onDraw narrows the gap when the measured width is smaller, down to a floor of one radius.
 */
package com.belratix.base.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 调整间距，所有圆点展示到屏幕内
 * */
public class S8PageControl extends View {
    /**
     * Radius and gap are in density-independent units; both are multiplied by display density
     * before use.
     */
    protected static final float CIRCLE_RADIUS = 3.5f;
    protected static final float CIRCLE_SPACING = 15.0f;
    
    protected int numberOfPages = 0;
    /**
     * -1 matches no dot index, so every dot is drawn translucent until a page is set.
     */
    protected int currentPage = -1;

    public S8PageControl(Context context) {
        super(context);
    }

    public S8PageControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNumberOfPages(int numberOfPages) {
        this.numberOfPages = numberOfPages;
        invalidate();
    }

    public int getNumberOfPages() {
        return numberOfPages;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
        invalidate();
    }
    
    public int getCurrentPage() {
        return this.currentPage;
    }

    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(0);
        canvas.drawPaint(paint);
        
        // draw these stuff
        float scale = getResources().getDisplayMetrics().density;
        float circleRadius = CIRCLE_RADIUS * scale ;
        float circleSpacing = CIRCLE_SPACING * scale ;
        // Total row width. At density 2 with five pages the radius is 7 and the gap 30, so 5 * 14
        // + 4 * 30 = 190 pixels.
        float spacing = numberOfPages * 2 * circleRadius + (numberOfPages-1) * circleSpacing;
        // At least two pages are required because the gap is divided by numberOfPages - 1.
        if (spacing > getMeasuredWidth() && numberOfPages >= 2) {
            // Spreads the leftover width over the gaps: the five-page example in a 150 pixel view
            // gives (150 - 70) / 4 = 20, a row exactly 150 wide.
            circleSpacing = (getMeasuredWidth() - numberOfPages * 2 * circleRadius) / (numberOfPages-1);
            // Gaps never go below one radius; in an 80 pixel view (80 - 70) / 4 = 2.5 is raised to
            // 7, so the row is 98 wide and overhangs both edges equally.
            if (circleSpacing < circleRadius) {
                circleSpacing = circleRadius;
            }
            spacing = numberOfPages * 2 * circleRadius + (numberOfPages-1) * circleSpacing;
        }
        
        
        // x is the centre of the first dot: half the slack plus one radius.
        float x = (getMeasuredWidth() - spacing) / 2 + circleRadius;
        float y = getMeasuredHeight() / 2.0f;
        
        paint.setColor(Color.WHITE);
        for (int i = 0; i < numberOfPages; i++) {
            if (i == currentPage) {
                paint.setAlpha(255);
            } else {
                paint.setAlpha(120);
            }
            canvas.drawCircle(x, y, circleRadius, paint);
            
            x += circleRadius * 2 + circleSpacing;
        }
        
    };
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        
        // Customize to fit the needs
        float scale = this.getResources().getDisplayMetrics().density;
        // Desired width in pixels from the same formula as onDraw, and zero with no pages; at
        // density 2, five pages ask for (35 + 60) * 2 = 190.
        width = numberOfPages <= 0 ? 0 : (int) ((numberOfPages * 2 * CIRCLE_RADIUS + (numberOfPages-1) * CIRCLE_SPACING) * scale);
        // The previously measured size acts as a floor for both width and height.
        if(width < getMeasuredWidth())
            width = getMeasuredWidth();
        height = (int) (8 * scale);
        // End
        
        if(height < getMeasuredHeight())
            height = getMeasuredHeight();
        
        // AT_MOST caps the size, EXACTLY replaces it, and UNSPECIFIED keeps the computed value.
        if (widthMode == MeasureSpec.AT_MOST) {
            if (width > widthSize) {
                width = widthSize;
            }
        } else if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        }
        
        if (heightMode == MeasureSpec.AT_MOST) {
            if (height > heightSize) {
                height = heightSize;
            }
        } else if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        }
        
        setMeasuredDimension(width, height);
    }
    
}
