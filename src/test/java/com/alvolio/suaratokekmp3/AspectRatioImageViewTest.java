/*
 * Checks that an AspectRatioImageView built from attributes sizes itself from its drawable's
 * shape. It should fit within a share of a named ancestor's space, and fall back to its own space
 * when no ancestor has that id. Both views sit in one 300x200 frame with the same 0.5 ratios and a
 * 200x100 drawable, and differ only in the parent id.
 */
package com.alvolio.suaratokekmp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    @Test
    public void sizesItselfFromItsDrawableWithinTheNamedAncestor() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        frame.setId(android.R.id.widget_frame);
        // The frame gets a fixed 300x200 size and the widget_frame id, so the first view can find
        // it as its named ancestor.
        activity.setContentView(frame, new ViewGroup.LayoutParams(300, 200));
        // Half the named ancestor (150x100) bounds a 200x100 drawable; an id that no ancestor has
        // leaves the view's own 300x200 space.
        AspectRatioImageView inAncestor = image(activity, frame, "@android:id/widget_frame");
        AspectRatioImageView noAncestor = image(activity, frame, "@android:id/empty");
        // Both views are measured in the layout pass that this idle runs.
        shadowOf(Looper.getMainLooper()).idle();

        // The drawable is 2:1. In the ancestor's 150x100 share it is bounded by width, so 150 wide
        // gives 75 high. In the view's own 300x200 space, 300 wide gives 150 high.
        assertEquals(150, inAncestor.getMeasuredWidth());
        assertEquals(75, inAncestor.getMeasuredHeight());
        assertEquals(300, noAncestor.getMeasuredWidth());
        assertEquals(150, noAncestor.getMeasuredHeight());
    }

    private static AspectRatioImageView image(Activity activity, FrameLayout frame, String parent) {
        // The attributes are built in code instead of inflated from a layout.
        // adjustWidth|adjustHeight lets both dimensions change, and the parent is passed as an id
        // reference string.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectAdjust, "adjustWidth|adjustHeight")
                .addAttribute(R.attr.aspectParent, parent)
                .addAttribute(R.attr.aspectRatioX, "0.5")
                .addAttribute(R.attr.aspectRatioY, "0.5")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        // WRAP_CONTENT leaves the size to the view's own measuring, so the asserted sizes come
        // from its aspect logic rather than from the layout params.
        frame.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }
}
