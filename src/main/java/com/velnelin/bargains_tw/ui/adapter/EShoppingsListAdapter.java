/*
 * Renders each EShoppingItem as a row with id, title, image, optional start and end times, an
 * on-sale marker, a colored countdown, categories, pageviews and a favourite icon. A start or end
 * value of -1 means that time is absent, and the row hides or reshapes the matching views. An item
 * without an image URL gets a default drawable picked by position. A favourite tap goes through
 * the host activity, chosen by its simple class name, to its page-1 fragment cast to
 * EShoppingsListFragment, and calls toggleFave there with the row, the position and this list.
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
import com.velnelin.bargains_tw.misc.EShoppingItem;
import com.velnelin.bargains_tw.ui.MainActivity;
import com.velnelin.bargains_tw.ui.eshoppings.EShoppingsListFragment;
import com.velnelin.bargains_tw.ui.global_search.GlobalSearchResultsActivity;
import com.velnelin.bargains_tw.util.Configs;
import com.velnelin.bargains_tw.util.UIUtils;
import com.velnelin.bargains_tw.util.UImageLoader;

import java.util.ArrayList;

/**
 * A custom ArrayAdapter class renders all eshopping items.
 * 
 * @see com.velnelin.bargains_tw.misc.EShoppingItem
 * @see android.widget.ArrayAdapter
 */
public class EShoppingsListAdapter extends ArrayAdapter<EShoppingItem> {

    private Context context;
    private int resourceLayoutId;
    /**
     * The same list is passed to super and to toggleFave.
     */
    private ArrayList<EShoppingItem> eShoppingItems = null;

    /**
     * One loader per adapter, reused for every row.
     */
    private UImageLoader uImageLoader;

    public EShoppingsListAdapter(Context context, int textViewResourceId, ArrayList<EShoppingItem> objects) {
        super(context, textViewResourceId, objects);

        this.context = context;
        this.resourceLayoutId = textViewResourceId;
        this.eShoppingItems = objects;

        this.uImageLoader = new UImageLoader(this.context);
    }

    /**
     * position must be final for the favourite listener to capture it.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        EShoppingItemHolder holder;

        // Initiate or recycle cached ConvertView
        if (convertView == null) {
            // Needs an Activity context for the inflater cast.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            convertView = inflater.inflate(resourceLayoutId, parent, false);

            holder = new EShoppingItemHolder();
            holder.eshoppings_item_eid = (TextView)convertView.findViewById(R.id.eshoppings_item_eid);
            holder.eshoppings_item_title = (TextView)convertView.findViewById(R.id.eshoppings_item_title);
            holder.eshoppings_item_image = (ImageView)convertView.findViewById(R.id.eshoppings_item_image);
            holder.eshoppings_item_start = (TextView)convertView.findViewById(R.id.eshoppings_item_start);
            holder.eshoppings_item_on_sale = (TextView)convertView.findViewById(R.id.eshoppings_item_on_sale);
            holder.eshoppings_item_end = (TextView)convertView.findViewById(R.id.eshoppings_item_end);
            holder.eshoppings_item_countdown = (TextView)convertView.findViewById(R.id.eshoppings_item_countdown);
            holder.eshoppings_item_end_label = (TextView)convertView.findViewById(R.id.eshoppings_item_end_label);
            holder.eshoppings_item_category = (TextView)convertView.findViewById(R.id.eshoppings_item_category);
            holder.eshoppings_item_pageviews = (TextView)convertView.findViewById(R.id.eshoppings_item_pageviews);
            holder.eshoppings_item_fave = (ImageView)convertView.findViewById(R.id.eshoppings_item_fave);

            // The cached holder lets recycled rows skip eleven findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (EShoppingItemHolder)convertView.getTag();
        }

        EShoppingItem eShoppingItem = eShoppingItems.get(position);

        // Set fields in ListView
        holder.eshoppings_item_eid.setText(eShoppingItem.getID());
        holder.eshoppings_item_title.setText(eShoppingItem.getTitle());
        // With a URL the loader fetches the image; without one, a placeholder cycles by position,
        // so with 5 defaults position 7 uses index 2.
        if (eShoppingItem.getImageUrl() != null) {
            uImageLoader.initImageLoader(Configs.LOAD_IMAGE.LISTVIEW);
            uImageLoader.getInstance().displayImage(eShoppingItem.getImageUrl(),
                                                    holder.eshoppings_item_image,
                                                    uImageLoader.getOptions(),
                                                    uImageLoader.getImageLoadingListener());
        } else {
            holder.eshoppings_item_image.setImageDrawable(
                   context.getResources().getDrawable(Configs.LIST_DEFAULT_IMAGES[position % Configs.LIST_DEFAULT_IMAGES.length]));
        }

        // -1 marks a missing start. With a start, the date and time are shown and the on-sale
        // marker is hidden; without one, the start view is hidden and the marker shows only when
        // the item is ALREADY_START.
        if (eShoppingItem.getDateStart() != -1) {
            holder.eshoppings_item_start.setText(UIUtils.getDateTimeString(eShoppingItem.getDateStart()));
            holder.eshoppings_item_start.setVisibility(View.VISIBLE);
            // The marker is hidden explicitly because a recycled row may have shown it.
            holder.eshoppings_item_on_sale.setVisibility(View.GONE);
        } else {
            // No starting datetime
            holder.eshoppings_item_start.setVisibility(View.GONE);

            // Diplay other icon if it is always on sale (no start & end datetime)
            if (eShoppingItem.getIsStart() == Configs.IS_START.ALREADY_START) {
                holder.eshoppings_item_on_sale.setVisibility(View.VISIBLE);
            } else {
                holder.eshoppings_item_on_sale.setVisibility(View.GONE);
            }
        }

        // With an end time, both the value and its label are shown, formatted with the time of
        // day.
        if (eShoppingItem.getDateEnd() != -1) {
            holder.eshoppings_item_end.setText(UIUtils.getDateTimeString(eShoppingItem.getDateEnd()));
            holder.eshoppings_item_end.setVisibility(View.VISIBLE);
            holder.eshoppings_item_end_label.setVisibility(View.VISIBLE);
        } else {
            // No ending datetime
            holder.eshoppings_item_end.setVisibility(View.INVISIBLE);
            holder.eshoppings_item_end_label.setVisibility(View.GONE);
        }

        // Each known state sets its own countdown color; other states keep whatever color the
        // recycled row had.
        switch (eShoppingItem.getIsStart()) {
            case NOT_START:
                holder.eshoppings_item_countdown.setTextColor(
                        context.getResources().getColor(R.color.DarkGreen));

                break;
            case ALREADY_START:
                holder.eshoppings_item_countdown.setTextColor(
                        context.getResources().getColor(R.color.FireBrick));

                break;
            case ALREADY_END:
                holder.eshoppings_item_countdown.setTextColor(
                        context.getResources().getColor(R.color.DarkBlue));

                break;
            default:
                break;
        }

        holder.eshoppings_item_countdown.setText(eShoppingItem.getCountdownDays());
        // Visibility is reset on every bind so the countdown always shows.
        holder.eshoppings_item_countdown.setVisibility(View.VISIBLE);
        holder.eshoppings_item_category.setText(eShoppingItem.getCategories());
        holder.eshoppings_item_pageviews.setText(context.getString(R.string.pageviews) + Integer.toString(eShoppingItem.getPageviews()));
        holder.eshoppings_item_fave.setImageResource(eShoppingItem.getFaveResourceId());

        // A final copy of the row is needed by the listener.
        final View rowView = convertView;
        // Replaced on every bind, so the listener always uses the current position.
        holder.eshoppings_item_fave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dispatch depends on the host's simple class name, and other hosts ignore the
                // tap; both branches assume page 1 holds an EShoppingsListFragment.
                if (context.getClass().getSimpleName().equals("MainActivity")) {
                    ((EShoppingsListFragment)(((MainActivity)context)
                            .getFragmentByPosition(1))).toggleFave(context, rowView, position, eShoppingItems);
                } else if (context.getClass().getSimpleName().equals("GlobalSearchResultsActivity")) {
                    ((EShoppingsListFragment)(((GlobalSearchResultsActivity)context)
                            .getFragmentByPosition(1))).toggleFave(context, rowView, position, eShoppingItems);
                }
            }
        });

        return convertView;
    }

    /**
     * Static holder class
     */
    static class EShoppingItemHolder {
        /**
         * View references looked up once per inflated row.
         */
        TextView eshoppings_item_eid;
        TextView eshoppings_item_title;
        ImageView eshoppings_item_image;
        TextView eshoppings_item_start;
        TextView eshoppings_item_on_sale;
        TextView eshoppings_item_end;
        TextView eshoppings_item_countdown;
        TextView eshoppings_item_end_label;
        TextView eshoppings_item_category;
        TextView eshoppings_item_pageviews;
        ImageView eshoppings_item_fave;
    }
}
