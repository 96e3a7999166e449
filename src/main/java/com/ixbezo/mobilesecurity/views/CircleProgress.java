/*
 * Draws a circular progress indicator: a grey ring, an arc from the top whose sweep is 360 *
 * progress / max, centred prefix + value + suffix text, and two thin outline circles. Attributes
 * from the ArcProgress styleable set colours, stroke width, max, progress and texts. Setters store
 * a value and call invalidate, which this class overrides to rebuild the paints first. setProgress
 * clamps the value and derives state, which picks the arc colour, and onDraw reschedules itself
 * every 200 ms. The main fields are saved to and restored from a Bundle.
 */
package com.ixbezo.mobilesecurity.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.ixbezo.antivirus.R;
import com.ixbezo.mobilesecurity.util.DimensionUtils;

/**
 * A circular progress view that draws the progress as an arc starting at the
 * top, with an optional centered text made of prefix, value and suffix.
 */
public class CircleProgress extends View {

    /**
     * Arc colour used when state is 2.
     */
    private int finishedCircleColor;

    /**
     * Arc colour used when state is 1.
     */
    private int progressCircleColor;

    private Paint circlePaint = new Paint();

    private int textColor;

    private float textSize;

    /**
     * Starts as 3 dp and becomes pixels in applyAttributes.
     */
    private int circleProgressWidth = 3;

    private final int defaultFinishedColor = Color.rgb(66, 145, 241);

    private final int defaultProgressColor = Color.rgb(204, 204, 204);

    private final int defaultColor = Color.WHITE;

    /**
     * Clamped above to max by setProgress but not below, so a negative value gives state 1.
     */
    private int progressValue;

    /**
     * setMax ignores values of zero or less and keeps the previous max.
     */
    private int max;

    private static final int defaultMax = 100;

    private final float defaultTextSize;

    /**
     * 100 dp in pixels, reported as both suggested minimum sizes.
     */
    private final int minimumSize;

    private Paint textPaint;

    private String prefixText = "";

    private String suffixText = "%";

    private boolean isShowText = true;

    Matrix progressMatrix = new Matrix();
    Matrix baseMatrix = new Matrix();

    /**
     * 0 when progress is zero, 2 when it reached max, 1 otherwise.
     */
    private int state = 0;

    private int outlineColor = Color.parseColor("#3d4449");

    int sweepCounter = 0;

    public boolean isShowText() {
        return isShowText;
    }

    public void setIsShowText(boolean isShowText) {
        this.isShowText = isShowText;
        invalidate();
    }

    public CircleProgress(Context context) {
        this(context, null);
    }

    public CircleProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        state = 0;
        progressValue = 0;
        // Computed before applyAttributes, which uses defaultTextSize as a fallback.
        defaultTextSize = DimensionUtils.dpToPx(context, 18.0f);
        minimumSize = DimensionUtils.dpToPxInt(context, 100);

        final TypedArray attributes = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.ArcProgress, defStyle, 0);

        this.applyAttributes(attributes);

        attributes.recycle();

        // Builds the paints again after all attributes are read, so they reflect the final values.
        initPaints();

    }

    protected void applyAttributes(TypedArray attributes) {
        // get the text and colors specified using the names in attrs.xml
        finishedCircleColor = attributes.getColor(R.styleable.ArcProgress_cp_finished_color,
                defaultFinishedColor);

        progressCircleColor = attributes.getColor(R.styleable.ArcProgress_cp_unfinished_color,
                defaultProgressColor);

        textColor = attributes.getColor(R.styleable.ArcProgress_cp_text_color,
                defaultColor);

        textSize = attributes.getDimension(R.styleable.ArcProgress_cp_text_size,
                defaultTextSize);

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // The 3dp default is converted to px before it serves as the fallback for the stroke width.
        circleProgressWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, circleProgressWidth, metrics);

        circleProgressWidth = attributes.getDimensionPixelSize(R.styleable.ArcProgress_cp_stroke_width, circleProgressWidth);

        isShowText = attributes.getBoolean(R.styleable.ArcProgress_cp_show_text, isShowText);

        // max is set before progress so the clamp uses the attribute max; max 50 with progress 80
        // gives 50 and state 2.
        setMax(attributes.getInt(R.styleable.ArcProgress_cp_max, defaultMax));
        setProgress(attributes.getInt(R.styleable.ArcProgress_cp_progress, 0));

        // The prefix and suffix change only when their attributes exist, so the suffix stays "%"
        // by default.
        if (attributes.getString(R.styleable.ArcProgress_cp_prefix_text) != null)
            setPrefixText(attributes.getString(R.styleable.ArcProgress_cp_prefix_text));

        if (attributes.getString(R.styleable.ArcProgress_cp_suffix_text) != null)
            setSuffixText(attributes.getString(R.styleable.ArcProgress_cp_suffix_text));
    }

    public int getCircleProgressWidth() {
        return circleProgressWidth;
    }

    public void setCircleProgressWidth(int circleProgressWidth) {
        this.circleProgressWidth = circleProgressWidth;
        invalidate();
    }

    protected void initPaints() {
        textPaint = new TextPaint();
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);

        circlePaint.setAntiAlias(true);
        circlePaint.setStrokeWidth(circleProgressWidth);
        circlePaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Every setter goes through here, so new colours, sizes and stroke widths reach the paints
     * before the redraw.
     */
    @Override
    public void invalidate() {
        initPaints();
        super.invalidate();
    }

    public int getState() {
        return this.state;
    }

    public int getProgressValue() {
        return this.progressValue;
    }
    
    /**
     * With the default suffix, progress 42 gives "42%".
     */
    public String getProgress() {
        return String.valueOf(this.progressValue + suffixText);
    }

    /**
     * With max 100, 0 gives state 0, 45 gives state 1, and 120 is clamped to 100 with state 2.
     */
    public void setProgress(int progress) {
        this.progressValue = progress;
        if (progressValue == 0 ) {
            state = 0;
        } else if (progressValue >= getMax()) {
            progressValue = getMax();
            state = 2;
        } else {
            state = 1;
        }
        invalidate();
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        if (max > 0) {
            this.max = max;
            invalidate();
        }
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
        invalidate();
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        invalidate();
    }

    public int getFinishedCircleColor() {
        return finishedCircleColor;
    }

    public void setFinishedCircleColor(int finishedCircleColor) {
        this.finishedCircleColor = finishedCircleColor;
        invalidate();
    }

    public int getProgressCircleColor() {
        return progressCircleColor;
    }

    public void setProgressCircleColor(int progressCircleColor) {
        this.progressCircleColor = progressCircleColor;
        invalidate();
    }

    public String getPrefixText() {
        return prefixText;
    }

    public void setPrefixText(String prefixText) {
        this.prefixText = prefixText;
        invalidate();
    }

    public String getSuffixText() {
        return suffixText;
    }

    public void setSuffixText(String suffixText) {
        this.suffixText = suffixText;
        invalidate();
    }

    /**
     * With the defaults, 45 gives "" + 45 + "%" = "45%".
     */
    public String getDrawText() {
        return getPrefixText() + getProgressValue() + getSuffixText();
    }

    @Override
    protected int getSuggestedMinimumHeight() {
        return minimumSize;
    }

    @Override
    protected int getSuggestedMinimumWidth() {
        return minimumSize;
    }

    /**
     * Float division, so 45 of 100 gives 0.45.
     */
    public float getProgressPercentage() {
        return ((float)getProgressValue() / (float)getMax());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Spec modes are ignored, and the smaller size makes a square.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int finalSize = Math.min(w, h);
        setMeasuredDimension(finalSize, finalSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // bg
        circlePaint.setStrokeWidth(getCircleProgressWidth());
        circlePaint.setColor(Color.parseColor("#a4a4a4"));
        // Subtracting the stroke width keeps the whole stroke inside the view.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, (getWidth() - getCircleProgressWidth()) / 2, circlePaint);

        // Integer maths truncates before the float conversion, for example 360 * 33 / 100 = 118.
        float angle = 360 * getProgressValue() / getMax();

        progressMatrix.set(baseMatrix);

        // In state 0 the paint keeps the grey ring colour, and the angle is 0.
        if (state != 0) {
            if (state == 1) {
                circlePaint.setColor(getProgressCircleColor());
                sweepCounter += 35;
            } else {
                circlePaint.setColor(getFinishedCircleColor());
            }
        }

        // The oval is inset by half the stroke; -90 starts the arc at the top and a positive angle
        // sweeps clockwise.
        canvas.drawArc(new RectF(getCircleProgressWidth() / 2,
                        getCircleProgressWidth() / 2,
                        getWidth() - getCircleProgressWidth() / 2,
                        getHeight() - getCircleProgressWidth() / 2), -90,
                angle, false, circlePaint
        );

        String text = getDrawText();

        if (!TextUtils.isEmpty(text) && isShowText()) {

            // ascent + descent is negative, so subtracting it puts the baseline half the text
            // height below centre; width stands in for height because the view is square.
            float textHeight = textPaint.descent() + textPaint.ascent();

            // center text
            textPaint.setColor(textColor);

            canvas.drawText(text,
                    (getWidth() - textPaint.measureText(text)) / 2.0f,
                    (getWidth() - textHeight) / 2.0f, textPaint);
        }

        // outline
        circlePaint.setStrokeWidth(1);
        circlePaint.setColor(outlineColor);
        // With width 400 and stroke 10, the radii are 150 - 5 + 15 = 160 and 150.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, (getWidth()*3)/8.0f - getCircleProgressWidth()/2 + 15.0f, circlePaint);
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, (getWidth()*3)/8.0f, circlePaint);


        // Keeps redrawing while the view is drawn, even if nothing changed.
        postInvalidateDelayed(200);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The keys written here must match those read in onRestoreInstanceState.
        final Bundle bundle = new Bundle();
        bundle.putParcelable("saved_instance", super.onSaveInstanceState());
        bundle.putInt("text_color", getTextColor());
        bundle.putFloat("text_size", getTextSize());
        bundle.putInt("finished_stroke_color", getFinishedCircleColor());
        bundle.putInt("unfinished_stroke_color", getProgressCircleColor());
        bundle.putInt("max", getMax());
        bundle.putInt("progress", getProgressValue());
        bundle.putString("suffix", getSuffixText());
        bundle.putString("prefix", getPrefixText());
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            final Bundle bundle = (Bundle) state;
            textColor = bundle.getInt("text_color");
            textSize = bundle.getFloat("text_size");
            finishedCircleColor = bundle.getInt("finished_stroke_color");
            progressCircleColor = bundle.getInt("unfinished_stroke_color");
            // Paints are rebuilt from the restored colours and size. Max is restored before
            // progress so the clamp uses it, and the prefix and suffix are assigned without
            // another invalidate.
            initPaints();
            setMax(bundle.getInt("max"));
            setProgress(bundle.getInt("progress"));
            prefixText = bundle.getString("prefix");
            suffixText = bundle.getString("suffix");
            super.onRestoreInstanceState(bundle.getParcelable("saved_instance"));
        } else {
            super.onRestoreInstanceState(state);
        }
    }

}
