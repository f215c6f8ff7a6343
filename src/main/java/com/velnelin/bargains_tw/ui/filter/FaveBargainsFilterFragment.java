/*
 * Points the inherited preference key fields at the bargains order, place and category keys and
 * sets isFave, leaving all filtering behaviour to the parent class.
 */
package com.velnelin.bargains_tw.ui.filter;

public class FaveBargainsFilterFragment extends BargainsFilterTemplateFragment {

    private static final String LOG_TAG = FaveBargainsFilterFragment.class.getSimpleName();

    public FaveBargainsFilterFragment(){
        super();
        // preference keys used by this filter fragment
        sharedPreferencesOrderBy = "bargainsOrderBy";
        sharedPreferencesPlaceFilter = "bargainsPlaceFilter";
        sharedPreferencesCategoryFilter = "bargainsCategoryFilter";
        isFave = true;
    }

}
