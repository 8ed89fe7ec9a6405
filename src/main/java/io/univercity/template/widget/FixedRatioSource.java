/*
 * Supplies the width and height whose quotient sets a view's ratio.
 */
package io.univercity.template.widget;

public interface FixedRatioSource {

    float getWidth();

    float getHeight();
}
