/*
 * Lists color swatches read from an integer array resource and marks one of them, by index, as
 * selected. selectColor maps a color value to that index. Each click is passed to an
 * AdapterView.OnItemClickListener with a null parent view, so the listener must rely on the
 * position and id arguments.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.annotation.ArrayRes;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ui.CardColorView;

import java.util.ArrayList;

public class ColorCardAdapter extends BaseListAdapter<Integer> {
    /**
     * Starts at 0, so the first color shows as checked until another index is set. It must stay
     * within the item range for getSelectedColor.
     */
    private int selectedIndex = 0;
    private AdapterView.OnItemClickListener itemClickListener;

    public ColorCardAdapter(Context context, @ArrayRes int arrayRes) {
        super(context);
        int[] colors = context.getResources().getIntArray(arrayRes);
        ArrayList<Integer> list = new ArrayList<>(colors.length);
        for (int color : colors) {
            list.add(Integer.valueOf(color));
        }
        updateItems(list, false);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
        // Redraws so that getView attaches click listeners to rows already shown, because it only
        // sets one when a listener is present.
        notifyDataSetChanged();
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
        notifyDataSetChanged();
    }

    public void selectColor(int color) {
        // Forces full alpha, so a color given without alpha, e.g. 0x00FF0000, matches the stored
        // 0xFFFF0000. If nothing matches, the current selection is kept.
        color |= 0xFF000000;
        for (int i = 0; i < getItems().size(); i++) {
            int color1 = getItems().get(i);
            if (color1 == color) {
                setSelectedIndex(i);
                break;
            }
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public int getSelectedColor() {
        return getItems().get(selectedIndex);
    }

    @Override
    public View getView(final int position, View itemView, ViewGroup parent) {
        if (itemView == null) {
            itemView = getInflater().inflate(R.layout.view_color_card, parent, false);
        }
        CardColorView colorView = (CardColorView) itemView.findViewById(R.id.card_img);
        colorView.setColor(getItems().get(position));
        colorView.setChecked(selectedIndex == position);
        if (itemClickListener != null) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checked again at click time, because a recycled row keeps its earlier
                    // listener after the field is set back to null.
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(null, v, position, getItemId(position));
                    }
                }
            });
        }
        return itemView;
    }
}
