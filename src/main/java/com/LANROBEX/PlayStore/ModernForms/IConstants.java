/*
 * Two integer stroke widths: three for large and two for small.
 */
package com.LANROBEX.PlayStore.ModernForms;

public interface IConstants {
    int CONSTANT_STROKE_WIDTH_LARGE = 3;
    int CONSTANT_STROKE_WIDTH_SMALL = 2;
}
