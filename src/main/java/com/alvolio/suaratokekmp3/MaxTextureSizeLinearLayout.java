/*
 * Records the canvas's maximum bitmap width and height into TextureLimits on a
 * hardware-accelerated draw.
 */
package com.alvolio.suaratokekmp3;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout
{
    public MaxTextureSizeLinearLayout (Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // A LinearLayout normally skips onDraw, so this flag is needed for the limits to be read.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout (Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw (Canvas canvas)
    {
        super.onDraw(canvas);
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) && (canvas.isHardwareAccelerated()))
        {
            TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
        }
        // Drawing is switched off after the first pass, so a software canvas leaves TextureLimits
        // unchanged for good.
        setWillNotDraw(true);
    }
}
