/*
 * Image view that sizes itself from its drawable's aspect ratio. The constructor reads XML
 * attributes that choose which dimensions to adjust, plus optional width and height ratios and an
 * ancestor view id. onMeasure starts from the space the measure specs offer minus padding, and may
 * cap it at a fraction of that ancestor's size. It then derives the adjusted dimension from the
 * drawable's intrinsic size and passes exact specs to ImageView's own measuring.
 */
package com.alvolio.suaratokekmp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An extension of an <code>ImageView</code> that resizes images to fit it's container layout
 */
public class AspectRatioImageView extends ImageView {
    private final double widthRatio;
    private final double heightRatio;
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int parentId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Load styled attributes
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectAdjust is a flag set: bit value 2 enables width adjustment and 1 enables height, so
        // 3 enables both.
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 2) == 2;
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 1) == 1;
        // Without aspectParent the id stays -1 and the ancestor lookup in onMeasure is skipped;
        // both ratios default to 1.0.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_aspectParent, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectRatioX, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectRatioY, 1.0f);
        // The TypedArray must be recycled once read; every value has already been copied into the
        // final fields.
        a.recycle();
    }

    /* (non-Javadoc)
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
        int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();

        // These are the space limits for the image content; the code below may lower them but
        // never raises them.
        double parentWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double parentHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        // If an ID of the parent has been provided, find it, get it's layout parameters and adjust the width/height to suit
        if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View parent = (View) getParent();
            while (parent != null) {
                if (parent.getId() != parentId) {
                    // Each pass moves up one level; a parent that is not a View, such as the view
                    // root, ends the search with the limits unchanged.
                    parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
                    continue;
                }
                ViewGroup.LayoutParams lp = parent.getLayoutParams();
                if (lp == null) {
                    break;
                }
                // A positive lp size is a fixed dimension; MATCH_PARENT and WRAP_CONTENT are
                // negative constants, so those fall back to the ancestor's last measured size.
                // Example: lp.width 400, widthRatio 0.5 and padding 20 give w = 180, which
                // replaces a parentWidth of 280.
                double w = (lp.width > 0) ? (lp.width * widthRatio) - paddingWidth : (parent.getMeasuredWidth() * widthRatio) - paddingWidth;
                double h = (lp.height > 0) ? (lp.height * heightRatio) - paddingHeight : (parent.getMeasuredHeight() * heightRatio) - paddingHeight;
                if (h > 0 && parentHeight > h) {
                    parentHeight = h;
                }
                if (w > 0 && parentWidth > w) {
                    parentWidth = w;
                }
                break;
            }
        }

        Drawable d = this.getDrawable();
        if (d != null) {
            if (adjustWidth && adjustHeight) {
                // getIntrinsicWidth and getIntrinsicHeight return -1 for drawables with no
                // intrinsic size, and such drawables fall back to the plain ImageView measure.
                double dw = d.getIntrinsicWidth();
                double dh = d.getIntrinsicHeight();
                if (dw > 0 && dh > 0) {
                    // Math.abs keeps both scales non-negative when padding exceeds the spec size
                    // and a limit goes negative.
                    double scaleW = Math.abs(parentWidth / dw);
                    double scaleH = Math.abs(parentHeight / dh);
                    // The smaller scale fits the image inside both limits. Example: a 200x100
                    // drawable with limits of 400x300 gives scales of 2 and 3, so scale 2 and a
                    // 400x200 size plus padding. Adding 0.5 before the int cast rounds to the
                    // nearest pixel.
                    double scale = Math.min(scaleW, scaleH);
                    int width = (int) (dw * scale + 0.5) + paddingWidth;
                    int height = (int) (dh * scale + 0.5) + paddingHeight;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                double w = d.getIntrinsicWidth();
                if (w > 0) {
                    // Height follows the width limit at the drawable's ratio: a width limit of 300
                    // with a 200x100 drawable gives a height of 150 plus padding, while the width
                    // spec passes through unchanged.
                    int height = (int) (parentWidth * d.getIntrinsicHeight() / w + 0.5) + paddingHeight;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                double h = d.getIntrinsicHeight();
                if (h > 0) {
                    // Mirror of the height case: the width follows the height limit and the height
                    // spec is left as given.
                    int width = (int) (d.getIntrinsicWidth() * parentHeight / h + 0.5) + paddingWidth;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
