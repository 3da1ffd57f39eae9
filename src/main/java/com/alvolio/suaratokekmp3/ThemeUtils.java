/*
 * Resolves colours and resource ids from theme attributes through styled-attribute lookups. It can
 * also wrap a context in another theme so that the same lookups read that overlay instead. A
 * caller typically wraps a context with createThemedContext and then reads getTextColor or
 * getInactiveColor from the result. adjustColor then prepares a colour for use.
 */
package com.alvolio.suaratokekmp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and theme resources read from the current theme or from a theme overlay such as the
 * toolbar theme.
 */
public class ThemeUtils {

    /** The colour an attribute of the context's theme names, or 0 when it names none. */
    public static int getAttrColor(Context context, int attr) {
        // A one-element attribute array puts the colour at index 0; the TypedArray is recycled as
        // soon as it has been read and is not kept.
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /** The resource (such as a style) an attribute of the context's theme names, or 0. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false a reference is left unresolved, so value.data holds the
        // referenced resource id. A missing attribute, or one that holds a literal value such as a
        // colour, gives 0.
        if (!context.getTheme().resolveAttribute(attr, value, false) || value.type != TypedValue.TYPE_REFERENCE) {
            return 0;
        }
        return value.data;
    }

    /**
     * Lookups through the returned wrapper see themeRes's attributes layered over the base
     * context's theme.
     */
    public static Context createThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The primary text colour of a themed context. */
    public static int getTextColor(Context themed) {
        // Goes through getAttrColor, so the result is 0 when the theme has no textColorPrimary.
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    /** The secondary text colour of a themed context, used for indicators that are off; color when it has none. */
    public static int getInactiveColor(Context themed, int color) {
        TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
        int inactive = a.getColor(0, color);
        a.recycle();
        return inactive;
    }

    /** The colour made fully opaque, as a colour filter needs it. */
    public static int adjustColor(int color) {
        // The OR sets the alpha byte to FF and keeps the RGB bytes, so 0x3366CC becomes
        // 0xFF3366CC; a colour that is already opaque is unchanged.
        return color | 0xFF000000;
    }
}
