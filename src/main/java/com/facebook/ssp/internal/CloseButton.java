/*
 * Builds a button sized in dp and pinned to the top right of a RelativeLayout, and lets custom
 * close hide its text and background.
 */
package com.facebook.ssp.internal;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.Button;
import android.widget.RelativeLayout;

/** The close button of an expanded ad, top right; with a custom close the ad draws its own. */
public class CloseButton extends Button {
    /**
     * The theme's default background, kept so that turning custom close off can restore it after
     * it was set to null.
     */
    private final Drawable background;

    public CloseButton(Context context, int width, int height, boolean customClose) {
        super(context);
        background = getBackground();
        // Width and height are in dp and are scaled by the density, so 50x50 at density 2.0 gives
        // a 100x100 pixel button.
        float density = context.getResources().getDisplayMetrics().density;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (width * density), (int) (height * density));
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        setLayoutParams(params);
        setCustomClose(customClose);
    }

    /**
     * With custom close the button has no text and no background, so it draws nothing but still
     * takes clicks where it sits.
     */
    public void setCustomClose(boolean customClose) {
        setText(customClose ? "" : "Close");
        setBackground(customClose ? null : background);
    }
}
