/*
 * Fills a list with announcement rows, each showing a version and a formatted publish date.
 * getView reuses recycled rows through a tag-stored holder. The context must be an Activity,
 * because the inflater is obtained by casting it.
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
import com.velnelin.bargains_tw.misc.AnnouncementItem;
import com.velnelin.bargains_tw.util.UIUtils;

import java.util.ArrayList;

/**
 * A custom ArrayAdapter class renders all announcement items.
 * 
 * @see com.velnelin.bargains_tw.misc.AnnouncementItem
 * @see android.widget.ArrayAdapter
 */
public class AnnouncementListAdapter extends ArrayAdapter<AnnouncementItem> {

    private Context context;
    private int resourceLayoutId;
    /**
     * The same list is given to super, so the count ArrayAdapter reports matches what
     * get(position) reads here.
     */
    private ArrayList<AnnouncementItem> announcementItems = null;

    public AnnouncementListAdapter(Context context, int textViewResourceId, ArrayList<AnnouncementItem> objects) {
        super(context, textViewResourceId, objects);

        this.context = context;
        this.resourceLayoutId = textViewResourceId;
        this.announcementItems = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AnnouncementItemHolder holder;
        View row = convertView;

        // Initiate or recycle cached ConvertView
        if (row == null) {
            // Throws ClassCastException if the adapter was built with a non-Activity context.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(resourceLayoutId, parent, false);

            holder = new AnnouncementItemHolder();
            holder.announcement_item_version = (TextView)row.findViewById(R.id.announcement_item_version);
            holder.announcement_item_published_at = (TextView)row.findViewById(R.id.announcement_item_published_at);

            // Storing the holder as the tag lets recycled rows skip the findViewById lookups.
            row.setTag(holder);
        } else {
            holder = (AnnouncementItemHolder)row.getTag();
        }

        // Every bind rewrites both fields, so a recycled row never shows stale text.
        AnnouncementItem announcementItem = announcementItems.get(position);

        // Set fields in ListView
        holder.announcement_item_version.setText(announcementItem.getVersion());
        // UIUtils turns the stored publish time into the displayed date text.
        holder.announcement_item_published_at.setText(UIUtils.getDateString(announcementItem.getPublishedAt()));

        return row;
    }

    /**
     * Static holder class
     */
    static class AnnouncementItemHolder {
        /**
         * The two text views of an announcement row.
         */
        TextView announcement_item_version;
        TextView announcement_item_published_at;
    }
}
