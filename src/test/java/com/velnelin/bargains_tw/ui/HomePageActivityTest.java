package com.velnelin.bargains_tw.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.support.v4.view.ViewPager;

import com.velnelin.bargains_tw.AppTestBase;
import com.velnelin.bargains_tw.R;
import com.velnelin.bargains_tw.io.bargains.FaveBargainsProvider;
import com.velnelin.bargains_tw.io.eshoppings.FaveEShoppingsProvider;
import com.velnelin.bargains_tw.misc.EShoppingSources;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HomePageActivityTest extends AppTestBase {

    private static int rows(android.net.Uri uri, HomePageActivity activity) {
        Cursor c = activity.getContentResolver().query(uri, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void startShowsTheCarouselAndStoresTheFilterLists() throws Exception {
        final HomePageActivity activity = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        waitFor(() -> EShoppingSources.info.size() == 3);

        ViewPager carousel = (ViewPager) activity.findViewById(R.id.viewpager);
        assertEquals(3, carousel.getAdapter().getCount());
        assertEquals(4, rows(FaveBargainsProvider.PLACES_URI, activity));
        assertEquals(4, rows(FaveBargainsProvider.CATEGORIES_URI, activity));
        assertEquals(3, rows(FaveEShoppingsProvider.SOURCES_URI, activity));
        assertTrue(requested("/misc") && requested("/carousels"));
    }
}
