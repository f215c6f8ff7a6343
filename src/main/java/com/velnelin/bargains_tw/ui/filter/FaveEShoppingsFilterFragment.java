/*
 * Reuses the e-shopping filter dialog with the eShoppings preference keys and isFave set; these
 * are set in the constructor because the parent's onCreate reads them.
 */
package com.velnelin.bargains_tw.ui.filter;

public class FaveEShoppingsFilterFragment extends EShoppingsFilterTemplateFragment {

    private static final String LOG_TAG = FaveEShoppingsFilterFragment.class.getSimpleName();

    public FaveEShoppingsFilterFragment(){
        super();
        // preference keys used by this filter fragment
        sharedPreferencesOrderBy = "eShoppingsOrderBy";
        sharedPreferencesSourceFilter = "eShoppingsSourceFilter";
        sharedPreferencesCategoryFilter = "eShoppingsCategoryFilter";
        isFave = true;
    }
}
