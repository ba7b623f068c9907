/*
 * Spreads leftover horizontal room across a menu bar by resizing spacer views just before each
 * measure pass. On the first measure it looks up the fixed bar views, the four spacer views and a
 * maximum spacer width, and caches them in fields. Each measure then sums the fixed views'
 * declared widths and margins, picks one width for every spacer, and hands off to the normal
 * LinearLayout measurement.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;

import java.util.ArrayList;
import java.util.List;

public class MenuBarLayout extends LinearLayout 
{
    private static int N_SAPCERS = 4;
    
    private View[] mViews;
    private View[] mSpacers;
    private int mMaxSpacerW;
    
    public MenuBarLayout(Context context) {
        super(context);
    }
    
    public MenuBarLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The lookups run only once because the mViews field stays set afterwards.
        if (mViews == null) {
            // list of the views, which is related to the allotment of spaces.
            List<View> list = new ArrayList<View>();
            list.add(findViewById(RHelper.getResource("id.menu")));
            list.add(findViewById(RHelper.getResource("id.cursor_left_key")));
            list.add(findViewById(RHelper.getResource("id.cursor_right_key")));
            list.add(findViewById(RHelper.getResource("id.enter_frame")));
            list.add(findViewById(RHelper.getResource("id.delete_frame")));
            list.add(findViewById(RHelper.getResource("id.enter_frame")));
            mViews = list.toArray(new View[list.size()]);
            
            // list of the views for space
            list = new ArrayList<View>();
            for (int i = 0; i < N_SAPCERS; i++) {
                // This builds the resource names spacer0 to spacer3, matching N_SAPCERS.
                String idSpacer = String.format("id.spacer%d", i);
                list.add( findViewById(RHelper.getResource(idSpacer)));
            }
            mSpacers = list.toArray(new View[list.size()]);
            
            // obtain the spacer width; spacers are collapsed when there is not enough room for it.
            Resources res = MazecIms.getInstance().getResources();
            mMaxSpacerW = res.getDimensionPixelSize(RHelper.getResource("dimen.menu_bar_spacer_max_na_w"));
       }
        
        // calculate total width of the view
        int totalWidth = 0;
        for(View view : mViews) {
            LinearLayout.LayoutParams lp = (LayoutParams) view.getLayoutParams();
            // The declared layout width is summed, not a measured width, because the children have
            // not been measured yet in this pass.
            totalWidth += ((lp.width) +(lp.leftMargin + lp.rightMargin));
        }
        
        // calculate the width of each spacer.
        int spacerW = (MeasureSpec.getSize(widthMeasureSpec) - totalWidth) / (N_SAPCERS+1);
        // The gap size is all-or-nothing: leftover 500 px over 5 gaps gives 100, so a maximum of
        // 40 yields 40, but a maximum of 120 yields 0.
        if (spacerW < mMaxSpacerW) {
            spacerW = 0;
        } else {
            spacerW = mMaxSpacerW;
        }
        
        // allocate spaces
        for (View view : mSpacers) {
            LinearLayout.LayoutParams lp = (LayoutParams) view.getLayoutParams();
            lp.width = spacerW;
            view.setLayoutParams(lp);
        }
        
        // The spacer params must be updated before this call so the LinearLayout pass measures
        // with the new widths.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
