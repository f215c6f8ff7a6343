/*
 * Shows a three-tab dialog for choosing one sort order, any set of places and any set of
 * categories, and saves the choices to the default shared preferences under keys that subclass
 * constructors set. onCreate builds alias and title lists from BargainPlaces and
 * BargainCategories, wraps the titles in FilterAdapters, and restores each adapter's selection
 * flags from the stored strings. onCreateDialog inflates the layout and adds three tabs whose
 * lists come from createTabContent, and onStart rewires the restore-default button. Confirming
 * writes the selections back and asks the attached activity to refresh.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.velnelin.bargains_tw.R;
import com.velnelin.bargains_tw.misc.BargainCategories;
import com.velnelin.bargains_tw.misc.BargainPlaces;
import com.velnelin.bargains_tw.ui.adapter.FilterAdapter;
import com.velnelin.bargains_tw.util.ParserUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The lists and adapters stay null until initFilter finds both info tables non-empty.
 */
public class BargainsFilterTemplateFragment extends DialogFragment implements TabHost.TabContentFactory {
	protected static final String LOG_TAG = BargainsFilterTemplateFragment.class.getSimpleName();
	protected BargainsFilterTemplateFragment fragment;
	
	// Prefs
	protected String sharedPreferencesOrderBy;
	protected String sharedPreferencesPlaceFilter;
	protected String sharedPreferencesCategoryFilter;
	/**
	 * Opened in onCreate; both the restore in onCreate and the editor used by the confirm button
	 * go through it.
	 */
	protected SharedPreferences prefs;

	// Filter DataSet
	protected ArrayList<String> filterOrderByAlias;
	/**
	 * Index i of each alias list pairs with index i of its title list and with row i of its
	 * adapter; aliases are what get stored, titles what get shown.
	 */
	protected ArrayList<String> filterOrderByTitle;

	protected ArrayList<String> filterPlacesAlias;
	protected ArrayList<String> filterPlacesTitle;

	protected ArrayList<String> filterCategoriesAlias;
	protected ArrayList<String> filterCategoriesTitle;

	// Filter Adapters
	protected FilterAdapter orderByAdapter;
	protected FilterAdapter placeAdapter;
	protected FilterAdapter categoryAdapter;

	/**
	 * Stays true until initFilter has built the lists and adapters, so onCreate both builds them
	 * once and skips the dialog when they could not be built.
	 */
	protected boolean isFirstStart = true;
	boolean isFave;
	protected int selectedTab = 0;
	protected Activity mActivity;

	protected RefreshFragmentListener mListener;
	/**
	 * Implemented by the host activity and called after confirmed choices are written.
	 */
	public interface RefreshFragmentListener{
		public void refreshBargainsListFragment();
	}

	@Override
	public void onAttach(Activity activity) {	
	    super.onAttach(activity);
	    try {
	    	// The cast fails here, at attach time, instead of later when the confirm button calls
	    	// mListener.
	    	mListener = (RefreshFragmentListener) activity;
	    } catch (ClassCastException e) {
	    	throw new ClassCastException(activity.toString() + " must implement RefreshFragmentListener");
	    }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		mActivity = getActivity();
		prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
		fragment = this;
		
		// initFilter leaves isFirstStart true when either info table is empty, and the next check
		// acts on that outcome.
		if(isFirstStart){
			initFilter( mActivity );
		}
		// Without the place and category info there is nothing to choose from yet, so no dialog.
		if(isFirstStart){
			setShowsDialog(false);
			dismiss();
			return;
		}
		
		// Load filter settings
		
		String bargainsOrderBy = prefs.getString(sharedPreferencesOrderBy, "newest");
		String bargainsPlaceFilter = prefs.getString(sharedPreferencesPlaceFilter, "");
		String bargainsCategoryFilter = prefs.getString(sharedPreferencesCategoryFilter, "");

		// A stored value matching one of the three aliases makes exactly that row true; any other
		// value leaves all three false. For example, stored endtime gives rows 0 and 1 false and
		// row 2 true.
		orderByAdapter.setSelected(filterOrderByAlias.indexOf("newest"), bargainsOrderBy.equals("newest"));
		orderByAdapter.setSelected(filterOrderByAlias.indexOf("starttime"), bargainsOrderBy.equals("starttime"));
		orderByAdapter.setSelected(filterOrderByAlias.indexOf("endtime"), bargainsOrderBy.equals("endtime"));

		// Each place alias is marked selected only if it appears among the comma-separated parts,
		// so a stored alias no longer in the list is not written back on the next save.
		List<String> places = Arrays.asList(ParserUtils.splitComma(bargainsPlaceFilter));
		for( int i = 0; i < filterPlacesAlias.size(); i++){
			placeAdapter.setSelected(i, places.indexOf(filterPlacesAlias.get(i)) != -1);
		}

		List<String> categories = Arrays.asList(ParserUtils.splitComma(bargainsCategoryFilter));
		for( int i = 0; i < filterCategoriesAlias.size(); i++){
			categoryAdapter.setSelected(i, categories.indexOf(filterCategoriesAlias.get(i)) != -1);
		}

	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		// Get the layout inflater
		LayoutInflater inflater = mActivity.getLayoutInflater();
		// Pass null as the parent view because its going in the dialog layout
		final SharedPreferences.Editor editor = prefs.edit();
		View dialogView = inflater.inflate(R.layout.filter_fragment, null);

		// Build dialog
		builder
		.setView(dialogView)
		.setNeutralButton(R.string.filterbutton_restore_default, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Handled in onStart()
			}
		})
		.setNegativeButton(R.string.filterbutton_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Nothing is written to preferences and the listener is not called.
				fragment.getDialog().cancel();
			}
		})
		.setPositiveButton(R.string.filterbutton_confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Save OrderBy
				String orderBy = "";
				if( orderByAdapter.getSelected(filterOrderByAlias.indexOf("newest"))){
					orderBy = "newest";
				}else if( orderByAdapter.getSelected(filterOrderByAlias.indexOf("starttime"))){
					orderBy = "starttime";
				}else if( orderByAdapter.getSelected(filterOrderByAlias.indexOf("endtime"))){
					orderBy = "endtime";
				}else{
					Log.e(LOG_TAG, "orderBy has no value or value other than supported");
				}
				editor.putString(sharedPreferencesOrderBy, orderBy);
				
				//Save Places Filter
				ArrayList<String> places = new ArrayList<String>();
				for( int i = 0; i < filterPlacesAlias.size(); i++ ){
					if( placeAdapter.getSelected(i)){
						places.add(filterPlacesAlias.get(i));
					}
				}

				editor.putString(sharedPreferencesPlaceFilter, ParserUtils.joinString(places, ","));

				//Save Categories Filter
				ArrayList<String> categories = new ArrayList<String>();

				for( int i = 0; i < filterCategoriesAlias.size(); i++ ){
					if( categoryAdapter.getSelected(i)){
						categories.add(filterCategoriesAlias.get(i));
					}
				}
				editor.putString(sharedPreferencesCategoryFilter, ParserUtils.joinString(categories, ","));
				// apply() writes to disk in the background but updates the in-memory preferences
				// first, so reads made during the refresh below see the new values.
				editor.apply();
				
				mListener.refreshBargainsListFragment();
			}
		});
		
		TextView filterDesc = (TextView) dialogView.findViewById(R.id.filter_desc);
		if( !isFave){
			filterDesc.setText(R.string.filter_sort_desc);
		}else{
			filterDesc.setText(R.string.filter_sort_desc);
		}
		
		TabHost tabHost = (TabHost) dialogView.findViewById(R.id.filter_tabhost);
		// must call setup() when dynamically add tabs
		tabHost.setup();
		
		// Each tab uses this fragment as its content factory; these tags must match the strings
		// tested in createTabContent and in the tab change listener.
		tabHost.addTab(tabHost.newTabSpec("filter_orderBy").setIndicator(getResources().getString(R.string.filter_sort)).setContent(this));
		tabHost.addTab(tabHost.newTabSpec("filter_place").setIndicator(getResources().getString(R.string.filter_place)).setContent(this));
		tabHost.addTab(tabHost.newTabSpec("filter_category").setIndicator(getResources().getString(R.string.filter_category)).setContent(this));

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
			@Override
			public void onTabChanged(String tag){
				if( tag.equals("filter_orderBy") ){
					selectedTab = 0;
					filterDesc.setText(R.string.filter_sort_desc);
				}else if( tag.equals("filter_place") ){
					selectedTab = 1;
					filterDesc.setText(R.string.filter_place_desc);
				}else if( tag.equals("filter_category") ){
					selectedTab = 2;
					filterDesc.setText(R.string.filter_category_desc);
				}
			}
		});

		TabWidget tabWidget = tabHost.getTabWidget();
		for (int i = 0 ; i < tabWidget.getChildCount(); i++) {
			// style each tab's title and background
			View v = tabWidget.getChildAt(i);
			TextView tv = (TextView) v.findViewById(android.R.id.title);
			// Tabs whose indicator has no title view keep the default text and background.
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

		//Override Buttons
		final AlertDialog dialog = (AlertDialog) getDialog();
		if(dialog != null)
		{
			Button restoreDefaultButton = dialog.getButton(Dialog.BUTTON_NEUTRAL);
			// A listener set on the button itself replaces AlertDialog's own handler, which would
			// dismiss the dialog after the click; the dialog stays open showing the reset rows,
			// and nothing is saved unless the user confirms.
			restoreDefaultButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					//Restore filter to default settings
					orderByAdapter.setSelected(filterOrderByAlias.indexOf("newest"), true);
					orderByAdapter.setSelected(filterOrderByAlias.indexOf("starttime"), false);
					orderByAdapter.setSelected(filterOrderByAlias.indexOf("endtime"), false);
					
					orderByAdapter.notifyDataSetChanged();
					
					//Clean place Filter
					for( int i = 0; i < filterPlacesAlias.size(); i++ ){
						placeAdapter.setSelected(i, false);
					}
					
					placeAdapter.notifyDataSetChanged();
					
					//Clean category Filter
					for( int i = 0; i < filterCategoriesAlias.size(); i++ ){
						categoryAdapter.setSelected(i, false);
					}
					
					categoryAdapter.notifyDataSetChanged();
				}
			});   
		}
	}
	
	// builds the list shown as each tab's content
	@Override
	public View createTabContent(String tag) {
		// A new ListView is built per call; an unknown tag gets a list with no adapter.
		ListView listView = new ListView(mActivity);
		if( tag.equals("filter_orderBy")){
			listView.setAdapter(orderByAdapter);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			// Single choice is enforced by hand: clicking position 1 sets the flags to [false,
			// true, false].
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					for( int i = 0; i < filterOrderByAlias.size(); i++){
						if(i==position){
							orderByAdapter.setSelected(i, true);
						}else{
							orderByAdapter.setSelected(i, false);
						}
					}
					orderByAdapter.notifyDataSetChanged();
				}
			});
		}else if( tag.equals("filter_place")){
			listView.setAdapter(placeAdapter);
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					// Each click toggles the row, so a second click restores its earlier state.
					placeAdapter.setSelected(position, !placeAdapter.getSelected(position));
					placeAdapter.notifyDataSetChanged();
				}
			});
		}else if( tag.equals("filter_category")){
			listView.setAdapter(categoryAdapter);
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					categoryAdapter.setSelected(position, !categoryAdapter.getSelected(position));
					categoryAdapter.notifyDataSetChanged();
				}
			});
		}
		return listView;
	}
	
	protected void initFilter( Activity mActivity ){

		// Returning here leaves the lists and adapters unset and isFirstStart true.
		if(BargainPlaces.info.size() == 0 || BargainCategories.info.size() == 0) return;
		
		filterOrderByTitle = new ArrayList<String>();
		if( !isFave){
			filterOrderByTitle.add(mActivity.getResources().getString(R.string.filter_sort_newest));
		}else{
			filterOrderByTitle.add(mActivity.getResources().getString(R.string.filter_sort_newest));
		}
		filterOrderByTitle.add(mActivity.getResources().getString(R.string.filter_sort_starttime));
		filterOrderByTitle.add(mActivity.getResources().getString(R.string.filter_sort_endtime));

		filterOrderByAlias = new ArrayList<String>();
		filterOrderByAlias.add("newest");
		filterOrderByAlias.add("starttime");
		filterOrderByAlias.add("endtime");

		filterPlacesTitle = new ArrayList<String>();
		filterPlacesAlias = new ArrayList<String>();

		// Index 0 is skipped and any entry with alias all is left out, so only specific places
		// remain; both lists grow together to stay aligned.
		for( int i = 1; i < BargainPlaces.info.size(); i++ ){
			if(!BargainPlaces.info.get(i).get("alias").equals("all")){
				filterPlacesTitle.add(BargainPlaces.info.get(i).get("title"));
				filterPlacesAlias.add(BargainPlaces.info.get(i).get("alias"));
			}
		}

		filterCategoriesTitle = new ArrayList<String>();
		filterCategoriesAlias = new ArrayList<String>();
		for( int i = 1; i < BargainCategories.info.size(); i++ ){
			if(!BargainCategories.info.get(i).get("alias").equals("all")){
				filterCategoriesTitle.add(BargainCategories.info.get(i).get("title"));
				filterCategoriesAlias.add(BargainCategories.info.get(i).get("alias"));
			}
		}

		// Adapters receive only the titles; a row position maps back to its alias through the
		// shared index.
		orderByAdapter = new FilterAdapter(mActivity, R.layout.filter_list_item, filterOrderByTitle );  
		placeAdapter = new FilterAdapter(mActivity, R.layout.filter_list_item, filterPlacesTitle ); 
		categoryAdapter = new FilterAdapter(mActivity, R.layout.filter_list_item, filterCategoriesTitle );

		isFirstStart = false;
	}
	

}
