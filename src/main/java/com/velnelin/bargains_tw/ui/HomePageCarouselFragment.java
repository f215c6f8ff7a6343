/*
 * Shows one carousel ad image whose data comes from the fragment arguments, and opens the ad's
 * link with ACTION_VIEW when the image is tapped and the target is external.
 */
package com.velnelin.bargains_tw.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velnelin.bargains_tw.R;
import com.velnelin.bargains_tw.util.Configs;
import com.velnelin.bargains_tw.util.UImageLoader;

public class HomePageCarouselFragment extends Fragment{
    
    private final static String LOG_TAG = HomePageCarouselFragment.class.getSimpleName();
    
    private Activity mActivity;
    private UImageLoader uImageLoader;
    
    //data
    private String target;
    private String path;
    private String image;
    
    //Views
    private ImageView ad;
    
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        
        mActivity = getActivity();
        uImageLoader = new UImageLoader( mActivity );
        
        // The arguments must hold target, path and image; target must be non-null, because the
        // click handler calls equals on it.
        Bundle params = getArguments();
        target = params.getString("target");
        path = params.getString("path");
        image = params.getString("image");
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.homepage_carousel_fragment, container, false);
        
        // initialize ad image and register click listener
        ad = (ImageView) rootView.findViewById(R.id.homepage_carousel_ad);
        
        ad.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v){
            	// Only the target "external" launches ACTION_VIEW on path; any other target makes
            	// the tap do nothing.
            	if( target.equals("external") ){
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
					startActivity(intent);
            	}
            }
         });
	  
	  // retrieve corresponding bitmap and set it
        uImageLoader.initImageLoader(Configs.LOAD_IMAGE.HOMEPAGE_CAROUSEL_AD);
        // The loader is given the carousel-ad setting before the image value is displayed into the
        // ImageView, using the options and listener that UImageLoader supplies.
        uImageLoader.getInstance().displayImage(image, ad, uImageLoader.getOptions(), uImageLoader.getImageLoadingListener());
        
        return rootView;
    }

}
