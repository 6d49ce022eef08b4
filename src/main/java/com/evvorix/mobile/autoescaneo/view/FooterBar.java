/*
 * Bottom bar inflated from footer_bar, with three alternative layouts: standard, with one central
 * button; custom, with left and right side areas; and custom-list. setCustomMode or
 * setCustomListMode switches it out of standard mode once, and only after the left or right layout
 * has children. From then on, customMod sends the getters and the central-button setters to the
 * custom button. The list switch also rebinds the central, remove and list button fields to the
 * copies inside the custom-list layout. No method switches back to standard mode.
 */
package com.evvorix.mobile.autoescaneo.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evvorix.mobile.autoescaneo.R;

public class FooterBar extends LinearLayout {

    /**
     * The mode switches make one custom layout visible and hide the standard one with GONE.
     */
    private RelativeLayout          globalLayoutStandard   = null;
    private RelativeLayout          globalLayoutCustom     = null;
    private RelativeLayout          globalLayoutCustomList = null;
    private ButtonOverlayed         centralButtonStandard  = null;
    private ButtonOverlayed         centralButtonCustom    = null;
    /**
     * Side containers found from the root of the inflated tree; one of them must hold children
     * before any mode switch has an effect.
     */
    private RelativeLayout          leftLayout             = null;
    private RelativeLayout          rightLayout            = null;
    private ButtonOverlayed         removeButton           = null;
    private ButtonOverlayed         promoButton            = null;
    private ButtonOverlayed         listButton                 = null;

    /**
     * False until the first mode switch that succeeds, and never reset.
     */
    private boolean             customMod                = false;

    public FooterBar(Context context) {
        super(context);
        init(context);
    }

    public FooterBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Returns the central button of the active mode; setCustomListMode may replace centralButtonCustom, so
     * fetch it after switching modes instead of caching it.
     */
    public synchronized ButtonOverlayed getCentralButton() {
        if (customMod) {
            return centralButtonCustom;
        } else {
            return centralButtonStandard;
        }
    }

    /**
     * Null in standard mode even though the field is bound in init.
     */
    public synchronized RelativeLayout getLeftLayout() {
        if (customMod) {
            return leftLayout;
        } else {
            return null;
        }
    }

    /**
     * Both branches return the same field, but setCustomMode and setCustomListMode may rebind it, so take the
     * reference after the mode switch.
     */
    public synchronized ButtonOverlayed getLLeftButton() {
        if (customMod) {
            return removeButton;
        } else {
            return removeButton;
        }
    }

    public synchronized RelativeLayout getRightLayout() {
        if (customMod) {
            return rightLayout;
        } else {
            return null;
        }
    }

    /**
     * Returns promoButton in both modes; neither mode switch rebinds it.
     */
    public synchronized ButtonOverlayed getRLeftButton() {
        if (customMod) {
            return promoButton;
        } else {
            return promoButton;
        }
    }

    /**
     * Same field in both modes; setCustomListMode rebinds it to the custom-list copy, so read it
     * after that switch.
     */
    public synchronized ButtonOverlayed getRRightButton() {
        if (customMod) {
            return listButton;
        } else {
            return listButton;
        }
    }

    /**
     * These lookups search the whole inflated tree and keep the first match. The mode switches
     * look btn_left_left, btn_central_custom and btn_right_right up again inside their own layout.
     */
    private void init(Context context) {
        View.inflate(context, R.layout.footer_bar, this);
        leftLayout = (RelativeLayout) findViewById(R.id.layout_left);
        rightLayout = (RelativeLayout) findViewById(R.id.layout_right);
        globalLayoutCustom = (RelativeLayout) findViewById(R.id.layout_mode_custom);
        globalLayoutCustomList = (RelativeLayout) findViewById(R.id.layout_mode_customlist);
        globalLayoutStandard = (RelativeLayout) findViewById(R.id.layout_mode_standard);
        centralButtonStandard = (ButtonOverlayed) findViewById(R.id.btn_central_standard);
        centralButtonCustom = (ButtonOverlayed) findViewById(R.id.btn_central_custom);
        removeButton = (ButtonOverlayed) findViewById(R.id.btn_left_left);
        promoButton = (ButtonOverlayed) findViewById(R.id.btn_right_left);
        listButton = (ButtonOverlayed) findViewById(R.id.btn_right_right);
        // Skipped when isInEditMode reports the layout editor, so the preview does not load the
        // asset font.
        if(!isInEditMode()) {
            centralButtonStandard.setTypeFace(context, ButtonOverlayed.HELVETICA_NEUE_LIGHT, Typeface.NORMAL);
        }
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        setLayoutParams(param);
    }

    /**
     * INVISIBLE keeps the side areas' space in the layout; in standard mode this does nothing.
     */
    public void  onlyMiddle() {
        if(customMod) {
            leftLayout.setVisibility(INVISIBLE);
            rightLayout.setVisibility(INVISIBLE);
        }
    }

    public void setCustomMode() {
        // Switches only when a side layout has children, and only once: calling setCustomListMode
        // afterwards does nothing, and the reverse also holds.
        if (leftLayout.getChildCount() != 0 || rightLayout.getChildCount() != 0) {
            if (!customMod) {
                customMod = true;
                globalLayoutCustom.setBackgroundColor(Color.TRANSPARENT);
                globalLayoutCustom.setVisibility(VISIBLE);
                // Only removeButton is rebound here; centralButtonCustom and listButton keep the
                // references found in init.
                removeButton = (ButtonOverlayed) globalLayoutCustom.findViewById(R.id.btn_left_left);
                globalLayoutStandard.setVisibility(GONE);
            }
        }
    }

    /**
     * Writes to whichever central button the current mode uses and makes it clickable again after
     * setImageOnlyMode. Call it after any mode switch, or the text goes to the button that is then
     * hidden.
     */
    public void setButtonMode(String text) {
        if (customMod) {
            centralButtonCustom.setText(text);
            centralButtonCustom.setClickable(true);
        } else {
            centralButtonStandard.setText(text);
            centralButtonStandard.setClickable(true);
        }
    }

    /**
     * Clears the text so only the drawable shows; ButtonOverlayed wraps it for state tints, and
     * the button stays clickable.
     */
    public void setImageButtonMode(Drawable background) {
        if (customMod) {
            centralButtonCustom.setBackgroundDrawable(background);
            centralButtonCustom.setText("");
            centralButtonCustom.setClickable(true);
        } else {
            centralButtonStandard.setBackgroundDrawable(background);
            centralButtonStandard.setText("");
            centralButtonStandard.setClickable(true);
        }
    }

    /**
     * Same as setImageButtonMode, except that the button stops taking clicks.
     */
    public void setImageOnlyMode(Drawable background) {
        if (customMod) {
            centralButtonCustom.setBackgroundDrawable(background);
            centralButtonCustom.setText("");
            centralButtonCustom.setClickable(false);
        } else {
            centralButtonStandard.setBackgroundDrawable(background);
            centralButtonStandard.setText("");
            centralButtonStandard.setClickable(false);
        }
    }

    /**
     * Same precondition as setCustomMode: with both side layouts empty it does nothing, and once
     * either switch succeeds the other is ignored.
     */
    public void setCustomListMode() {
        if (leftLayout.getChildCount() != 0 || rightLayout.getChildCount() != 0) {
            if (!customMod) {
                customMod = true;
                globalLayoutCustomList.setBackgroundColor(Color.TRANSPARENT);
                globalLayoutCustomList.setVisibility(VISIBLE);
                globalLayoutStandard.setVisibility(GONE);
                // After these rebinds, getCentralButton, getLLeftButton and getRRightButton return
                // the buttons inside the custom-list layout.
                centralButtonCustom = (ButtonOverlayed) globalLayoutCustomList.findViewById(R.id.btn_central_custom);
                removeButton = (ButtonOverlayed) globalLayoutCustomList.findViewById(R.id.btn_left_left);
                listButton = (ButtonOverlayed) globalLayoutCustomList.findViewById(R.id.btn_right_right);
            }
        }
    }
}
