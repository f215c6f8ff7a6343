/*
 * Renders each BargainItem as a row with id, title, image, start and end dates, a countdown
 * colored by start state, categories, places, pageviews and a favourite icon. A row gets its image
 * from UImageLoader when the item has a URL, or otherwise a default drawable picked by position. A
 * favourite tap goes through the host activity, chosen by its simple class name, to its page-0
 * fragment cast to BargainsListFragment. That fragment's toggleFave receives the row view, the
 * position and this adapter's list.
 */
package com.velnelin.bargains_tw.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnelin.bargains_tw.R;
import com.velnelin.bargains_tw.misc.BargainItem;
import com.velnelin.bargains_tw.ui.MainActivity;
import com.velnelin.bargains_tw.ui.bargains.BargainsListFragment;
import com.velnelin.bargains_tw.ui.global_search.GlobalSearchResultsActivity;
import com.velnelin.bargains_tw.util.Configs;
import com.velnelin.bargains_tw.util.UIUtils;
import com.velnelin.bargains_tw.util.UImageLoader;

import java.util.ArrayList;

/**
 * A custom ArrayAdapter class renders all bargain items.
 * 
 * @see com.velnelin.bargains_tw.misc.BargainItem
 * @see android.widget.ArrayAdapter
 */
public class BargainsListAdapter extends ArrayAdapter<BargainItem> {

    private Context context;
    private int resourceLayoutId;
    /**
     * The same list is passed to super, and toggleFave receives it, so changes made there are seen
     * by this adapter.
     */
    private ArrayList<BargainItem> bargainItems = null;

    /**
     * One loader is created per adapter and reused for every row.
     */
    private UImageLoader uImageLoader;

    public BargainsListAdapter(Context context, int textViewResourceId, ArrayList<BargainItem> objects) {
        super(context, textViewResourceId, objects);

        this.context = context;
        this.resourceLayoutId = textViewResourceId;
        this.bargainItems = objects;

        this.uImageLoader = new UImageLoader(this.context);
    }

    /**
     * position is final because the favourite click listener captures it.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        BargainItemHolder holder;

        // Initiate or recycle cached ConvertView
        if (convertView == null) {
            // Requires an Activity context; the cast fails otherwise.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            convertView = inflater.inflate(resourceLayoutId, parent, false);

            holder = new BargainItemHolder();
            holder.bargains_item_bid = (TextView)convertView.findViewById(R.id.bargains_item_bid);
            holder.bargains_item_title = (TextView)convertView.findViewById(R.id.bargains_item_title);
            holder.bargains_item_image = (ImageView)convertView.findViewById(R.id.bargains_item_image);
            holder.bargains_item_start = (TextView)convertView.findViewById(R.id.bargains_item_start);
            holder.bargains_item_end = (TextView)convertView.findViewById(R.id.bargains_item_end);
            holder.bargains_item_countdown = (TextView)convertView.findViewById(R.id.bargains_item_countdown);
            holder.bargains_item_category = (TextView)convertView.findViewById(R.id.bargains_item_category);
            holder.bargains_item_place = (TextView)convertView.findViewById(R.id.bargains_item_place);
            holder.bargains_item_pageviews = (TextView)convertView.findViewById(R.id.bargains_item_pageviews);
            holder.bargains_item_fave = (ImageView)convertView.findViewById(R.id.bargains_item_fave);

            // The holder is cached on the row so recycled views skip ten findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (BargainItemHolder)convertView.getTag();
        }

        BargainItem bargainItem = bargainItems.get(position);

        // Set fields in ListView
        holder.bargains_item_bid.setText(bargainItem.getID());
        holder.bargains_item_title.setText(bargainItem.getTitle());
        if (bargainItem.getImageUrl() != null) {
            // The loader is re-initialised with the list-view configuration before each display
            // call, then the image loads into this row's view.
            uImageLoader.initImageLoader(Configs.LOAD_IMAGE.LISTVIEW);
            uImageLoader.getInstance().displayImage(bargainItem.getImageUrl(),
                                                    holder.bargains_item_image,
                                                    uImageLoader.getOptions(),
                                                    uImageLoader.getImageLoadingListener());
        } else {
            // Without a URL the placeholder cycles by position; with 5 default images, position 7
            // gets index 7 % 5 = 2.
            holder.bargains_item_image.setImageDrawable(
                    context.getResources().getDrawable(Configs.LIST_DEFAULT_IMAGES[position % Configs.LIST_DEFAULT_IMAGES.length]));
        }
        holder.bargains_item_start.setText(UIUtils.getDateString(bargainItem.getDateStart()));
        holder.bargains_item_end.setText(UIUtils.getDateString(bargainItem.getDateEnd()));
        // Each known state sets its own color; the default branch leaves the color unchanged, so a
        // recycled row would keep its previous color.
        switch (bargainItem.getIsStart()) {
            case NOT_START:
                holder.bargains_item_countdown.setTextColor(
                        context.getResources().getColor(R.color.DarkGreen));

                break;
            case ALREADY_START:
                holder.bargains_item_countdown.setTextColor(
                        context.getResources().getColor(R.color.FireBrick));

                break;
            case ALREADY_END:
                holder.bargains_item_countdown.setTextColor(
                        context.getResources().getColor(R.color.DarkBlue));

                break;
            default:
                break;
        }
        // The countdown text comes ready-made from the item.
        holder.bargains_item_countdown.setText(bargainItem.getCountdownDays());
        holder.bargains_item_category.setText(bargainItem.getCategories());
        holder.bargains_item_place.setText(bargainItem.getPlaces());
        // The pageviews label resource is concatenated directly with the count.
        holder.bargains_item_pageviews.setText(context.getString(R.string.pageviews) + Integer.toString(bargainItem.getPageviews()));
        holder.bargains_item_fave.setImageResource(bargainItem.getFaveResourceId());

        // A final copy of the row is needed so the listener can hand it to toggleFave.
        final View rowView = convertView;
        // A new listener is set on every bind and replaces the old one, so a recycled row always
        // refers to its current position.
        holder.bargains_item_fave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dispatch depends on the host's simple class name; any other host makes the tap
                // do nothing. Both branches assume page 0 holds a BargainsListFragment.
                if (context.getClass().getSimpleName().equals("MainActivity")) {
                    ((BargainsListFragment)(((MainActivity)context)
                            .getFragmentByPosition(0))).toggleFave(context, rowView, position, bargainItems);
                } else if (context.getClass().getSimpleName().equals("GlobalSearchResultsActivity")) {
                    ((BargainsListFragment)(((GlobalSearchResultsActivity)context)
                            .getFragmentByPosition(0))).toggleFave(context, rowView, position, bargainItems);
                }
            }
        });

        return convertView;
    }

    /**
     * Static holder class
     */
    static class BargainItemHolder {
        /**
         * View references found once per inflated row, then rebound on every getView call.
         */
        TextView bargains_item_bid;
        TextView bargains_item_title;
        ImageView bargains_item_image;
        TextView bargains_item_start;
        TextView bargains_item_end;
        TextView bargains_item_countdown;
        TextView bargains_item_category;
        TextView bargains_item_place;
        TextView bargains_item_pageviews;
        ImageView bargains_item_fave;
    }
}
