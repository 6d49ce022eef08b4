/*
 * One tutorial page chosen by an index from 1 to 4. Each index inflates a different layout into
 * this LinearLayout, applies asset fonts to its subtitle views and records the drawable id for
 * that page, which callers read through getDrawableID. The constructors without an index inflate
 * the first page's layout without fonts and leave drawableID at 0.
 */
package com.evvorix.mobile.autoescaneo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.evvorix.mobile.autoescaneo.R;

public class DidacticielUnit extends LinearLayout {

    /**
     * Zero until the indexed constructor picks a page or setDrawableID is called.
     */
    private int                                     drawableID = 0;

    public DidacticielUnit(Context context) {
        super(context);
        init(context);
    }

    /**
     * An index outside 1 to 4 inflates nothing and leaves drawableID at 0. The first subtitle gets
     * segoesc.ttf and the others get HelveticaNeue. Page 1 sets two subtitles, pages 2 and 3 set
     * four, and page 4 sets three; each id looked up must exist in that page's layout, or the font
     * call fails.
     */
    public DidacticielUnit(Context context, int indice) {
        super(context);
        View v=null;
        switch (indice) {
            case 1:
                // Inflating with this as root attaches the page and returns this view, so
                // v.findViewById searches the whole unit.
                v = View.inflate(context,
                        R.layout.didacticiel_part, this);
                ((TextViewCustomFont) v.findViewById(R.id.tv_subtitle))
                        .setTypeFace(context, "segoesc.ttf");

                ((TextViewCustomFont) v.findViewById(R.id.tv_subtitle2))
                        .setTypeFace(context,
                                ButtonOverlayed.HELVETICA_NEUE_REGULAR);
                drawableID = R.drawable.didactitiel_btn_1;
                break;
            case 2:
                v = View.inflate(context,
                        R.layout.didacticiel_part_1, this);
                ((TextViewCustomFont) v.findViewById(R.id.tv_subtitle))
                        .setTypeFace(context, "segoesc.ttf");
                ((TextViewCustomFont) v.findViewById(R.id.tv_subtitle2))
                        .setTypeFace(context,
                                ButtonOverlayed.HELVETICA_NEUE_REGULAR);
                ((TextViewCustomFont) v.findViewById(R.id.tv_subtitle3))
                        .setTypeFace(context,
                                ButtonOverlayed.HELVETICA_NEUE_REGULAR);
                ((TextViewCustomFont) v.findViewById(R.id.tv_subtitle4))
                        .setTypeFace(context,
                                ButtonOverlayed.HELVETICA_NEUE_REGULAR);
                drawableID = R.drawable.didactitiel_btn_2;
                break;
            case 3:
                 v = View.inflate(context,
                        R.layout.didacticiel_part_2, this);
                ((TextViewCustomFont) v.findViewById(R.id.tv_subtitle))
                        .setTypeFace(context, "segoesc.ttf");
                ((TextViewCustomFont) v.findViewById(R.id.tv_subtitle2))
                        .setTypeFace(context,
                                ButtonOverlayed.HELVETICA_NEUE_REGULAR);
                ((TextViewCustomFont) v.findViewById(R.id.tv_subtitle3))
                        .setTypeFace(context,
                                ButtonOverlayed.HELVETICA_NEUE_REGULAR);
                ((TextViewCustomFont) v.findViewById(R.id.tv_subtitle4))
                        .setTypeFace(context,
                                ButtonOverlayed.HELVETICA_NEUE_REGULAR);
                drawableID = R.drawable.didactitiel_btn_3;
                break;
            // Only three subtitles here, so any tv_subtitle4 in this layout keeps its layout font.
            case 4:
                v = View.inflate(context,
                        R.layout.didacticiel_part_3, this);
                ((TextViewCustomFont) v.findViewById(R.id.tv_subtitle))
                        .setTypeFace(context, "segoesc.ttf");
                ((TextViewCustomFont) v.findViewById(R.id.tv_subtitle2))
                        .setTypeFace(context,
                                ButtonOverlayed.HELVETICA_NEUE_REGULAR);
                ((TextViewCustomFont) v.findViewById(R.id.tv_subtitle3))
                        .setTypeFace(context,
                                ButtonOverlayed.HELVETICA_NEUE_REGULAR);

                drawableID = R.drawable.didactitiel_btn_4;
                break;
        }

    }

    public DidacticielUnit(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Shows the page 1 layout but skips the fonts that index 1 applies and assigns no drawable.
     */
    private void init(Context context) {
        View.inflate(context, R.layout.didacticiel_part, this);
    }

    public int getDrawableID() {
        return drawableID;
    }

    /**
     * Lets a caller replace the drawable chosen by the indexed constructor.
     */
    public void setDrawableID(int drawableID) {
        this.drawableID = drawableID;
    }

}
