/*
 * Top bar inflated from header_bar, with a title and left and right buttons. init binds the three
 * views and, outside the layout editor, loads CaviarDreams bold for the title and HelveticaNeue
 * light for both buttons. confButton toggles each button's visibility. The image setters replace a
 * button's text with a background, which ButtonOverlayed wraps for pressed and disabled tints.
 */
package com.evvorix.mobile.autoescaneo.view;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.evvorix.mobile.autoescaneo.R;

public class HeaderBar extends LinearLayout {

    private TextViewCustomFont      tVTitle    = null;
    private ButtonOverlayed         buttonLeft = null;
    private ButtonOverlayed         buttonRight = null;
    private boolean                 paddingInited = false;

    public HeaderBar(Context context) {
        super(context);
        init(context);
    }

    public HeaderBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    private void init(Context context) {
        View.inflate(context, R.layout.header_bar, this);
        tVTitle = (TextViewCustomFont) findViewById(R.id.tvc_title);
        buttonLeft = (ButtonOverlayed) findViewById(R.id.button_left);
        buttonRight = (ButtonOverlayed) findViewById(R.id.button_right);
        // Skipped in the layout editor so the preview does not load asset fonts.
        if(!isInEditMode()) {
            tVTitle.setTypeFace(context, ButtonOverlayed.CAVIAR_DREAMS_BOLD, Typeface.BOLD);
            buttonLeft.setTypeFace(context, ButtonOverlayed.HELVETICA_NEUE_LIGHT, Typeface.NORMAL);
            buttonRight.setTypeFace(context, ButtonOverlayed.HELVETICA_NEUE_LIGHT, Typeface.NORMAL);
        }
    }

    /**
     * A hidden button uses INVISIBLE rather than GONE, so it keeps its space and the other views
     * do not move.
     */
    public void confButton(boolean left , boolean right) {
        if(left) {
            buttonLeft.setVisibility(VISIBLE);
        } else {
            buttonLeft.setVisibility(INVISIBLE);
        }

        if(right) {
            buttonRight.setVisibility(VISIBLE);
        } else {
            buttonRight.setVisibility(INVISIBLE);
        }
    }


    /**
     * Clears the text so only the image shows; the drawable passes through
     * ButtonOverlayed.setBackgroundDrawable and gets its state tints.
     */
    public void setButtonLeftImage(Drawable background) {
        buttonLeft.setBackgroundDrawable(background);
        buttonLeft.setText("");
    }

    public void setButtonRightImage(Drawable background) {
        buttonRight.setBackgroundDrawable(background);
        buttonRight.setText("");
    }

    public ButtonOverlayed getButtonLeft() {
        return buttonLeft;
    }

    public ButtonOverlayed getButtonRight() {
        return buttonRight;
    }

    public TextViewCustomFont gettVTitle() {
        return tVTitle;
    }

}
