package com.ValraDex.AfasyQR;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours from the theme, for the episode screens' controls.
 */
public class ThemeHelper {
    /** The alpha of icons and texts drawn on the toolbar's colour. */
    private static final int ICON_ALPHA = 0xdf000000;

    /**
     * The resource an attribute of the context's theme names, such as the style of toolbar_theme;
     * 0 when the theme does not set it.
     */
    public static int getThemeAttrValue(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The primary text colour that the theme style gives, the colour of what stands on the toolbar.
     */
    public static int getThemeResourceId(Context context, int theme) {
        TypedArray values = context.obtainStyledAttributes(theme, new int[]{android.R.attr.textColorPrimary});
        int color = values.getColor(0, 0xffffffff);
        values.recycle();
        return color;
    }

    /**
     * That colour with the icon alpha.
     */
    public static int getColorFromTheme(int color) {
        return color & 0xffffff | ICON_ALPHA;
    }
}
