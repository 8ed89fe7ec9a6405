/*
 * A FrameLayout whose size follows a width-to-height ratio from its FixedRatioLayout attributes.
 * The specs from FixedRatioShared replace the parent's, so the frame measures itself and its
 * children against the ratio-bound size.
 */
package io.univercity.template.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import io.univercity.template.R;

public class FixedRatioLayout extends FrameLayout {
    private final FixedRatioShared fixedRatioBase;

    public FixedRatioLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        fixedRatioBase = new FixedRatioShared(context, attrs, this, R.styleable.FixedRatioLayout);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        FixedRatioShared.MeasureSpec shared = fixedRatioBase.onMeasure(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(shared.getWidthMeasureSpec(), shared.getHeightMeasureSpec());
    }
}
