/*
 * Shows one image from a URL list and opens the full-screen gallery when it is tapped. onCreate
 * reads "imageUrls" and "selectedImage" from the fragment arguments, and onCreateView loads the
 * image at that index. A tap passes the whole list and the index to ImageFullScreenSliderActivity
 * with request code 1. The page the gallery returns is only logged.
 */
package com.velnelin.bargains_tw.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velnelin.bargains_tw.R;
import com.velnelin.bargains_tw.util.Configs;
import com.velnelin.bargains_tw.util.UImageLoader;

import java.util.ArrayList;

public class ImageSliderFragment extends Fragment {

    private static final String LOG_TAG = ImageSliderFragment.class.getSimpleName();
    ArrayList<String> imageUrls;
    int selectedImage;
    ImageView imageSliderImage;
    private Activity mActivity;
    private UImageLoader uImageLoader;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this.getActivity();
        uImageLoader = new UImageLoader(mActivity);
        Bundle bundle = this.getArguments();
        imageUrls = bundle.getStringArrayList("imageUrls");
        // selectedImage must lie within imageUrls, since onCreateView looks it up with get; for
        // three URLs, valid values are 0 to 2.
        selectedImage = bundle.getInt("selectedImage");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.imageslider_fragment, container, false);
        imageSliderImage = (ImageView) rootView.findViewById(R.id.image_slider_image);
        imageSliderImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, ImageFullScreenSliderActivity.class);
                Bundle b = new Bundle();
                b.putStringArrayList("imageUrls", imageUrls);
                b.putInt("selectedImage", selectedImage);
                intent.putExtras(b);
                // Started from the fragment, so the result comes back to this fragment's
                // onActivityResult with request code 1.
                startActivityForResult(intent, 1);
            }
        });
        uImageLoader.initImageLoader(Configs.LOAD_IMAGE.FULLSCREEN);
        uImageLoader.getInstance().displayImage(imageUrls.get(selectedImage), imageSliderImage, uImageLoader.getOptions(), uImageLoader.getImageLoadingListener());
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle returnExtras = data.getExtras();
                int lastSelectedImage = returnExtras.getInt("lastSelectedImage");
                // lastSelectedImage is the gallery page open when the gallery closed; it does not
                // change selectedImage or the image shown here.
                Log.d(LOG_TAG, "ImageSliderFragment result = " + lastSelectedImage);
            }
        }
    }
}
