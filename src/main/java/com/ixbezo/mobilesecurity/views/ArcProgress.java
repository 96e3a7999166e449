/*
 * Draws an animated gauge: a ring of short radial ticks spanning 276 degrees from 132 degrees,
 * with a band 55.2 degrees wide in the indicator colour sweeping along it, plus a centred text
 * label. The constructor picks density-based sizes, converts them from dp or sp to pixels, lets
 * XML attributes override them, then builds the two paints. onMeasure forces a square and
 * recomputes radius from its size. Each onDraw paints the ticks, moves the band by 0.3 radians and
 * schedules the next frame after 45 ms, so the animation runs for as long as the view is drawn.
 */
package com.ixbezo.mobilesecurity.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.ixbezo.antivirus.R;
import com.ixbezo.mobilesecurity.BaseActivity;

public class ArcProgress extends View {
    private Paint arcPaint;
    private Paint textPaint;

    /**
     * This value and the next two are in dp and become pixels in the constructor.
     */
    private float strokeWidth = 2.67f;
    private float cornerRadius = 3.33f;
    private float radius = 75;

    private int circleBackgroundColor = Color.parseColor("#1686f2");
    private int indicatorColor = Color.parseColor("#00a9f7");

    /**
     * Tick count for a full circle; the 276-degree arc shows only part of it.
     */
    private int segmentCount = 50;

    private final int startAngleDegrees = 132;
    /**
     * Angles are radians on the canvas, where y grows downward, so they increase clockwise. 132 to
     * 408 degrees leaves a gap centred at the bottom, at 90 degrees.
     */
    private double startAngle = toRadians(startAngleDegrees);
    private double endAngle = toRadians(startAngleDegrees + 276);
    /**
     * Angular width of the highlighted band.
     */
    private float offsetDegrees = 55.2f;
    /**
     * Leading edge of the band in radians; it starts at 132 + 180 = 312 degrees.
     */
    double sweepAngle = startAngle + Math.PI;

    private int ringWidth = 8;
    private int textSize = 19;
    private int textColor = Color.WHITE;
    private String text = "0%";
    private Typeface typeface = Typeface.DEFAULT;

    public ArcProgress(Context context) {
        this(context, null);
    }

    public ArcProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArcProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        arcPaint = new Paint();

        // Runs before the dp and sp conversion, so the sizes it picks are also treated as dp or
        // sp.
        adjustForDensity();

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The casts drop fractions, for example 2.67 dp at density 3 gives 8.01 and then 8 px.
        strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, strokeWidth, metrics);
        cornerRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, cornerRadius, metrics);
        radius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radius, metrics);
        ringWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ringWidth, metrics);
        textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, metrics);

        // Attributes set in XML replace the converted defaults; radius is recomputed again in
        // onMeasure.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.lqCircleProgress);
        indicatorColor = ta.getColor(R.styleable.lqCircleProgress_lq_indicator_color, indicatorColor);
        circleBackgroundColor = ta.getColor(R.styleable.lqCircleProgress_lq_background_color, circleBackgroundColor);
        ringWidth = ta.getDimensionPixelSize(R.styleable.lqCircleProgress_lq_ring_width, ringWidth);
        radius = ta.getDimensionPixelSize(R.styleable.lqCircleProgress_lq_radius, (int) radius);
        cornerRadius = ta.getDimensionPixelSize(R.styleable.lqCircleProgress_lq_corner_radius, (int) cornerRadius);

        textSize = ta.getDimensionPixelSize(R.styleable.lqCircleProgress_lq_text_size, textSize);
        textColor = ta.getColor(R.styleable.lqCircleProgress_lq_text_color, textColor);

        try {
            String value = ta.getString(R.styleable.lqCircleProgress_lq_text);
            // The default "0%" is kept unless the lq_text attribute is present.
            if (value != null) {
                text = value;
            }
        } catch (Exception e) {
        }
        ta.recycle();

        arcPaint.setStrokeWidth(strokeWidth);
        arcPaint.setDither(true);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeJoin(Paint.Join.ROUND);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setPathEffect(new CornerPathEffect(cornerRadius));
        arcPaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }
    
    /**
     * Unlike the text setters, this does not call invalidate; the colour shows on the next
     * self-scheduled frame.
     */
    public void setIndicatorColor(int color) {
    	this.indicatorColor = color;
    }
    
    /**
     * The size is taken as raw pixels and is applied to textPaint in onDraw.
     */
    public void setTextSize(int size) {
    	this.textSize = size;
    	invalidate();
    }
    
    public void setTextColor(int color) {
    	this.textColor = color;
    	invalidate();
    }
    
    public void setText(String t) {
    	this.text = t;
    }
    
    public void setTypeface(Typeface type) {
    	this.typeface = type;
    	invalidate();
    }

    /**
     * Densities other than these three keep the field defaults. On xhigh screens wider than 600
     * dp, the ring gets 70 ticks and a 12 dp ring width.
     */
    private void adjustForDensity() {
        switch (BaseActivity.densityDpi) {
            case DisplayMetrics.DENSITY_XXHIGH:
                segmentCount = 50;
                textSize = 32;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                segmentCount = 45;
                if (BaseActivity.smallestWidthDp > 600) {
                    segmentCount = 70;
                    ringWidth = 12;
                }
                textSize = 30;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                segmentCount = 40;
                textSize = 28;
                break;
        }
    }

    public void setCircleProgressBackground(int color) {
        this.circleBackgroundColor = color;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Spec modes are ignored, and the smaller of the two sizes sets both sides.
        int width = Math.min(widthSize, heightSize);

        // Integer maths leaves room for the ring and a 10 px margin, for example width 300 and
        // ringWidth 24 give 150 - 24 - 10 = 116.
        radius = width / 2 - ringWidth - 10;

        setMeasuredDimension(width, width);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        arcPaint.setStrokeWidth(strokeWidth);
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
        textPaint.setTypeface(typeface);

        // Half of each dimension, so these are the centre coordinates, not sizes.
        final int width = getWidth() / 2;
        final int height = getHeight() / 2;

        // 50 segments give 2π/50 (7.2°), so the 276° arc draws 39 ticks.
        float stepRadians = (float) (Math.PI * 2 / segmentCount);
        double startAnchor = this.sweepAngle - toRadians(offsetDegrees);
        double endAnchor = this.sweepAngle;

        float span = (float) (radius * 4 / Math.cos((endAngle/2 - startAngle/2)));
        float dRed = (Color.red(indicatorColor) - Color.red(circleBackgroundColor)) / span;
        float dGreen = (Color.green(indicatorColor) - Color.green(circleBackgroundColor)) / span;
        float dBlue = (Color.blue(indicatorColor) - Color.blue(circleBackgroundColor)) / span;

        // Each tick runs outward along its angle from radius to radius + ringWidth.
        for (double angle = startAngle; angle < endAngle; angle += stepRadians) {
            float startX = (float) (width + radius * Math.cos(angle));
            float startY = (float) (height + radius * Math.sin(angle));
            float stopX = (float) (width + (radius + ringWidth) * Math.cos(angle));
            float stopY = (float) (height + (radius + ringWidth) * Math.sin(angle));
            int dR, dG, dB;
            // Ticks inside the band from sweepAngle - 55.2 degrees up to sweepAngle take the
            // indicator colour; all others take the background colour.
            if (angle >= startAnchor && angle < endAnchor) {
                span = (float) (radius * 4 / Math.cos((angle/2 - startAnchor/2)));
                dR = (int) (Color.red(indicatorColor) - Math.floor(span * dRed));
                dG = (int) (Color.green(indicatorColor) - Math.floor(span * dGreen));
                dB = (int) (Color.blue(indicatorColor) - Math.floor(span * dBlue));
                arcPaint.setColor(indicatorColor);
            } else {
                arcPaint.setColor(circleBackgroundColor);
            }
            canvas.drawLine(startX, startY, stopX, stopY, arcPaint);
        }
        arcPaint.setColor(circleBackgroundColor);

        // Schedules the next frame, which keeps the animation running without any outside trigger.
        postInvalidateDelayed(45);

        // 0.3 rad is about 17.2 degrees per frame. Once the band's trailing edge passes 408
        // degrees, the leading edge jumps back to 132 - 55.2 = 76.8 degrees, so one pass takes
        // about 23 frames, roughly one second.
        sweepAngle += 0.3;
        if (sweepAngle >= endAngle + toRadians(offsetDegrees)) {
            sweepAngle = startAngle - toRadians(offsetDegrees);
        }
        // ascent is negative, so the sum is negative and the baseline drops a quarter of it below
        // centre, for example -20 moves it down 5 px.
        float offset = textPaint.descent() + textPaint.ascent();
        canvas.drawText(text, width, height - offset / 4, textPaint);
    }

    /**
     * The integer argument in the endAngle initialiser widens to float here.
     */
    private double toRadians(float degrees) {
        return  degrees * Math.PI / 180.0;
    }
}
