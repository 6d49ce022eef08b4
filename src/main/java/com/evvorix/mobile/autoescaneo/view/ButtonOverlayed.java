/*
 * Button used by the app's bars: its text defaults to black, extra bottom padding of
 * R.dimen.marge_1 is added at construction, and the text turns light gray when the button is
 * disabled. Fonts are loaded from asset files named by the three constants. Any background set
 * through setBackgroundDrawable is wrapped in SAutoBgButtonBackgroundDrawable, a stateful
 * single-layer LayerDrawable. That wrapper tints the background while the button is pressed or
 * disabled, so callers can supply one plain image.
 */
package com.evvorix.mobile.autoescaneo.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.evvorix.mobile.autoescaneo.R;

public class ButtonOverlayed extends Button {

    /**
     * Asset file names passed to Typeface.createFromAsset here and to
     * TextViewCustomFont.setTypeFace by other views.
     */
    public static final String  HELVETICA_NEUE_REGULAR = "HelveticaNeue.ttf";
    public static final String  HELVETICA_NEUE_LIGHT   = "HelveticaNeueLight.ttf";
    public static final String  CAVIAR_DREAMS_BOLD     = "CaviarDreams_Bold.ttf";

    /**
     * Wrapper created by the latest setBackgroundDrawable call; each call replaces it.
     */
    private SAutoBgButtonBackgroundDrawable layer              = null;

    public ButtonOverlayed(Context context) {
        super(context);
        this.setTextColor(Color.BLACK);
        centrer();
    }

    public ButtonOverlayed(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setTextColor(Color.BLACK);
        centrer();
    }

    /**
     * Adds marge_1 on top of the bottom padding already set by style or XML, so each call adds it
     * again.
     */
    private void centrer(){
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), this.getResources().getDimensionPixelSize(R.dimen.marge_1) + getPaddingBottom());
    }

    /**
     * Reads the font from assets on every call without caching; createFromAsset throws if the file
     * is missing.
     */
    public void setTypeFace(Context context, String typeFaceFileName,
                            int typeFaceStyle) {
        Typeface tf = Typeface.createFromAsset(context.getAssets(),
                typeFaceFileName);
        setTypeface(tf, typeFaceStyle);
    }

    /**
     * FooterBar and HeaderBar set backgrounds through this method, so their images always get the
     * pressed and disabled tints.
     */
    @Override
    public void setBackgroundDrawable(Drawable d) {
        layer = new SAutoBgButtonBackgroundDrawable(d);
        super.setBackgroundDrawable(layer);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * LightingColorFilter(mul, add) multiplies each channel by mul and then adds add. LTGRAY with
     * no add darkens the image while pressed; GRAY plus GRAY pulls the disabled image toward gray.
     */
    protected class SAutoBgButtonBackgroundDrawable extends LayerDrawable {

        // The color filter to apply when the button is pressed
        protected ColorFilter _pressedFilter = new LightingColorFilter(
                Color.LTGRAY, 0);
        // The color filter to apply when the button is disabled
        protected ColorFilter _disabledFilter = new LightingColorFilter(
                Color.GRAY, Color.GRAY);

        public SAutoBgButtonBackgroundDrawable(Drawable d) {
            super(new Drawable[]{d});
        }

        /**
         * Any state set without state_enabled gets the disabled tint, whether or not it is
         * pressed. Enabled and pressed gets the pressed tint; anything else clears the filter.
         * mutate runs first so the filter is not shared with other drawables loaded from the same
         * resource.
         */
        @Override
        protected boolean onStateChange(int[] states) {
            boolean enabled = false;
            boolean pressed = false;
            for (int state : states) {
                if (state == android.R.attr.state_enabled)
                    enabled = true;
                else if (state == android.R.attr.state_pressed)
                    pressed = true;
            }
            mutate();
            if (enabled && pressed)
                setColorFilter(_pressedFilter);
            else if (!enabled)
                setColorFilter(_disabledFilter);
            else
                setColorFilter(null);
            invalidateSelf();
            return super.onStateChange(states);
        }

        @Override
        public boolean isStateful() {
            return true;
        }

    }

    @Override
    public void setEnabled(boolean enabled) {
        // Overwrites the text color on every change, so a custom text color set earlier is lost
        // once enabled is toggled.
        if(enabled){
            setTextColor(Color.BLACK);
        } else {
            setTextColor(Color.LTGRAY);
        }
        super.setEnabled(enabled);
    }

}
