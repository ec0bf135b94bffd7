/*
 * Shows SpinnerItem entries as rows, each with a checkbox labeled with the item's text and a text
 * view holding its value in parentheses. Rows are recycled through a ViewHolder kept as the row's
 * tag. Each checkbox carries its current SpinnerItem as its own tag, so a click writes the new
 * checked state straight back into that item.
 */
package com.telnovan.nspandroidapp;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

public class CheckListAdapter extends ArrayAdapter<SpinnerItem>{

    Context context;
    private ArrayList<SpinnerItem> spinnerList;

    public CheckListAdapter(Context context, int textViewResourceId, ArrayList<SpinnerItem> spinnerList) {
        super(context, textViewResourceId, spinnerList);
        this.context = context;

        // A new list holding the same SpinnerItem objects. getView reads rows from it, and because
        // the objects are shared, click changes reach the caller's items.
        this.spinnerList = new ArrayList<SpinnerItem>();
        this.spinnerList.addAll(spinnerList);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        Log.v("ConvertView", String.valueOf(position));

        if (convertView == null) {

            LayoutInflater vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = vi.inflate(R.layout.check_list_box, null);
            holder = new ViewHolder();

            holder.code = (TextView) convertView.findViewById(R.id.chk_text);
            holder.name = (CheckBox) convertView.findViewById(R.id.checkBox1);
            convertView.setTag(holder);

            // Attached once per inflated row. It finds its item through the checkbox tag, which
            // getView resets on every bind, so a recycled row updates the item it currently shows.
            holder.name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v;
                    SpinnerItem chkdet = (SpinnerItem) cb.getTag();

                    chkdet.set_selected(cb.isChecked());
                }
            });


        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SpinnerItem sp = spinnerList.get(position);

        holder.code.setText(" (" + sp.getVal() + ")");
        holder.name.setText(sp.getText());
        // The checked state is restored from the item on every bind, so a recycled row never keeps
        // the previous item's check.
        holder.name.setChecked(sp.is_selected());
        holder.name.setTag(sp);


        return convertView;

    }

    private class ViewHolder {
        TextView code;
        CheckBox name;
    }

}
