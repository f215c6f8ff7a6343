/*
 * Sets the preference keys under which the inherited filter dialog stores bargain sort order,
 * place and category choices, and clears isFave.
 */
package com.velnelin.bargains_tw.ui.filter;

public class BargainsFilterFragment extends BargainsFilterTemplateFragment {
	private static final String LOG_TAG = BargainsFilterFragment.class.getSimpleName();

	public BargainsFilterFragment() {
		sharedPreferencesOrderBy =  "bargainsOrderBy";
		sharedPreferencesPlaceFilter = "bargainsPlaceFilter";
		sharedPreferencesCategoryFilter = "bargainsCategoryFilter";

		isFave = false;
	}

}
