/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio, optionally capped by a multiple
 * of an ancestor view's size. The constructor reads the fit mode, a reference view id and two
 * ratios from XML attributes into final fields. onMeasure takes the spec sizes minus padding, may
 * clamp them to the reference ancestor, and then rewrites one or both measure specs as EXACTLY
 * before delegating to ImageView. With no drawable, a drawable without the needed intrinsic size,
 * or no fit bit set, ImageView measures normally.
 */
package com.mivorio.dev594165.app804798;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean fitWidth;
    private final boolean fitHeight;
    /**
     * Resource id of the ancestor whose size caps the available space; -1 when the attribute is
     * absent, which turns the lookup off.
     */
    private final int referenceViewId;
    /**
     * Multiplier on the reference view's width (heightRatio does the same for its height); both
     * default to 1, and when both are 1 the reference view is never consulted.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    /**
     * All attributes are read from one TypedArray, which is recycled after the last read.
     */
    public AspectRatioImageView(Context context, final AttributeSet attributeSet, final int defStyle) {
        super(context, attributeSet, defStyle);
        final TypedArray typedArray = context.obtainStyledAttributes(attributeSet,
                R.styleable.AspectRatioImageView, defStyle, 0);
        // fitMode is a bit set: 0x01 fits width and 0x02 fits height. With both bits set the
        // drawable must fit inside both dimensions; the default 0 fits neither.
        this.fitWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 0x01) == 0x01;
        this.fitHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 0x02) == 0x02;
        this.referenceViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
        this.widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        this.heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Only the sizes of the specs are used; their modes are not consulted, so an UNSPECIFIED
        // spec counts its carried size as if it were a limit.
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Find total padding
        final int totalHorizontalPadding = getPaddingLeft() + getPaddingRight();
        final int totalVerticalPadding = getPaddingTop() + getPaddingBottom();
        // The content box, not the outer box, is what gets scaled; padding is added back when the
        // new specs are built.
        double availableWidth = widthSize - totalHorizontalPadding;
        double availableHeight = heightSize - totalVerticalPadding;

        // Find reference view (if any)
        if (referenceViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            ViewParent parentView = getParent();
            // Walks up from the direct parent and stops at the first id match, or at the first
            // parent that is not a View.
            for (; parentView instanceof View; parentView = parentView.getParent()) {
                final View view = (View)parentView;
                if (view.getId() == referenceViewId) {
                    final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (layoutParams != null) {
                        final double refWidth;
                        // A positive layout width is a fixed pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's last measured width is used
                        // instead. Example: width 600, ratio 0.5 and padding 20 give a reference
                        // width of 280.
                        if (layoutParams.width > 0) {
                            refWidth = layoutParams.width * widthRatio - totalHorizontalPadding;
                        } else {
                            refWidth = view.getMeasuredWidth() * widthRatio - totalHorizontalPadding;
                        }
                        final double refHeight;
                        if (layoutParams.height > 0) {
                            refHeight = layoutParams.height * heightRatio - totalVerticalPadding;
                        } else {
                            refHeight = view.getMeasuredHeight() * heightRatio - totalVerticalPadding;
                        }
                        // The reference can only lower the available size; a non-positive
                        // reference, such as an unmeasured ancestor's 0 minus padding, is ignored.
                        if (refWidth > 0 && availableWidth > refWidth) {
                            availableWidth = refWidth;
                        }
                        if (refHeight > 0 && availableHeight > refHeight) {
                            availableHeight = refHeight;
                        }
                    }
                    // Stops at the first match even without layout params, so a higher ancestor
                    // with the same id is never used.
                    break;
                }
            }
        }

        final Drawable drawable = getDrawable();
        if (drawable == null) {
            // No drawable, so do default processing
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // The smaller scale wins so the drawable fits inside both dimensions with its aspect kept.
        // Example: available 400x300 and a 200x100 drawable give scales 2 and 3, so scale 2 and a
        // content size of 400x200.
        if (fitWidth && fitHeight) {
            final double drawableWidth = drawable.getIntrinsicWidth();
            final double drawableHeight = drawable.getIntrinsicHeight();
            if (drawableWidth <= 0 || drawableHeight <= 0) {
                // Invalid drawable size, so do default processing
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            // Determine how much the size of the drawable needs to be scaled
            // in order to fit it within the available space
            final double widthScale = Math.abs(availableWidth / drawableWidth);
            final double heightScale = Math.abs(availableHeight / drawableHeight);
            final double scale = Math.min(widthScale, heightScale);

            // Scale the drawable and choose a spec for the width and height.
            // Specify EXACTLY so the ImageView will be exactly the roundedScaledDrawableWidth
            // and roundedScaledDrawableHeight.
            final double scaledDrawableWidth = scale * drawableWidth;
            final double scaledDrawableHeight = scale * drawableHeight;
            // Adding 0.5 before the int cast rounds these non-negative values to nearest, e.g.
            // 199.6 becomes 200.
            final int roundedScaledDrawableWidth = (int)(scaledDrawableWidth + 0.5);
            final int roundedScaledDrawableHeight = (int)(scaledDrawableHeight + 0.5);
            final int newWidthMeasureSpec =
                    MeasureSpec.makeMeasureSpec(roundedScaledDrawableWidth + totalHorizontalPadding,
                            MeasureSpec.EXACTLY);
            final int newHeightMeasureSpec =
                    MeasureSpec.makeMeasureSpec(roundedScaledDrawableHeight + totalVerticalPadding,
                            MeasureSpec.EXACTLY);
            super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec);
            return;
        }
        // The width spec passes through unchanged and only the height is derived as intrinsic
        // height times available width over intrinsic width. Example: available width 300 with a
        // 200x100 drawable gives height 150 plus vertical padding.
        if (fitWidth) {
            // Fit image width to available space
            final double drawableWidth = drawable.getIntrinsicWidth();
            if (drawableWidth <= 0) {
                // Invalid drawable width, so do default processing
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            final double drawableHeight = drawable.getIntrinsicHeight();
            final double scaledDrawableHeight = drawableHeight * availableWidth / drawableWidth;
            final int roundedScaledDrawableHeight = (int)(scaledDrawableHeight + 0.5);
            final int newHeightMeasureSpec =
                    MeasureSpec.makeMeasureSpec(roundedScaledDrawableHeight + totalVerticalPadding,
                            MeasureSpec.EXACTLY);
            super.onMeasure(widthMeasureSpec, newHeightMeasureSpec);
            return;
        }
        // Mirror of the width case: available height 150 with a 200x100 drawable gives width 300
        // plus horizontal padding, while the height spec passes through.
        if (fitHeight) {
            // Fit image height to available space
            final double drawableHeight = drawable.getIntrinsicHeight();
            if (drawableHeight <= 0) {
                // Invalid drawable height, so do default processing
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            final double drawableWidth = drawable.getIntrinsicWidth();
            final double scaledDrawableWidth = drawableWidth * availableHeight / drawableHeight;
            final int roundedScaledDrawableWidth = (int)(scaledDrawableWidth + 0.5);
            final int newWidthMeasureSpec =
                    MeasureSpec.makeMeasureSpec(roundedScaledDrawableWidth + totalHorizontalPadding,
                            MeasureSpec.EXACTLY);
            super.onMeasure(newWidthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Neither fitting to width or height, so do default processing
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
