/*
 * Shows a full-screen intro image in a focusable PopupWindow and records which intro pages were
 * seen as bits of an int saved through AppUtils under INTRO_STATE_KEY. show opens the first page
 * whose bit is clear. A tap ORs that bit in, saves it and calls show again, which moves on or,
 * with no page left, dismisses and drops the popup. resetIntroState clears all bits so the pages
 * show again.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.AppUtils;

class MainIntroPopup {

    private static final String INTRO_STATE_KEY = "SP_MAIN_INTRO_STATE";
    private static final int STATE_ALL = 1;
    private static final int STATE_NONE = 0;

    private PopupWindow popup;
    private ImageView imageView;

    /**
     * Returns this so show can be chained right after the reset.
     */
    MainIntroPopup resetIntroState(Context context){
        AppUtils.setSpData(context, INTRO_STATE_KEY, String.valueOf(STATE_NONE));
        return this;
    }

    void show(View anchor){
        Context context = anchor.getContext();
        int state = Integer.valueOf(AppUtils.getSpString(context, INTRO_STATE_KEY, String
                .valueOf(STATE_NONE)));
        // Trace from state 0: 0 & 1 is 0, so page 1 shows and the loop returns. After the tap the
        // state is 1, 1 & 1 is 1, so no page matches and the popup is dismissed.
        int[] tips = {STATE_ALL};
        for (int tip : tips) {
            if ((state & tip) == 0) {
                showPage(anchor, tip);
                return;
            }
        }
        if(popup != null){
            popup.dismiss();
            popup = null;
        }
        if(imageView != null){
            imageView = null;
        }
    }

    private void showPage(final View anchor, final int state){
        // Built once and reused, so later pages only swap the image and the click handler.
        if(popup == null){
            ImageView imageView = new ImageView(anchor.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            popup = new PopupWindow(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popup.setFocusable(true);
            this.imageView = imageView;
        }

        switch (state){
            case STATE_ALL:
                imageView.setImageResource(R.drawable.nbg_main_intro_all);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Context context = anchor.getContext();
                        int introState = Integer.valueOf(AppUtils.getSpString(context, INTRO_STATE_KEY, String
                                .valueOf(STATE_NONE)));
                        introState |= state;
                        AppUtils.setSpData(context, INTRO_STATE_KEY, String.valueOf(introState));
                        //查看下一张介绍
                        show(anchor);
                    }
                });
                if (!popup.isShowing()) {
                    popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
                }
                break;
            default:
                // Any tip added to show's array needs its own case here, or showPage throws.
                throw new IllegalArgumentException(" Unknown type! ");
        }
    }

}
