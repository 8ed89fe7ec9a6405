/*
 * An ImageView whose measured size follows a width-to-height ratio read from its
 * FixedRatioImageView layout attributes. FixedRatioShared turns the parent's measure specs into
 * exact ones for that ratio, and the image view measures with those instead.
 */
package io.univercity.template.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import io.univercity.template.R;

public class FixedRatioImageView extends ImageView {
    private final FixedRatioShared fixedRatioBase;

    public FixedRatioImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        fixedRatioBase = new FixedRatioShared(context, attrs, this, R.styleable.FixedRatioImageView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        FixedRatioShared.MeasureSpec shared = fixedRatioBase.onMeasure(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(shared.getWidthMeasureSpec(), shared.getHeightMeasureSpec());
    }
}
