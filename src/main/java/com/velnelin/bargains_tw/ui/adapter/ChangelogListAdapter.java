/*
 * Fills a list with changelog rows showing a version and a formatted release date. getView reuses
 * recycled rows through a holder kept in the view tag. The context must be an Activity for the
 * inflater cast to succeed.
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
import com.velnelin.bargains_tw.misc.ChangelogItem;
import com.velnelin.bargains_tw.util.UIUtils;

import java.util.ArrayList;

/**
 * A custom ArrayAdapter class renders all changelog items.
 * 
 * @see com.velnelin.bargains_tw.misc.ChangelogItem
 * @see android.widget.ArrayAdapter
 */
public class ChangelogListAdapter extends ArrayAdapter<ChangelogItem> {

    private Context context;
    private int resourceLayoutId;
    /**
     * Shared with super, so the adapter's count and the get(position) lookup use the same list.
     */
    private ArrayList<ChangelogItem> changelogItems = null;

    public ChangelogListAdapter(Context context, int textViewResourceId, ArrayList<ChangelogItem> objects) {
        super(context, textViewResourceId, objects);

        this.context = context;
        this.resourceLayoutId = textViewResourceId;
        this.changelogItems = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChangelogItemHolder holder;
        View row = convertView;

        // Initiate or recycle cached ConvertView
        if (row == null) {
            // A non-Activity context causes a ClassCastException here.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(resourceLayoutId, parent, false);

            holder = new ChangelogItemHolder();
            holder.changelog_item_version = (TextView)row.findViewById(R.id.changelog_item_version);
            holder.changelog_item_released_at = (TextView)row.findViewById(R.id.changelog_item_released_at);

            // The tag keeps the looked-up views with the row, so a recycled row reuses them.
            row.setTag(holder);
        } else {
            holder = (ChangelogItemHolder)row.getTag();
        }

        // Both fields are rewritten on every bind, which clears leftovers from the row's previous
        // item.
        ChangelogItem changelogItem = changelogItems.get(position);

        // Set fields in ListView
        holder.changelog_item_version.setText(changelogItem.getVersion());
        // The release time is formatted as a date only, by UIUtils.
        holder.changelog_item_released_at.setText(UIUtils.getDateString(changelogItem.getReleasedAt()));

        return row;
    }

    /**
     * Static holder class
     */
    static class ChangelogItemHolder {
        /**
         * The two text views of a changelog row.
         */
        TextView changelog_item_version;
        TextView changelog_item_released_at;
    }
}
