package com.telnovan.nspandroidapp;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Spinner adapter over SpinnerItems. Each row is a TextView showing the item's text, so a
 * spinner's selected view can be cast to TextView.
 */
public class SpinAdapter extends ArrayAdapter<SpinnerItem> {

    private SpinnerItem[] values;

    public SpinAdapter(Context context, int textViewResourceId, SpinnerItem[] values) {
        super(context, textViewResourceId, values);
        this.values = values;
    }

    @Override
    public SpinnerItem getItem(int position) {
        return values[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView label = (TextView) super.getView(position, convertView, parent);
        label.setText(values[position].getText());
        return label;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView label = (TextView) super.getDropDownView(position, convertView, parent);
        label.setText(values[position].getText());
        return label;
    }

    /**
     * Position of the first item whose value is val, or 0 (the first item) when none has it.
     */
    public int getPositionbyVal(int val) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].getVal() == val) {
                return i;
            }
        }
        return 0;
    }
}
