/*
 * Adapter that shows each string of a list in one row and highlights the rows whose selection flag
 * is set, using a red background with white text, or a transparent background with dark gray text
 * when the flag is off. The flags live in an array indexed like the items and fixed to the list's
 * size at construction, all off at the start. Callers flip a flag with setSelected, and the new
 * look only appears the next time getView draws that row. Rows are recycled through a tag-held
 * view holder, so each row is inflated only once.
 */
package com.velnelin.bargains_tw.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velnelin.bargains_tw.R;

import java.util.ArrayList;
import java.util.Arrays;

public class FilterAdapter extends ArrayAdapter<String> {

    private Context context;
    private int resourceLayoutId;
    private ArrayList<String> items = null;
    /**
     * One flag per item position, the same length as the items list when the adapter was built.
     */
    private Boolean[] selected;

    public FilterAdapter(Context context, int resourceLayoutId,
            ArrayList<String> items) {
        super(context, resourceLayoutId, items);
        this.context = context;
        this.resourceLayoutId = resourceLayoutId;
        this.items = items;
        selected = new Boolean[items.size()];
        // A new Boolean[] holds nulls, and highlightItem compares with == true, which unboxes the
        // value and would throw on null. Filling with false prevents that.
        Arrays.fill(selected, false);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        MyAdapterHolder holder = null;

        if (row == null) {
            // The Context must be an Activity for this cast to work, because the inflater is taken
            // from the Activity.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(resourceLayoutId, parent, false);

            holder = new MyAdapterHolder();
            holder.filterItemText = (TextView) row.findViewById(R.id.filter_item_text);

            // The holder is kept on the row so a recycled row reuses its TextView without another
            // findViewById.
            row.setTag(holder);
        } else {
            holder = (MyAdapterHolder) row.getTag();
        }

        holder.filterItemText.setText(items.get(position));
        // Both colors are set on every call because a recycled row may still carry the highlight
        // of the position it showed before.
        highlightItem(position, row, holder);

        return row;
    }

    private void highlightItem(int position, View row, MyAdapterHolder holder) {
        if (selected[position] == true) {
            row.setBackgroundColor(context.getResources().getColor(R.color.FerrariRed));
            holder.filterItemText.setTextColor(context.getResources().getColor(R.color.White));
        } else {
            row.setBackgroundColor(context.getResources().getColor(R.color.Transparent));
            holder.filterItemText.setTextColor(context.getResources().getColor(R.color.DarkGray));
        }
    }

    /**
     * Only the flag changes here. Nothing redraws, so the highlight updates when the list next
     * calls getView for that position.
     */
    public void setSelected(int position, boolean value) {
        this.selected[position] = value;
    }

    public boolean getSelected(int position) {
        return this.selected[position];
    }

    private class MyAdapterHolder {
        TextView filterItemText;
    }
}
