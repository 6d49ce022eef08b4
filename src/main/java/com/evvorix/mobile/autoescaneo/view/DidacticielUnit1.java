/*
 * Alternate set of tutorial pages built the same way as DidacticielUnit: an index from 1 to 4
 * inflates one of four layouts and records a matching drawable id. The constructors without an
 * index inflate the first layout and leave the id at 0. Only page 4 applies fonts in code, mixing
 * segoesc.ttf, CaviarDreams bold and HelveticaNeue.
 */
package com.evvorix.mobile.autoescaneo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.evvorix.mobile.autoescaneo.R;

public class DidacticielUnit1 extends LinearLayout {

    private int drawableID = 0;

    public DidacticielUnit1(Context context) {
        super(context);
        init(context);
    }

    /**
     * Any other index inflates nothing and leaves drawableID at 0; pages 1 to 3 keep the fonts
     * their layouts define.
     */
    public DidacticielUnit1(Context context, int indice) {
        super(context);
        switch (indice) {
            case 1:
                View.inflate(context,
                        R.layout.didacticiel_part_, this);
                drawableID = R.drawable.didactitiel_btn_1;
                break;
            case 2:
                View.inflate(context, R.layout.didacticiel_part_20, this);
                drawableID = R.drawable.didactitiel_btn_2;
                break;
            case 3:
                View.inflate(context,
                        R.layout.didacticiel_part_22, this);
                drawableID = R.drawable.didactitiel_btn_3;
                break;
            case 4:
                // inflate attaches to this and returns it, so the subtitle lookups below search
                // the page just added.
                View v = View.inflate(context,
                        R.layout.didacticiel_part_23, this);
                ((TextViewCustomFont) v.findViewById(R.id.tv_subtitle))
                        .setTypeFace(context, "segoesc.ttf");
                ((TextViewCustomFont) v.findViewById(R.id.tv_subtitle2))
                        .setTypeFace(context,
                                ButtonOverlayed.CAVIAR_DREAMS_BOLD);
                ((TextViewCustomFont) v.findViewById(R.id.tv_subtitle3))
                        .setTypeFace(context,
                                ButtonOverlayed.HELVETICA_NEUE_REGULAR);
                drawableID = R.drawable.didactitiel_btn_4;
                break;
        }

    }

    public DidacticielUnit1(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Shows the page 1 layout without assigning a drawable.
     */
    private void init(Context context) {
        View.inflate(context, R.layout.didacticiel_part_, this);
    }

    public int getDrawableID() {
        return drawableID;
    }

    public void setDrawableID(int drawableID) {
        this.drawableID = drawableID;
    }

}
