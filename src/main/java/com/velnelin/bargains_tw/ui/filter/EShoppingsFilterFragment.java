/*
 * Supplies the e-shopping preference keys for sort order, source and category filters to its
 * parent class, and clears isFave.
 */
package com.velnelin.bargains_tw.ui.filter;

public class EShoppingsFilterFragment extends EShoppingsFilterTemplateFragment{
	@SuppressWarnings("unused")
	private static final String LOG_TAG = EShoppingsFilterFragment.class.getSimpleName();

	public EShoppingsFilterFragment() {
		sharedPreferencesOrderBy = "eShoppingsOrderBy";
		sharedPreferencesSourceFilter = "eShoppingsSourceFilter";
		sharedPreferencesCategoryFilter = "eShoppingsCategoryFilter";
		isFave = false;
	}
}
