/*
 * Shows a tabbed dialog for choosing one sort order and several source and category entries,
 * keeping those choices in SharedPreferences. onAttach keeps the host activity as the refresh
 * listener. onCreate builds the row lists and adapters through initFilter, then marks rows from
 * the stored preference values. onCreateDialog builds the AlertDialog, whose tab contents come
 * from createTabContent; onStart then rewires the neutral button. On confirm, the adapters'
 * selection flags are written back under three preference keys and the listener is told to
 * refresh; subclasses must set those keys in their constructor, before onCreate reads them.
 */
package com.velnelin.bargains_tw.ui.filter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.velnelin.bargains_tw.R;
import com.velnelin.bargains_tw.misc.EShoppingCategories;
import com.velnelin.bargains_tw.misc.EShoppingSources;
import com.velnelin.bargains_tw.ui.adapter.FilterAdapter;
import com.velnelin.bargains_tw.util.ParserUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EShoppingsFilterTemplateFragment extends DialogFragment implements TabHost.TabContentFactory{

    protected static final String LOG_TAG = EShoppingsFilterTemplateFragment.class.getSimpleName();

    //used for Activity instance when Fragment Attach to onCreate
    protected Activity mActivity;
    /**
     * Reference to this fragment, used inside the anonymous button listeners to reach getDialog().
     */
    protected EShoppingsFilterTemplateFragment fragment;

    /**
     * Set in onAttach and called once the confirm button has applied the new preference values.
     */
    protected RefreshFragmentListener mListener;

    /**
     * The host activity must implement this, or onAttach throws.
     */
    public interface RefreshFragmentListener {
        void refreshEShoppingsListFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A failed cast is rethrown with a message naming the activity, so a host without this
            // interface fails as soon as it attaches.
            mListener = (RefreshFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement RefreshFragmentListener");
        }
    }

    //SharedPreferences
    protected SharedPreferences prefs;
    /**
     * Preference key names; these stay null here and are assigned by subclass constructors, then
     * read in onCreate and in the confirm handler.
     */
    protected String sharedPreferencesOrderBy;
    protected String sharedPreferencesSourceFilter;
    protected String sharedPreferencesCategoryFilter;

    /**
     * Stays true until initFilter has built every list and adapter; while true, onCreate dismisses
     * the fragment instead of showing it.
     */
    protected boolean isFirstStart = true;
    /**
     * Set by subclass constructors and read in initFilter and onCreateDialog when picking resource
     * strings.
     */
    boolean isFave;
    /**
     * Set to 0, 1 or 2 by the tab change listener, depending on the tab id.
     */
    protected int selectedTab = 0;
    /**
     * Title and alias lists are parallel: index i in a title list and index i in the matching
     * alias list describe the same row, and adapter positions map to aliases by that index.
     */
    protected ArrayList<String> filterOrderByTitle;
    protected ArrayList<String> filterOrderByAlias;
    protected ArrayList<String> filterSourcesTitle;
    protected ArrayList<String> filterSourcesAlias;
    protected ArrayList<String> filterCategoriesTitle;
    protected ArrayList<String> filterCategoriesAlias;
    protected FilterAdapter orderByAdapter;
    protected FilterAdapter sourceAdapter;
    protected FilterAdapter categoryAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        mActivity = getActivity();
        prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        fragment = this;

        // initFilter returns early, leaving isFirstStart true, when either info list is empty.
        if(isFirstStart)
            initFilter(mActivity);
        // Without the source and category info there is nothing to choose from yet, so no dialog.
        if(isFirstStart){
            setShowsDialog(false);
            dismiss();
            return;
        }

        // Selected orderBy from Preferences
        String orderBy = prefs.getString(sharedPreferencesOrderBy, "newest");
        String placeFilter = prefs.getString(sharedPreferencesSourceFilter, "");
        String categoryFilter = prefs.getString(sharedPreferencesCategoryFilter, "");

        // check orderBy selected
        orderByAdapter.setSelected(filterOrderByAlias.indexOf("newest"), orderBy.equals("newest"));
        orderByAdapter.setSelected(filterOrderByAlias.indexOf("starttime"), orderBy.equals("starttime"));
        orderByAdapter.setSelected(filterOrderByAlias.indexOf("endtime"), orderBy.equals("endtime"));

        // check source selected
        List<String> source_index = Arrays.asList(ParserUtils.splitComma(placeFilter));
        for (int i=0; i<filterSourcesAlias.size(); i++){
            // indexOf returns -1 when the alias is absent, so the row is unmarked.
            sourceAdapter.setSelected(i, !(source_index.indexOf(filterSourcesAlias.get(i)) == -1));
        }

        // check category selected
        List<String> category_index = Arrays.asList(ParserUtils.splitComma(categoryFilter));
        for (int i=0; i<filterCategoriesAlias.size(); i++){
            categoryAdapter.setSelected(i, !(category_index.indexOf(filterCategoriesAlias.get(i)) == -1));
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        // One editor per dialog: puts are only staged, and nothing reaches the preferences unless
        // the confirm button calls apply, so cancel leaves them unchanged.
        final SharedPreferences.Editor editor = prefs.edit();

        LayoutInflater inflater = mActivity.getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        final View dialogView = inflater.inflate(R.layout.filter_fragment, null);
        builder.setView(dialogView)
                // Add action buttons
                .setNeutralButton(R.string.filterbutton_restore_default, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // listener set in onStart() to override default
                    }
                })
                .setNegativeButton(R.string.filterbutton_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        fragment.getDialog().cancel();
                    }
                })
                .setPositiveButton(R.string.filterbutton_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Save selected orderBy into Preferences
                        String selectedOrderBy = "";
                        if(orderByAdapter.getSelected(filterOrderByAlias.indexOf("newest")))
                            selectedOrderBy = "newest";
                        else if(orderByAdapter.getSelected(filterOrderByAlias.indexOf("starttime")))
                            selectedOrderBy = "starttime";
                        else if(orderByAdapter.getSelected(filterOrderByAlias.indexOf("endtime")))
                            selectedOrderBy = "endtime";
                        else
                            Log.e(LOG_TAG, "orderBy has no value or value other than supported");

                        editor.putString(sharedPreferencesOrderBy, selectedOrderBy);

                        // Save selected source into Preferences
                        ArrayList<String> alias = new ArrayList<String>();
                        for(int i = 0; i < filterSourcesAlias.size(); i++)
                            if(sourceAdapter.getSelected(i))
                                alias.add(filterSourcesAlias.get(i));

                        // Produces the comma-joined form that onCreate splits when the dialog is
                        // next created.
                        String selectedSource = ParserUtils.joinString(alias, ",");
                        editor.putString(sharedPreferencesSourceFilter, selectedSource);

                        // Save selected category into Preferences
                        ArrayList<String> category = new ArrayList<String>();
                        for(int i = 0; i < filterCategoriesAlias.size(); i++)
                            if(categoryAdapter.getSelected(i))
                                category.add(filterCategoriesAlias.get(i));

                        String selectedCategory = ParserUtils.joinString(category, ",");
                        editor.putString(sharedPreferencesCategoryFilter, selectedCategory);

                        //commit all the preference changes at once
                        editor.apply();

                        // refresh EShoppings list
                        mListener.refreshEShoppingsListFragment();
                    }
                });

        //get filter_desc from resource
        final TextView filterDesc = (TextView)dialogView.findViewById(R.id.filter_desc);
        if(!isFave){
            filterDesc.setText(R.string.filter_sort_desc);
        } else {
            filterDesc.setText(R.string.filter_sort_desc);
        }

        final TabHost tabHost = (TabHost)dialogView.findViewById(R.id.filter_tabhost);
        // A TabHost obtained through findViewById must be set up before tabs are added.
        tabHost.setup();

        // Tab contents come from createTabContent, keyed by these tag strings, which must match
        // the tags tested there and in the change listener.
        tabHost.addTab(tabHost.newTabSpec("filter_orderBy")
                .setIndicator(getResources().getString(R.string.filter_sort))
                .setContent(this));
        tabHost.addTab(tabHost.newTabSpec("filter_category")
                .setIndicator(getResources().getString(R.string.filter_category))
                .setContent(this));

        // Keeps the description text and selectedTab in step with the tab the user picks.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {

                if (tabId.equals("filter_orderBy")) {
                    selectedTab = 0;
                    filterDesc.setText(R.string.filter_sort_desc);
                }
                else if (tabId.equals("filter_source")) {
                    selectedTab = 1;
                    filterDesc.setText(R.string.filter_source_desc);
                }
                else if (tabId.equals("filter_category")) {
                    selectedTab = 2;
                    filterDesc.setText(R.string.filter_category_desc);
                }
            }
        });

        // style tab titles: color, smaller text size and background
        TabWidget tabWidget = tabHost.getTabWidget();
        // Restyles each tab indicator; a child without a standard title view keeps its default
        // look.
        for(int i = 0;i < tabWidget.getChildCount();i++) {
            View v = tabWidget.getChildAt(i);
            TextView tv = (TextView) v.findViewById(android.R.id.title);
            if(tv != null) {
                tv.setTextColor(getResources().getColorStateList(R.color.filter_fragment_tab_text_bargain_tw));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                v.setBackgroundResource(R.drawable.tab_indicator_bargain_tw);
            }
        }
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog is null when the fragment does not show a dialog, as on the early-dismiss path
        // in onCreate, and the dialog's buttons exist only once it is shown, so this is done here
        // rather than in onCreateDialog.
        AlertDialog dialog = (AlertDialog)getDialog();
        if (dialog != null)
        {
            Button restoreDefaultButton = dialog.getButton(Dialog.BUTTON_NEUTRAL);
            restoreDefaultButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view) {
                    // check default orderBy and no source & category selected
                    orderByAdapter.setSelected(filterOrderByAlias.indexOf("newest"), true);
                    orderByAdapter.setSelected(filterOrderByAlias.indexOf("starttime"), false);
                    orderByAdapter.setSelected(filterOrderByAlias.indexOf("endtime"), false);
                    orderByAdapter.notifyDataSetChanged();

                    for (int i=0; i<filterSourcesAlias.size(); i++){
                        sourceAdapter.setSelected(i, false);
                    }
                    sourceAdapter.notifyDataSetChanged();

                    for (int i=0; i<filterCategoriesAlias.size(); i++){
                        categoryAdapter.setSelected(i, false);
                    }
                    categoryAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public View createTabContent (String tag) {
        // Each call creates a new ListView; a tag other than the three handled ones returns an
        // empty list.
        ListView listView = new ListView(mActivity);

        if (tag.equals("filter_orderBy")) {
            // return sort listView adapter
            listView.setAdapter(orderByAdapter);
            listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

            // set onclick listener for sort listView
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Single choice selection for orderBy listView
                    for(int i=0; i < filterOrderByAlias.size(); i++){
                        if(i == position)
                            orderByAdapter.setSelected(i, true);
                        else
                            orderByAdapter.setSelected(i, false);
                    }
                    orderByAdapter.notifyDataSetChanged();
                }
            });
        } else if (tag.equals("filter_source")) {
            // return source listView adapter
            listView.setAdapter(sourceAdapter);
            listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);

            // set onclick listener for source listView
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Toggles the clicked row's flag, so a second click clears it.
                    sourceAdapter.setSelected(position, !sourceAdapter.getSelected(position));
                    sourceAdapter.notifyDataSetChanged();
                }
            });
        } else if (tag.equals("filter_category")) {
            // return category listView adapter
            listView.setAdapter(categoryAdapter);
            listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);

            // set onclick listener for category listView
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    categoryAdapter.setSelected(position, !categoryAdapter.getSelected(position));
                    categoryAdapter.notifyDataSetChanged();
                }
            });
        }
        return listView;
    }

    /**
     * The parameter shadows the mActivity field.
     */
    protected void initFilter(Activity mActivity){
        // skip init while sources or categories are empty
        if (EShoppingSources.info.size() == 0 || EShoppingCategories.info.size() == 0){
            return;
        }

        /**--------------------------------------------------------------------------------------
         *                                     Unchanged content
         * ---------------------------------------------------------------------------------------*/
        filterOrderByTitle = new ArrayList<String>();
        if(!isFave) filterOrderByTitle.add(mActivity.getResources().getString(R.string.filter_sort_newest));
        else filterOrderByTitle.add(mActivity.getResources().getString(R.string.filter_sort_newest));
        filterOrderByTitle.add(mActivity.getResources().getString(R.string.filter_sort_starttime));
        filterOrderByTitle.add(mActivity.getResources().getString(R.string.filter_sort_endtime));

        // init alias for orderBy
        filterOrderByAlias = new ArrayList<String>();
        filterOrderByAlias.add("newest");
        filterOrderByAlias.add("starttime");
        filterOrderByAlias.add("endtime");

        /** --------------------------------------------------------------------------------------
         *                                     Changeable content
         * ---------------------------------------------------------------------------------------*/
        // generate source titles and aliases from EShoppingSources, except 'all'
        filterSourcesTitle = new ArrayList<String>();
        filterSourcesAlias = new ArrayList<String>();
        // Index 0 is skipped, and so is any entry whose "alias" value is "all"; four entries yield
        // at most three rows, each taking its "title" and "alias" map values.
        for(int i=1; i< EShoppingSources.info.size(); i++){
            if(!EShoppingSources.info.get(i).get("alias").equals("all")) {
                filterSourcesTitle.add(EShoppingSources.info.get(i).get("title"));
                filterSourcesAlias.add(EShoppingSources.info.get(i).get("alias"));
            }
        }

        // generate category titles and aliases from EShoppingCategories, except 'all'
        filterCategoriesTitle = new ArrayList<String>();
        filterCategoriesAlias = new ArrayList<String>();
        for(int i=1; i< EShoppingCategories.info.size(); i++){
            if(!EShoppingCategories.info.get(i).get("alias").equals("all")) {
                filterCategoriesTitle.add(EShoppingCategories.info.get(i).get("title"));
                filterCategoriesAlias.add(EShoppingCategories.info.get(i).get("alias"));
            }
        }

        // set ListView adapters
        orderByAdapter = new FilterAdapter(mActivity, R.layout.filter_list_item, filterOrderByTitle);
        sourceAdapter = new FilterAdapter(mActivity, R.layout.filter_list_item, filterSourcesTitle);
        categoryAdapter = new FilterAdapter(mActivity, R.layout.filter_list_item, filterCategoriesTitle);

        /** --------------------------------------------------------------------------------------
         *                                  Initialization Ends
         * ---------------------------------------------------------------------------------------*/
        isFirstStart = false;
    }
}
