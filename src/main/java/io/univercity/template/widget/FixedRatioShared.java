/*
 * Computes measure specs that hold a view to a fixed width-to-height ratio, for both the image
 * view and the frame layout. The constructor reads the two ratio floats from the styleable array
 * the caller passes, using getIndexFor to find each index. Each onMeasure call either returns the
 * incoming specs unchanged or replaces both with EXACTLY specs sized to the ratio. The result is
 * written into one reused MeasureSpec holder, which the caller reads before the next call.
 */
package io.univercity.template.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import io.univercity.template.R;

public class FixedRatioShared {
    /**
     * Zero sizes mean no ratio; the constructor replaces this with the values read from the
     * attributes.
     */
    private FixedRatioSource fixedRatioSource = FixedRatioExactSource.NONE;
    private final View view;
    /**
     * Every onMeasure call returns this same holder, so each call overwrites the previous result.
     */
    final MeasureSpec measureSpec = new MeasureSpec(0, 0);

    public FixedRatioShared(Context context, AttributeSet attrs, View view, int[] styleable) {
        this.view = view;
        // Both default style arguments are 0; a ratio attribute missing from the layout reads as
        // 0.0f, and a zero height disables the ratio.
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, styleable, 0, 0);
        try {
            final float fixedWidthRatio = a.getFloat(getIndexFor(styleable, 0), 0.0f);
            final float fixedHeightRatio = a.getFloat(getIndexFor(styleable, 1), 0.0f);
            fixedRatioSource = new FixedRatioExactSource(fixedWidthRatio, fixedHeightRatio);
        } finally {
            // Runs in finally so the TypedArray is recycled even when getIndexFor throws.
            a.recycle();
        }
    }

    /**
     * Maps position 0 to the width index and 1 to the height index. arr.equals is Object identity
     * for arrays, so arr must be the very R.styleable array instance; any other array or position
     * throws IllegalArgumentException.
     */
    private int getIndexFor(int arr[], int i) {
        int idx;
        if (arr.equals(R.styleable.FixedRatioImageView)) {
            switch (i) {
                case 0:
                    idx = R.styleable.FixedRatioImageView_fixed_ratio_width;
                    break;
                case 1:
                    idx = R.styleable.FixedRatioImageView_fixed_ratio_height;
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        } else if (arr.equals(R.styleable.FixedRatioLayout)) {
            switch (i) {
                case 0:
                    idx = R.styleable.FixedRatioLayout_fixed_ratio_width;
                    break;
                case 1:
                    idx = R.styleable.FixedRatioLayout_fixed_ratio_height;
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        } else {
            throw new IllegalArgumentException();
        }
        return idx;
    }

    public MeasureSpec onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final double ratio;
        // A zero height, including the NONE default, gives ratio 0 and avoids dividing by zero.
        if (fixedRatioSource.getHeight() == 0) {
            ratio = 0;
        } else {
            ratio = fixedRatioSource.getWidth() / (fixedRatioSource.getHeight() * 1.0);
        }
        final MeasureSpec result;
        if (ratio == 0) {
            result = measureSpec.set(widthMeasureSpec, heightMeasureSpec);
        } else {
            final int unpaddedWidth = View.MeasureSpec.getSize(widthMeasureSpec);
            final int unpaddedHeight = View.MeasureSpec.getSize(heightMeasureSpec);

            // With both offered sizes 0 there is no side to derive the other from, so the specs
            // pass through.
            if (unpaddedWidth == 0 && unpaddedHeight == 0) {
                result = measureSpec.set(widthMeasureSpec, heightMeasureSpec);
            } else {
                final int paddingWidth = view.getPaddingLeft() + view.getPaddingRight();
                final int paddingHeight = view.getPaddingTop() + view.getPaddingBottom();

                // The ratio applies to the content box: width 320 with padding 10 on each side
                // gives inner width 300, and the padding is added back into the exact specs.
                final int innerWidth = unpaddedWidth - paddingWidth;
                final int innerHeight = unpaddedHeight - paddingHeight;

                final int wMeasureSpec, hMeasureSpec;
                // The width governs when the height leaves no room or when an offered width is the
                // tighter side. With ratio 2 and inner size 300x200, 300 <= 400, so w=300 and
                // h=150. A width offered as 0 is derived from the height.
                if (innerHeight <= 0 || unpaddedWidth > 0 && innerWidth <= innerHeight * ratio) {
                    int w = innerWidth;
                    wMeasureSpec = View.MeasureSpec.makeMeasureSpec(w + paddingWidth, View.MeasureSpec.EXACTLY);
                    // Rounds to the nearest pixel: inner width 301 at ratio 2 gives 150.5 + 0.5,
                    // cast to 151.
                    int h = (int) (w / ratio + 0.5);
                    hMeasureSpec = View.MeasureSpec.makeMeasureSpec(h + paddingHeight, View.MeasureSpec.EXACTLY);
                } else {
                    // Height governs: with ratio 2 and inner size 500x100, 500 > 200, so h=100 and
                    // w=200.
                    int h = innerHeight;
                    hMeasureSpec = View.MeasureSpec.makeMeasureSpec(h + paddingHeight, View.MeasureSpec.EXACTLY);
                    int w = (int) (h * ratio + 0.5);
                    wMeasureSpec = View.MeasureSpec.makeMeasureSpec(w + paddingWidth, View.MeasureSpec.EXACTLY);
                }
                result = measureSpec.set(wMeasureSpec, hMeasureSpec);
            }
        }
        return result;
    }

    /**
     * Mutable pair of width and height specs; set returns the same instance so onMeasure can
     * assign and return it in one step.
     */
    class MeasureSpec {
        int widthMeasureSpec;
        int heightMeasureSpec;

        public MeasureSpec(int widthMeasureSpec, int heightMeasureSpec) {
            this.widthMeasureSpec = widthMeasureSpec;
            this.heightMeasureSpec = heightMeasureSpec;
        }

        public int getWidthMeasureSpec() {
            return widthMeasureSpec;
        }

        public int getHeightMeasureSpec() {
            return heightMeasureSpec;
        }

        public MeasureSpec set(int widthMeasureSpec, int heightMeasureSpec) {
            this.widthMeasureSpec = widthMeasureSpec;
            this.heightMeasureSpec = heightMeasureSpec;
            return this;
        }
    }

    /**
     * Holds two ratio values fixed at construction.
     */
    private static class FixedRatioExactSource implements FixedRatioSource {
        public static final FixedRatioSource NONE = new FixedRatioExactSource(0.0f, 0.0f);

        final float width;
        final float height;

        FixedRatioExactSource(float width, float height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public float getWidth() {
            return width;
        }

        @Override
        public float getHeight() {
            return height;
        }
    }
}
