/*
 * Custom view that paints a blurred copy of another view beneath it, then an overlay color. On
 * each draw it renders the target view into a downsampled bitmap and blurs it with RenderScript's
 * intrinsic blur. It then draws the result scaled back up at the target's position relative to
 * this view. prepareBuffers rebuilds bitmaps and allocations only when the target's size or the
 * downsample factor changes. The RenderScript context is destroyed on detach and recreated on the
 * next attach.
 */
package com.nightonke.blurlockview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.AttributeSet;
import android.view.View;

import com.ixbezo.antivirus.R;

public class BlurView extends View {

    /**
     * The view whose pixels are blurred; while it is null, onDraw draws nothing of its own, not
     * even the overlay.
     */
    private View blurredView;
    private int blurRadius;
    private int downsampleFactor;
    private int overlayColor;
    private RenderScript renderScript;
    private ScriptIntrinsicBlur blurScript;
    private Bitmap blurInputBitmap;
    private Canvas blurCanvas;
    private Bitmap blurOutputBitmap;
    private Allocation inputAllocation;
    private Allocation outputAllocation;
    /**
     * Set when the downsample factor changes or a new RenderScript context is made, which forces
     * prepareBuffers to rebuild on the next draw.
     */
    private boolean dirty;

    private int lastWidth;
    private int lastHeight;

    public BlurView(Context context) {
        this(context, null);
    }

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final Resources resources = getResources();

        final int defaultBlurRadius = resources
                .getInteger(R.integer.default_blur_radius);
        final int defaultDownsampleFactor = resources
                .getInteger(R.integer.default_downsample_factor);
        final int defaultOverlayColor = resources
                .getColor(R.color.default_overlay_color);
        // Must run before setBlurRadius, which calls into blurScript.
        initRenderScript(context);
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BlurView);
        setBlurRadius(typedArray.getInt(R.styleable.BlurView_blurRadius, defaultBlurRadius));
        setDownsampleFactor(typedArray.getInt(R.styleable.BlurView_downsampleFactor,
                defaultDownsampleFactor));
        setOverlayColor(typedArray.getColor(R.styleable.BlurView_overlayColor, defaultOverlayColor));

        typedArray.recycle();
    }

    public void setBlurredView(View blurredView) {
        this.blurredView = blurredView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (blurredView != null) {
            if (prepareBuffers()) {
                // Clears the reused input bitmap before redrawing, filling it with the target's
                // solid background color when it has one and with transparent otherwise.
                if(blurredView.getBackground() != null && blurredView.getBackground() instanceof ColorDrawable)
                    blurInputBitmap.eraseColor(((ColorDrawable) blurredView.getBackground()).getColor());
                else
                    blurInputBitmap.eraseColor(0);
                int[] locationBlurred = new int[2];
                blurredView.getLocationOnScreen(locationBlurred);
                int[] locationSelf = new int[2];
                getLocationOnScreen(locationSelf);

                // blurCanvas is scaled by 1/downsampleFactor, so the target draws at its full
                // layout size into the smaller bitmap.
                blurredView.draw(blurCanvas);

                blur();

                canvas.save();
                // Shifts by the on-screen offset between the target and this view so the blur
                // lines up with the target; a target at y 0 and this view at y 200 give a shift of
                // -200.
                canvas.translate(locationBlurred[0] - locationSelf[0], locationBlurred[1] - locationSelf[1]);
                // Undoes the downsampling, so that with factor 4 each bitmap pixel covers 4 screen
                // pixels in each direction.
                canvas.scale(downsampleFactor, downsampleFactor);

                canvas.drawBitmap(blurOutputBitmap, 0, 0, null);

                canvas.restore();
            }
            canvas.drawColor(overlayColor);
        }
    }

    /**
     * Set the radius of the blur.
     * @param blurRadius Radius used for blur.
     */
    @SuppressLint("NewApi")
    public void setBlurRadius(int blurRadius) {
        this.blurRadius = blurRadius;
        // The intrinsic blur accepts radii greater than 0 and up to 25, and setRadius throws for
        // any other value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            blurScript.setRadius(this.blurRadius);
    }

    public int getBlurRadius() {
        return blurRadius;
    }

    /**
     * Sets the size (the inverse of the sampling value) used to sample smaller versions of the original view's bitmap
     * for blurring. Higher values will increase performance but lower the quality.
     * @param downsampleFactor Factor used to scale the original bitmap. Must be greater than 0.
     */
    public void setDownsampleFactor(int downsampleFactor) {
        if (downsampleFactor <= 0) {
            throw new IllegalArgumentException("Downsample factor must be greater than 0.");
        }

        // An unchanged factor leaves dirty alone, so the buffers are kept.
        if (this.downsampleFactor != downsampleFactor) {
            this.downsampleFactor = downsampleFactor;
            dirty = true;
        }
    }

    public int getDownsampleFactor() {
        return downsampleFactor;
    }

    /**
     * Set a value for a color to be drawn over the blurred image.
     * @param overlayColor Color to be drawn over blurred image.
     */
    public void setOverlayColor(int overlayColor) {
        this.overlayColor = overlayColor;
    }

    public int getmOverlayColor() {
        return overlayColor;
    }

    /**
     * Init renderscript
     */
    @SuppressLint("NewApi")
    private void initRenderScript(Context context) {
        renderScript = RenderScript.create(context);
        blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
    }

    /**
     * Prepare bitmaps for blur.
     * @return true if init successfully, false otherwise
     */
    @SuppressLint("NewApi")
    protected boolean prepareBuffers() {
        final int width = blurredView.getWidth();
        final int height = blurredView.getHeight();

        if (blurCanvas == null
                || dirty
                || lastWidth != width
                || lastHeight != height) {
            dirty = false;

            lastWidth = width;
            lastHeight = height;

            // Integer division: 1080 px with factor 4 gives 270, which the rounding below turns
            // into 272; an exact multiple such as 268 also becomes 272, since 4 is always added
            // after trimming.
            int scaledWidth = width / downsampleFactor;
            int scaledHeight = height / downsampleFactor;

            // Round the scaled size to a multiple of 4.
            scaledWidth = scaledWidth - scaledWidth % 4 + 4;
            scaledHeight = scaledHeight - scaledHeight % 4 + 4;

            // Bitmaps are reallocated only when the rounded size changes, but the canvas and
            // allocations below are recreated on every rebuild so they bind to the current bitmap
            // and RenderScript context.
            if (blurOutputBitmap == null
                    || blurOutputBitmap.getWidth() != scaledWidth
                    || blurOutputBitmap.getHeight() != scaledHeight) {
                blurInputBitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
                if (blurInputBitmap == null) {
                    return false;
                }

                blurOutputBitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
                if (blurOutputBitmap == null) {
                    return false;
                }
            }

            blurCanvas = new Canvas(blurInputBitmap);

            inputAllocation = Allocation.createFromBitmap(renderScript, blurInputBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            outputAllocation = Allocation.createTyped(renderScript, inputAllocation.getType());

            // Applied once to each fresh canvas, which keeps this scale across later draws.
            blurCanvas.scale(1f / downsampleFactor, 1f / downsampleFactor);
        }
        return true;
    }

    /**
     * Blur blurInputBitmap to blurOutputBitmap
     */
    @SuppressLint("NewApi")
    protected void blur() {
        // Both allocations come from prepareBuffers, so blur must only run after prepareBuffers
        // has returned true.
        inputAllocation.copyFrom(blurInputBitmap);
        blurScript.setInput(inputAllocation);
        blurScript.forEach(outputAllocation);
        outputAllocation.copyTo(blurOutputBitmap);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // After a detach destroyed it, a new RenderScript context is made, and the buffers
        // allocated in it on the next draw.
        if (renderScript == null) {
            initRenderScript(getContext());
            // Reapplies the stored radius to the new blur script, which starts with its own
            // default.
            setBlurRadius(blurRadius);
            dirty = true;
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Releases the RenderScript context created in the constructor or on attach.
        if (renderScript != null)
            renderScript.destroy();
        renderScript = null;
    }
}
