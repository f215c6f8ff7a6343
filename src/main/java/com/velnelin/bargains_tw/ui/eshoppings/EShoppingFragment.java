/*
 * Shows one online-shopping item. onCreateView inflates the layout, shows a progress dialog and
 * starts a background thread that fetches the item's JSON by eid and parses it into the
 * eShoppingItem* fields. The thread then posts UPDATE_COMPLETE or UPDATE_ERROR to mHandler, which
 * on the UI thread either runs fillData to build the image slider, dates, categories and link
 * rows, or shows an error panel whose reload button repeats the same load. The host activity's bar
 * buttons are driven from outside through resetUI, which reads favorite state and detects the
 * messaging app, and then registerBarButtonsOnClickListener; resetUI must run first because the
 * external-share choice reads the flag it sets. Favoriting copies the loaded fields into
 * FaveEShoppingsProvider tables, and Facebook sharing goes through a UiLifecycleHelper that
 * receives every lifecycle call this fragment gets.
 */
package com.velnelin.bargains_tw.ui.eshoppings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.LoginButton;
import com.facebook.widget.WebDialog;
import com.google.analytics.tracking.android.EasyTracker;
import com.velnelin.bargains_tw.R;
import com.velnelin.bargains_tw.io.eshoppings.FaveEShoppingsProvider;
import com.velnelin.bargains_tw.misc.EShoppingCategories;
import com.velnelin.bargains_tw.misc.EShoppingSources;
import com.velnelin.bargains_tw.ui.ImageSliderFragment;
import com.velnelin.bargains_tw.util.AnalyticsUtils;
import com.velnelin.bargains_tw.util.Configs;
import com.velnelin.bargains_tw.util.HttpUtils;
import com.velnelin.bargains_tw.util.ParserUtils;
import com.velnelin.bargains_tw.util.UIUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment representing a single eShopping item screen.
 */
public class EShoppingFragment extends Fragment {
	/**
	 * Used as the tag for the error logs here and as the first argument of every trackEvent call.
	 */
	@SuppressWarnings("unused")
	private static final String LOG_TAG = EShoppingFragment.class
			.getSimpleName();

	private TextView mTitle;
	private TextView mDateStart;
	private TextView mDateEnd;
	private TextView mIsStart;
	private TextView mEndLabel;
	private TextView mCategory;
	private TextView mPageviews;
	private TextView mContent;
	private TextView mContentLabelText;
	private TextView mOnSale;
	private TextView mContactLabelText;
	private ViewPager mItemImageViewPager;
	private LinearLayout mImageBeansLayout;
	private ArrayList<ImageView> mImageBeans;
	private LinearLayout mLinksLayout;
	private View mLinksDivideLineTop;
	private View mLinksDivideLineBottom;
	private ScrollView mEShoppingScrollView;
	private LinearLayout mEShoppingError;

	/**
	 * Shown whenever a load starts, on creation and on reload, and dismissed by mHandler whatever
	 * the result.
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * Carried in Message.arg1 from the loading thread to mHandler; any failure, including a thrown
	 * exception, is sent as UPDATE_ERROR.
	 */
	private static final int UPDATE_COMPLETE = 0;
	private static final int UPDATE_ERROR = 1;
	/**
	 * Created in onCreateView on the UI thread, so handleMessage runs there and may touch views
	 * once the background load finishes.
	 */
	private Handler mHandler;

	/**
	 * Static so the static FBLoginDialogFragment can reach them; each onCreate overwrites both, so
	 * they always refer to the most recently created instance.
	 */
	private static Activity mActivity;
	private static Fragment mFragment;
	private AnalyticsUtils mAnalyticsUtils;

	/**
	 * Login dialog shown when a feed share needs an open session; its LoginButton is bound to
	 * mFragment so the login is started from that fragment and its session change reaches
	 * onSessionStateChange through uiHelper.
	 */
	public static class FBLoginDialogFragment extends DialogFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Built from the static mActivity rather than from this dialog's own activity, so it
			// uses the activity of the last created EShoppingFragment.
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			// Get the layout inflater
			LayoutInflater inflater = mActivity.getLayoutInflater();
			// Inflate and set the layout for the dialog
			// Pass null as the parent view because its going in the dialog
			// layout
			View targetView = inflater
					.inflate(R.layout.fb_login_dialogfragment, null);
			LoginButton test = (LoginButton) targetView
					.findViewById(R.id.fb_login_button);

			test.setFragment(mFragment);

			builder.setView(targetView);
			return builder.create();
		}
	}

	/**
	 * Pages the item's images through ImageSliderFragment children of this fragment, reading
	 * eShoppingItemImageUrls on each call; it is only attached after a successful load with at
	 * least one image, as fillData does, because an empty list would make the modulo below divide
	 * by zero.
	 */
	private class ImageSliderAdapter extends FragmentPagerAdapter {

		public ImageSliderAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			ImageSliderFragment f = new ImageSliderFragment();
			Bundle args = new Bundle();
			// Each page gets the full URL list plus the index it should show, which is the pager
			// position wrapped to the list size.
			args.putStringArrayList("imageUrls", eShoppingItemImageUrls);
			// With 3 images, page 3001 maps to 3001 % 3 = 2, the third image.
			args.putInt("selectedImage", position
					% (eShoppingItemImageUrls.size()));
			f.setArguments(args);
			return f;
		}

		@Override
		public int getCount() {
			// Several images yield an effectively endless pager so swiping wraps around, and
			// fillData starts such pagers at 1000 times the image count so both directions have
			// room; a single image gets exactly one page.
			if (eShoppingItemImageUrls.size() != 1) {
				return Integer.MAX_VALUE;
			} else
				return 1;
		}
	}

	/**
	 * Filled by loadEShoppingItem on the loading thread and read by fillData and the bar buttons
	 * on the UI thread; each load clears a list before refilling it.
	 */
	private ArrayList<String> eShoppingItemCategories = new ArrayList<String>();
	/**
	 * Each map holds "title" and "url"; entry i matches entry i of eShoppingItemImageUrls and of
	 * mImageBeans.
	 */
	private ArrayList<HashMap<String, String>> eShoppingItemImages = new ArrayList<HashMap<String, String>>();
	private ArrayList<String> eShoppingItemImageUrls = new ArrayList<String>();
	/**
	 * Each map holds "title" and "url"; fillData builds one clickable row per entry.
	 */
	private ArrayList<HashMap<String, String>> eShoppingItemLinks = new ArrayList<HashMap<String, String>>();
	private String eShoppingItemTitle;
	private String eShoppingItemSource;
	private String eShoppingItemContent;
	private String eShoppingItemUrl;
	/**
	 * Times as sent by the server; fillData treats -1 as absent, while a missing key reads as 0
	 * through optLong.
	 */
	private long eShoppingItemDateStart;
	private long eShoppingItemDateEnd;
	private long eShoppingItemDateExpired;
	private int eShoppingItemPageviews;

	/**
	 * The host activity, set in onAttach; told this fragment's position each time its data has
	 * been shown.
	 */
	private UpdateEShoppingFragmentListener mListener;
	/**
	 * Both come from the arguments bundle; mEid is appended to the item URL and to every favorites
	 * provider URI.
	 */
	private int mPosition;
	private String mEid;
	private ImageView mContactLabelIcon;

	/**
	 * Implemented by the host activity to learn which page has finished showing its data.
	 */
	public static interface UpdateEShoppingFragmentListener {
		public void updateEShoppingFragment(int position);
	}

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public EShoppingFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast fails fast when the fragment is attached to an activity that does not implement
		// the listener, rethrowing with the activity named in the message.
		try {
			mListener = (UpdateEShoppingFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement UpdateEShoppingFragmentListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Arguments holding "position" and "eid" must be set before the fragment is added; a null
		// bundle fails here.
		Bundle args = getArguments();
		mPosition = args.getInt("position");
		mEid = args.getString("eid");
		mActivity = getActivity();
		mFragment = this;
		mAnalyticsUtils = new AnalyticsUtils(mActivity);

		// The helper needs the session callback and must see each lifecycle step, which is why
		// onResume, onPause, onSaveInstanceState, onActivityResult and onDestroy all forward to
		// it.
		uiHelper = new UiLifecycleHelper(mActivity, callback);
		uiHelper.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.eshopping_fragment,
				container, false);

		mEShoppingScrollView = (ScrollView) rootView
				.findViewById(R.id.eshopping_scrollview);
		mItemImageViewPager = (ViewPager) rootView
				.findViewById(R.id.eshopping_item_image_viewpager);
		mImageBeansLayout = (LinearLayout) rootView
				.findViewById(R.id.eshopping_item_image_beans_layout);
		mTitle = (TextView) rootView.findViewById(R.id.eshopping_item_title);
		mDateStart = (TextView) rootView.findViewById(R.id.eshopping_item_start);
		mDateEnd = (TextView) rootView.findViewById(R.id.eshopping_item_end);
		mOnSale = (TextView) rootView.findViewById(R.id.eshopping_item_on_sale);
		mIsStart = (TextView) rootView
				.findViewById(R.id.eshopping_item_isStart);
		mEndLabel = (TextView) rootView
				.findViewById(R.id.eshopping_item_end_label);
		mCategory = (TextView) rootView
				.findViewById(R.id.eshopping_item_category);
		mPageviews = (TextView) rootView
				.findViewById(R.id.eshopping_item_pageviews);

		// [START] ICON AND LABEL MODULES
		View iconLabelView;

		// [START] "Content" ICON AND LABEL MODULE
		iconLabelView = rootView
				.findViewById(R.id.eshopping_item_content_label);
		// Each label module is an included layout holding label_icon and label_text; only the text
		// is set for the content label.
		mContentLabelText = (TextView) iconLabelView
				.findViewById(R.id.label_text);
		mContentLabelText.setText("內容");
		mContent = (TextView) rootView.findViewById(R.id.eshopping_item_content);
		// [END] "Content" ICON AND LABEL MODULE

		// [START] "Contact Info" ICON AND LABEL MODULE
		iconLabelView = rootView
				.findViewById(R.id.eshopping_item_contact);
		mContactLabelIcon = (ImageView) iconLabelView
				.findViewById(R.id.label_icon);
		mContactLabelText = (TextView) iconLabelView
				.findViewById(R.id.label_text);
		// The contact label's icon and text are hidden again by fillData when the item has no
		// links.
		mContactLabelIcon.setImageResource(R.drawable.title_line_pink);
		mContactLabelText.setText(getString(R.string.info_and_links_label_text));
		mLinksLayout = (LinearLayout) rootView
				.findViewById(R.id.eshopping_item_links_layout);
		// [END] "Contact Info" ICON AND LABEL MODULE
		// [END] ICON AND LABEL MODULES

		mEShoppingError = (LinearLayout) rootView
				.findViewById(R.id.eshopping_error);
		// Reload repeats the initial load on a new thread and reports through the same handler, so
		// a retry ends in the same success or error handling.
		Button mEShoppingReloadButton = (Button) rootView
				.findViewById(R.id.reload_button);
		mEShoppingError.setVisibility(View.GONE);
		mEShoppingReloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mProgressDialog is assigned further down this method, before any click can reach
				// this line.
				mProgressDialog.show();
				new Thread(new Runnable() {
					@Override
					public void run() {
						Message msg = new Message();
						try {
							if (updateData()) {
								msg.arg1 = UPDATE_COMPLETE;
							} else
								msg.arg1 = UPDATE_ERROR;
						} catch (Exception e) {
							msg.arg1 = UPDATE_ERROR;
						}
						mHandler.sendMessage(msg);
					}
				}).start();
			}
		});

		// [START] EShopping Bar View
		View mEShoppingBar = mActivity.findViewById(R.id.eshopping_bar);
		// The bar and its buttons belong to the activity's layout, not to rootView, so the
		// listeners later set on them replace those set by any other fragment sharing the bar.
		mFaveButton = (Button) mEShoppingBar.findViewById(R.id.fave_button);
		mShareToLineFBButton = (Button) mEShoppingBar
				.findViewById(R.id.shareToLineFB_button);
		mShareButton = (Button) mEShoppingBar.findViewById(R.id.share_button);
		mReportButton = (Button) mEShoppingBar
				.findViewById(R.id.report_button);
		// [END] EShopping Bar View
		mLinksDivideLineTop = rootView
				.findViewById(R.id.eshopping_item_links_divide_line_top);
		mLinksDivideLineBottom = rootView
				.findViewById(R.id.eshopping_item_links_divide_line_bottom);

		// [START] ProgressDialog
		mProgressDialog = new ProgressDialog(mActivity);
		// Shown before the first load starts so progress stays visible until mHandler dismisses
		// it.
		mProgressDialog.setMessage(getString(R.string.eshoppings_download_progress));
		mProgressDialog.show();
		// [END] ProgressDialog

		mHandler = new Handler() {
			// On success the parsed fields are pushed into the views, the host is told this
			// position is ready, the content replaces the error panel and a screen view named
			// after the title is recorded; on failure only the error panel with its reload button
			// shows. The progress dialog is dismissed in both cases.
			@Override
			public void handleMessage(Message msg) {
				if (msg.arg1 == UPDATE_COMPLETE) {
					fillData();
					mListener.updateEShoppingFragment(mPosition);
					mEShoppingScrollView.setVisibility(View.VISIBLE);
					mEShoppingError.setVisibility(View.GONE);

					mAnalyticsUtils.trackScreen("網路店鋪-"+eShoppingItemTitle);

				} else {
					mEShoppingScrollView.setVisibility(View.GONE);
					mEShoppingError.setVisibility(View.VISIBLE);
				}
				mProgressDialog.dismiss();
			}
		};

		// The handler has to exist before the loading thread can report back
		new Thread(new Runnable() {
			// Same load as the reload button: any exception from updateData becomes UPDATE_ERROR,
			// so the handler always receives a message and dismisses the dialog.
			@Override
			public void run() {
				Message msg = new Message();
				try {
					if (updateData()) {
						msg.arg1 = UPDATE_COMPLETE;
					} else
						msg.arg1 = UPDATE_ERROR;
				} catch (Exception e) {
					msg.arg1 = UPDATE_ERROR;
				}
				mHandler.sendMessage(msg);
			}
		}).start();

		return rootView;
	}

	private UiLifecycleHelper uiHelper;
	private Button mShareToLineFBButton;
	private Button mShareButton;
	private Button mReportButton;
	private Button mFaveButton;
	// Whether the corresponding e-shopping is in favorite list
	private boolean isFave;

	@Override
	public void onResume() {
		super.onResume();
		uiHelper.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Stops analytics tracking for the activity before the Facebook helper is torn down; a
		// null tracker skips this step.
		EasyTracker mTracker = mAnalyticsUtils.getTracker();
		if (mTracker != null) {
			mTracker.activityStop(mActivity);
			Log.d(AnalyticsUtils.class.getSimpleName(), "Destroy Google Analytics");
		}

		
		uiHelper.onDestroy();
	}

	/**
	 * Receives session changes through uiHelper and hands them to onSessionStateChange, which
	 * resumes a pending feed share.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding lets uiHelper finish the share dialog calls tracked in
		// callFacebookShareDialog and handle login results; errors and completion are only logged.
		uiHelper.onActivityResult(requestCode, resultCode, data,
				new FacebookDialog.Callback() {
					@Override
					public void onError(FacebookDialog.PendingCall pendingCall,
							Exception error, Bundle data) {
						Log.e(LOG_TAG,
								String.format("Error: %s", error.toString()));
					}

					@Override
					public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
						Log.i(LOG_TAG, "Success!");
					}
				});
	}

	/**
	 * Fetches ESHOPPINGS_ITEM_URL plus eid as JSON and copies it into the eShoppingItem* fields,
	 * returning true only when the whole parse finishes. Missing scalars fall back to optString's
	 * empty string and to 0 from optLong and optInt, while a missing "categories", "images" or
	 * "links" array makes optJSONArray return null; the resulting exception is caught, logged and
	 * turned into false, and lists may then hold partial or earlier contents.
	 */
	private boolean loadEShoppingItem(Context context, String eid) {
		String eShoppingItemUri = Configs.ESHOPPINGS_ITEM_URL
				+ eid;
		boolean ret;
		try {
			String strResult = HttpUtils.getJSONString(context, eShoppingItemUri);
			JSONObject objResult = new JSONObject(strResult);

			eShoppingItemTitle = objResult.optString("title");
			eShoppingItemSource = objResult.optString("source");
			eShoppingItemDateStart = objResult.optLong("date_start");
			eShoppingItemDateEnd = objResult.optLong("date_end");
			eShoppingItemDateExpired = objResult.optLong("date_expired");
			eShoppingItemPageviews = objResult.optInt("pageviews");
			eShoppingItemContent = objResult.optString("content");

			eShoppingItemCategories.clear();
			// The array is looked up again on each pass, and each entry is copied as a string.
			for (int j = 0; j < objResult.optJSONArray("categories").length(); j++) {
				eShoppingItemCategories.add(objResult.optJSONArray("categories")
						.optString(j));
			}

			eShoppingItemImages.clear();
			eShoppingItemImageUrls.clear();
			// Each image adds a title/url map to eShoppingItemImages and the same url to
			// eShoppingItemImageUrls, keeping both lists the same length and order.
			for (int j = 0; j < objResult.optJSONArray("images").length(); j++) {
				HashMap<String, String> image = new HashMap<String, String>();
				image.put("title", objResult.optJSONArray("images")
						.optJSONObject(j).optString("title"));
				image.put("url", objResult.optJSONArray("images")
						.optJSONObject(j).optString("url"));
				eShoppingItemImages.add(image);
				eShoppingItemImageUrls.add(objResult.optJSONArray("images")
						.optJSONObject(j).optString("url"));
			}

			eShoppingItemLinks.clear();
			for (int j = 0; j < objResult.optJSONArray("links").length(); j++) {
				HashMap<String, String> link = new HashMap<String, String>();
				link.put("title", objResult.optJSONArray("links")
						.optJSONObject(j).optString("title"));
				link.put("url", objResult.optJSONArray("links")
						.optJSONObject(j).optString("url"));
				eShoppingItemLinks.add(link);
			}

			// The item's own page URL, used in the share texts and stored with a favorite.
			eShoppingItemUrl = objResult.optString("url");

			ret = true;
		} catch (Exception e) {
			Log.e(LOG_TAG, "Retrieve eShopping items failed");
			ret = false;
		}
		return ret;
	}

	/**
	 * Declared to throw, but loadEShoppingItem catches every exception itself, so failures arrive
	 * as false; callers still catch Exception.
	 */
	private boolean updateData() throws IOException, JSONException {
		return loadEShoppingItem(mActivity, mEid);
	}

	/**
	 * Runs on the UI thread after a successful load and writes the fields into the views. The
	 * whole body sits in one try block, so an exception part-way logs "fillData error" and leaves
	 * the remaining views as they were.
	 */
	private void fillData() {
		try {
			mTitle.setText(eShoppingItemTitle);

			// ImagesNum bigger than 0
			if (eShoppingItemImages.size() > 0) {
				// The adapter is only created when there is at least one image, which keeps its
				// modulo by the list size away from zero.
				ImageSliderAdapter mImageSliderAdapter = new ImageSliderAdapter(
						getChildFragmentManager());
				mItemImageViewPager.setAdapter(mImageSliderAdapter);

				// Set ImageBeans
				setImageBeans(eShoppingItemImages.size());
				// Highlights the bean whose index equals the page position wrapped to the image
				// count and greys all others; with 3 images, selecting page 3004 lights bean 1.
				mItemImageViewPager
						.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
							@Override
							public void onPageSelected(int position) {
								// Change ImageBeans
								for (int i = 0; i < eShoppingItemImages.size(); i++) {
									if (i == (position % (eShoppingItemImages
											.size()))) {
										mImageBeans
												.get(i)
												.setImageDrawable(
														getResources()
																.getDrawable(
																		R.drawable.bean_b82904));
									} else {
										mImageBeans.get(i).setImageDrawable(
												getResources().getDrawable(
														R.drawable.bean_a0a0a0));
									}
								}
							}
						});
				// Set ViewPager Position
				if (eShoppingItemImages.size() == 1) {
					mItemImageViewPager.setCurrentItem(0);
				} else {
					// Starting at 1000 times the count lands on a multiple of the count, so the
					// first image shows and about a thousand full rounds can be swiped either way;
					// with 4 images the pager starts at 4000, and 4000 % 4 = 0.
					mItemImageViewPager.setCurrentItem(1000
							* eShoppingItemImages.size());
				}
				mItemImageViewPager.setVisibility(View.VISIBLE);
				mImageBeansLayout.setVisibility(View.VISIBLE);
			} else {
				// imagesNum is 0
				mItemImageViewPager.setVisibility(View.GONE);
				mImageBeansLayout.setVisibility(View.GONE);
			}

			// Date Start
			if (eShoppingItemDateStart != -1) {
				// A start time of -1 means the item has none; then the start text is hidden and,
				// if UIUtils reports the item as already started, the on-sale label is shown in
				// FireBrick instead.
				mDateStart.setText(UIUtils.getDateTimeString(eShoppingItemDateStart));
				mDateStart.setVisibility(View.VISIBLE);
				mOnSale.setVisibility(View.INVISIBLE);
			} else {
				mDateStart.setVisibility(View.INVISIBLE);
				if (UIUtils.isEShoppingStart(eShoppingItemDateStart,
						eShoppingItemDateEnd) == Configs.IS_START.ALREADY_START) {
					mOnSale.setTextColor(getResources().getColor(
							R.color.FireBrick));
					mOnSale.setVisibility(View.VISIBLE);
				}
			}

			// Date End
			if (eShoppingItemDateEnd != -1) {
				// Without an end time both the end value and its label are hidden.
				mDateEnd.setText(UIUtils.getDateTimeString(eShoppingItemDateEnd));
				mDateEnd.setVisibility(View.VISIBLE);
			} else {
				mDateEnd.setVisibility(View.INVISIBLE);
				mEndLabel.setVisibility(View.INVISIBLE);
			}

			// Colors the countdown by status: DarkGreen before the start, FireBrick while running,
			// DarkBlue after the end.
			switch (UIUtils.isEShoppingStart(eShoppingItemDateStart,
					eShoppingItemDateEnd)) {
			case NOT_START:
				mIsStart.setTextColor(getResources().getColor(R.color.DarkGreen));
				break;
			case ALREADY_START:
				mIsStart.setTextColor(getResources().getColor(
						R.color.FireBrick));
				break;
			case ALREADY_END:
				mIsStart.setTextColor(getResources()
						.getColor(R.color.DarkBlue));
				break;
			}
			mIsStart.setText(UIUtils.getEShoppingsDateCountdown(
					eShoppingItemDateStart, eShoppingItemDateEnd));

			// Categories are shown as one comma-joined string.
			mCategory.setText(ParserUtils.joinString(eShoppingItemCategories,
					","));

			mPageviews.setText(getString(R.string.pageviews) + " "
					+ eShoppingItemPageviews);

			mContent.setText(eShoppingItemContent);

			// Clearing first keeps a reload from appending a second set of link rows.
			mLinksLayout.removeAllViews();
			// Links
			boolean hasLink = false;
			if (eShoppingItemLinks.size() != 0) {
				for (int i = 0; i < eShoppingItemLinks.size(); i++) {
					View eShoppingItemLinkDivideLine = null;

					// Every row after the first is preceded by a 1dp LightGray divider, so n links
					// produce n-1 dividers.
					if (i > 0) {
						eShoppingItemLinkDivideLine = new View(mActivity);
						LinearLayout.LayoutParams eShoppingItemLinkDivideLineParams = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								(int) UIUtils.convertDpToPixel(1, mActivity));
						eShoppingItemLinkDivideLine
								.setLayoutParams(eShoppingItemLinkDivideLineParams);
						eShoppingItemLinkDivideLine.setBackgroundColor(getResources().getColor(R.color.LightGray));
					}

					LinearLayout eShoppingItemLinkLayout = new LinearLayout(mActivity);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					eShoppingItemLinkLayout.setLayoutParams(params);
					eShoppingItemLinkLayout
							.setOrientation(LinearLayout.HORIZONTAL);

					TextView eShoppingItemLink = new TextView(mActivity);
					// The title and url are captured as finals for this row, so each row's
					// listeners open its own link.
					final String linkTitle = eShoppingItemLinks.get(i).get("title");
					final String linkUrl = eShoppingItemLinks.get(i).get("url");
					eShoppingItemLink.setText(linkTitle);
					eShoppingItemLink.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					// Weight 1 lets the title take all the width left beside the fixed 15dp arrow,
					// with 20dp side and 15dp vertical margins.
					LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT, 1);
					params1.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
					params1.setMargins(
							(int) UIUtils.convertDpToPixel(20, mActivity),
							(int) UIUtils.convertDpToPixel(15, mActivity),
							(int) UIUtils.convertDpToPixel(20, mActivity),
							(int) UIUtils.convertDpToPixel(15, mActivity));
					eShoppingItemLink.setLayoutParams(params1);

					Button eShoppingItemLinkButton = new Button(mActivity);
					LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
							(int) UIUtils.convertDpToPixel(15, mActivity),
							(int) UIUtils.convertDpToPixel(15, mActivity));
					params2.setMargins(0, 0,
							(int) UIUtils.convertDpToPixel(10, mActivity), 0);
					
					eShoppingItemLinkButton.setBackgroundResource(R.drawable.right_a0a0a0);

					params2.gravity = Gravity.CENTER_VERTICAL;
					eShoppingItemLinkButton.setLayoutParams(params2);

					// Both the arrow button and the whole row open the same link through
					// UIUtils.openLink.
					eShoppingItemLinkButton
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									UIUtils.openLink(getActivity(), linkUrl);
								}
							});

					eShoppingItemLinkLayout.addView(eShoppingItemLink);
					eShoppingItemLinkLayout.addView(eShoppingItemLinkButton);
					eShoppingItemLinkLayout
							.setBackgroundResource(R.drawable.contact_info_link_bargain_tw);
					eShoppingItemLinkLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							UIUtils.openLink(getActivity(), linkUrl);
						}
					});
					if (i > 0 && eShoppingItemLinkDivideLine != null)
						mLinksLayout.addView(eShoppingItemLinkDivideLine);
					mLinksLayout.addView(eShoppingItemLinkLayout);
				}
				// Links also show the divider lines around the section; without links the section
				// and both dividers are removed from layout.
				hasLink = true;
				mLinksLayout.setVisibility(View.VISIBLE);
				mLinksDivideLineTop.setVisibility(View.VISIBLE);
				mLinksDivideLineBottom.setVisibility(View.VISIBLE);
			} else {
				mLinksLayout.setVisibility(View.GONE);
				mLinksDivideLineTop.setVisibility(View.GONE);
				mLinksDivideLineBottom.setVisibility(View.GONE);
			}

			// ICON TITLE MODULE
			if (hasLink) {
				// The contact label module follows the link section's visibility.
				mContactLabelIcon.setVisibility(View.VISIBLE);
				mContactLabelText.setVisibility(View.VISIBLE);
			} else {
				mContactLabelIcon.setVisibility(View.GONE);
				mContactLabelText.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "fillData error");
		}
	}

	/**
	 * Checks whether mEid has a row in the favorites provider and sets the bar's favorite button
	 * icon, text and color to match, then scans installed applications for
	 * Configs.LINE_PACKAGE_NAME to label the external-share button. It must run before
	 * registerBarButtonsOnClickListener, since the share listener chosen there depends on
	 * lineInstalled, which only this method sets.
	 */
	public void resetUI() {
		ContentResolver cr = mActivity.getContentResolver();
		Uri eShoppingItemUri = Uri.withAppendedPath(
				FaveEShoppingsProvider.ITEM_URI, mEid);
		// A cursor with any row means the item is a favorite; the finally block closes it
		// whichever branch runs.
		Cursor c = cr.query(eShoppingItemUri, null, null, null, null);

		Drawable drawableTop = null;
		try {
			if (c.moveToFirst()) {
				isFave = true;
				drawableTop = getResources().getDrawable(R.drawable.tag_b82904);
			} else {
				isFave = false;
				drawableTop = getResources().getDrawable(R.drawable.tag_a0a0a0);
			}
		} finally {
			c.close();
		}

		mFaveButton.setCompoundDrawablesWithIntrinsicBounds(null, drawableTop,
				null, null);
		mFaveButton
				.setText(isFave ? getString(R.string.remove_from_fave)
						: getString(R.string.add_to_fave));
		mFaveButton.setTextColor(isFave ? getResources().getColor(
				R.color.FerrariRed) : getResources()
				.getColor(R.color.LightGray));

		PackageManager pm = mActivity.getPackageManager();
		// Flag 0 lists applications without extra metadata, and the scan stops at the first
		// matching package name; lineInstalled is only ever set to true here, so once found it
		// stays true for this fragment.
		List<ApplicationInfo> appList = pm.getInstalledApplications(0);
		for (ApplicationInfo ai : appList) {
			if (ai.packageName.equals(Configs.LINE_PACKAGE_NAME)) {
				lineInstalled = true;
				break;
			}
		}
		if (lineInstalled) {
			mShareToLineFBButton.setText(getString(R.string.shareToLine_btn));
		} else {
			mShareToLineFBButton.setText(getString(R.string.shareToFB_btn));
		}
	}

	/**
	 * Public entry that wires all four bar buttons to this fragment's item; resetUI should run
	 * before it.
	 */
	public void registerBarButtonsOnClickListener() {
		registerFaveButtonOnClickListener();

		registerShareToLineFBButtonOnClickListener();
		registerShareButtonOnClickListener();
		registerReportButtonOnClickListener();
	}

	/**
	 * On each click the provider is queried again, so the toggle follows the stored row rather
	 * than the cached isFave. An existing favorite is deleted through its item URI; otherwise the
	 * item row and its categories, images and links are inserted under mEid.
	 */
	private void registerFaveButtonOnClickListener() {
		mFaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ContentResolver cr = mActivity.getContentResolver();

				Uri eShoppingItemUri = Uri.withAppendedPath(
						FaveEShoppingsProvider.ITEM_URI, mEid);
				Cursor c = cr.query(eShoppingItemUri, null, null, null, null);
				try {
					if (c.moveToFirst()) {
						isFave = true;
					} else {
						isFave = false;
					}
				} finally {
					c.close();
				}

				Drawable drawableTop = null;
				if (isFave) {
					cr.delete(eShoppingItemUri, null, null);
					isFave = false;
					drawableTop = getResources().getDrawable(
							R.drawable.tag_a0a0a0);
				} else {
					// insert item
					ContentValues cv = new ContentValues();
					cv.put("eid", mEid);
					cv.put("title", eShoppingItemTitle);
					// The server sends the source by title, while the stored row holds its alias,
					// found through a title-to-alias map built from EShoppingSources.info; a title
					// missing from that list stores null.
					HashMap<String, String> sourcesInfo = new HashMap<String, String>();
					for (int i = 0; i < EShoppingSources.info.size(); i++) {
						sourcesInfo.put(EShoppingSources.info.get(i).get(
								"title"), EShoppingSources.info.get(i).get(
								"alias"));
					}
					cv.put("source_alias",
							sourcesInfo.get(eShoppingItemSource));
					cv.put("date_start", eShoppingItemDateStart);
					cv.put("date_end", eShoppingItemDateEnd);
					cv.put("date_expired",
							eShoppingItemDateExpired);
					cv.put("content", eShoppingItemContent);
					// Pageviews are stored as text and updated_at as the formatted time of the
					// click.
					cv.put("pageviews",
							Integer.toString(eShoppingItemPageviews));
					cv.put("url", eShoppingItemUrl);
					cv.put("updated_at",
							ParserUtils.formatDateTimeSec(new Date()));
					cr.insert(eShoppingItemUri, cv);

					// insert item categories
					HashMap<String, String> categoriesInfo = new HashMap<String, String>();
					// Categories go the same way: each title is mapped to its alias and one
					// eid/calias row per category is bulk-inserted, with an empty array when there
					// are none.
					for (int i = 0; i < EShoppingCategories.info.size(); i++) {
						categoriesInfo.put(EShoppingCategories.info.get(i).get(
								"title"), EShoppingCategories.info.get(i).get(
								"alias"));
					}
					eShoppingItemUri = Uri.withAppendedPath(
							FaveEShoppingsProvider.ITEM_CATEGORIES_URI, mEid);

					ContentValues[] cvs = new ContentValues[eShoppingItemCategories
							.size()];
					for (int i = 0; i < eShoppingItemCategories.size(); i++) {
						ContentValues cv1 = new ContentValues();
						cv1.put("eid", mEid);
						cv1.put("calias",
								categoriesInfo.get(eShoppingItemCategories
										.get(i)));
						cvs[i] = cv1;
					}
					cr.bulkInsert(eShoppingItemUri, cvs);

					// Images and links are only inserted when present, each as one eid/title/url
					// row per entry under its own provider URI.
					if (eShoppingItemImages.size() > 0) {
						// insert item images
						eShoppingItemUri = Uri.withAppendedPath(
								FaveEShoppingsProvider.ITEM_IMAGES_URI, mEid);
						cvs = new ContentValues[eShoppingItemImages.size()];
						for (int i = 0; i < eShoppingItemImages.size(); i++) {
							ContentValues cv1 = new ContentValues();
							cv1.put("eid", mEid);
							cv1.put("title",
									eShoppingItemImages.get(i).get("title"));
							cv1.put("url",
									eShoppingItemImages.get(i).get("url"));
							cvs[i] = cv1;
						}
						cr.bulkInsert(eShoppingItemUri, cvs);
					}

					if (eShoppingItemLinks.size() > 0) {
						// insert item links
						eShoppingItemUri = Uri.withAppendedPath(
								FaveEShoppingsProvider.ITEM_LINKS_URI, mEid);
						cvs = new ContentValues[eShoppingItemLinks.size()];
						for (int i = 0; i < eShoppingItemLinks.size(); i++) {
							ContentValues cv1 = new ContentValues();
							cv1.put("eid", mEid);
							cv1.put("title",
									eShoppingItemLinks.get(i).get("title"));
							cv1.put("url",
									eShoppingItemLinks.get(i).get("url"));
							cvs[i] = cv1;
						}
						cr.bulkInsert(eShoppingItemUri, cvs);
					}
					// The state flips only after all inserts, and the icon, toast, text and color
					// below follow the new value.
					isFave = true;
					drawableTop = getResources().getDrawable(
							R.drawable.tag_b82904);
				}
				mFaveButton.setCompoundDrawablesWithIntrinsicBounds(null,
						drawableTop, null, null);

				// Toast
				Toast.makeText(
						mActivity,
						isFave ? getString(R.string.added_to_fave)
								: getString(R.string.removed_from_fave),
						Toast.LENGTH_SHORT).show();

				// Button Text
				mFaveButton.setText(isFave ? getString(R.string.remove_from_fave)
						: getString(R.string.add_to_fave));
				mFaveButton.setTextColor(isFave ? getResources().getColor(
						R.color.FerrariRed) : getResources().getColor(R.color.DarkGray));
				
				//Google Analytics
				mAnalyticsUtils.trackEvent(LOG_TAG, "Click",
						"網路店鋪-收藏", 0L);
			}
		});
	}

	/**
	 * Offers share_msg1 + title + share_msg2 + item URL to any app that accepts plain text through
	 * the system chooser, after logging the click.
	 */
	private void registerShareButtonOnClickListener() {
		mShareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
						getString(R.string.share_msg1) + eShoppingItemTitle
								+ getString(R.string.share_msg2)
								+ eShoppingItemUrl);
				shareIntent.setType("text/plain");
				// Google Analytics
				mAnalyticsUtils.trackEvent(LOG_TAG, "Click",
						"網路店鋪-分享", 0L);
				startActivity(Intent.createChooser(shareIntent,
						getString(R.string.share_choooser)));
			}
		});
	}

	/**
	 * Set only by resetUI and read when the external-share listener is chosen.
	 */
	boolean lineInstalled = false;

	/**
	 * The listener is chosen once, at registration: the messaging app's share activity when it is
	 * installed, otherwise the native Facebook share dialog when the SDK reports it can be
	 * presented, otherwise the web feed dialog. A later install or removal changes nothing until
	 * this runs again.
	 */
	private void registerShareToLineFBButtonOnClickListener() {
		// share via Line if it is installed, otherwise via Facebook
		if (lineInstalled) {
			// set the button text to "Line"
			mShareToLineFBButton.setText(getString(R.string.shareToLine_btn));
			mShareToLineFBButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_SEND);
					// setClassName targets Configs.LINE_CLASS_NAME in that package directly
					// instead of showing a chooser; the text matches the generic share.
					intent.setClassName(Configs.LINE_PACKAGE_NAME,
							Configs.LINE_CLASS_NAME);
					intent.putExtra(
							android.content.Intent.EXTRA_TEXT,
							getString(R.string.share_msg1) + eShoppingItemTitle
									+ getString(R.string.share_msg2)
									+ eShoppingItemUrl);
					intent.setType("text/plain");
					
					// Google Analytics
					mAnalyticsUtils.trackEvent(LOG_TAG, "Click",
							"網路店鋪-從 Line 分享", 0L);
					
					startActivity(intent);
				}
			});
		} else if (FacebookDialog.canPresentShareDialog(mActivity,
				FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
			mShareToLineFBButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					callFacebookShareDialog();
				}
			});
		} else {
			mShareToLineFBButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					callFacebookFeedDialog();
				}
			});
		}
	}

	/**
	 * Shares through the native dialog, which needs no session here; the description is the
	 * content cut to 150 characters plus "...", so 200 characters become 153. The present() call
	 * is handed to uiHelper so onActivityResult can report its outcome.
	 */
	private void callFacebookShareDialog() {
		String message = eShoppingItemContent;
		if (message.length() > 150) {
			message = message.substring(0, 150) + "...";
		}

		// Share Dialog
		FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(mActivity)
				.setName(eShoppingItemTitle + getString(R.string.fb_name))
				.setCaption("www.deals-app.example")
				.setPicture("http://www.deals-app.example/logo.png")
				.setDescription(message).setLink(eShoppingItemUrl).build();
		uiHelper.trackPendingDialogCall(shareDialog.present());
		
		// Google Analytics
		mAnalyticsUtils.trackEvent(LOG_TAG, "Click",
				"網路店鋪-分享至 FB (Facebook Share Dialog)" + eShoppingItemTitle, 0L);

	}

	private void callFacebookFeedDialog() {
		String message = eShoppingItemContent;
		if (message.length() > 150) {
			message = message.substring(0, 150) + "...";
		}

		// The feed dialog needs an open session; without one the login dialog is shown, and
		// onSessionStateChange calls this method again once the session opens.
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			// Feed Dialog
			Bundle params = new Bundle();
			params.putString("name", eShoppingItemTitle
					+ getString(R.string.fb_name));
			params.putString("caption", "www.deals-app.example");
			params.putString("picture", "http://www.deals-app.example/logo.png");
			params.putString("description", message);
			params.putString("link", eShoppingItemUrl);

			WebDialog feedDialog = new WebDialog.FeedDialogBuilder(getActivity(),
					session, params).setOnCompleteListener(
					new WebDialog.OnCompleteListener() {
						@Override
						public void onComplete(Bundle values, FacebookException error) {
							// Only a result with a post_id counts as posted and shows a toast;
							// each outcome, including both ways of cancelling and any other error,
							// is logged to analytics with the item title.
							if (error == null) {
								// When the story is posted, show a success
								// toast.
								final String postId = values.getString("post_id");
								if (postId != null) {
									Toast.makeText(
											mActivity,
											getString(R.string.fb_share_success),
											Toast.LENGTH_SHORT).show();
									
									// Google Analytics
									mAnalyticsUtils.trackEvent(LOG_TAG,
											"Click", "網路店鋪-分享至 FB (Facebook Feed Dialog)" + eShoppingItemTitle, 0L);

								} else {
									// User clicked the Cancel button
									mAnalyticsUtils.trackEvent(LOG_TAG,
											"Click", "網路店鋪-取消分享至 FB (Facebook Feed Dialog)" + eShoppingItemTitle, 0L);
								}
							} else if (error instanceof FacebookOperationCanceledException) {
								// User clicked the "x" button
								mAnalyticsUtils.trackEvent(LOG_TAG, "Click", "網路店鋪-按下\"x\"按鈕取消分享至 FB (Facebook Feed Dialog)" + eShoppingItemTitle, 0L);
								
							} else {
								// Generic, ex: network error
								mAnalyticsUtils.trackEvent(LOG_TAG, "Click", "網路店鋪-分享至 FB時發生錯誤 (Facebook Feed Dialog)" + eShoppingItemTitle, 0L);

							}
						}

					}).build();
			feedDialog.show();
		} else {
			// activate Session
			fbLoginDialog = new FBLoginDialogFragment();
			fbLoginDialog.show(mActivity.getFragmentManager(),
					"FBLoginDialogFragment");
		}
	}

	/**
	 * Non-null only while a login started from callFacebookFeedDialog is pending.
	 */
	private FBLoginDialogFragment fbLoginDialog;

	private void registerReportButtonOnClickListener() {
		// Builds a SENDTO intent with a mailto: URI so only apps handling mail addresses match,
		// with the report subject followed by the item title; when no app can handle it, an alert
		// says no mail app was found.
		mReportButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String[] TO = {
						"android@deals-app.example"};
				Intent emailIntent = new Intent();
				emailIntent.setAction(Intent.ACTION_SENDTO);
				emailIntent.setData(Uri.parse("mailto:"));

				emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
				emailIntent.putExtra(Intent.EXTRA_SUBJECT,
						getString(R.string.report_problem) + "："
								+ eShoppingItemTitle);

				try {
					startActivity(Intent.createChooser(emailIntent,
							getString(R.string.choose_report)));
				} catch (ActivityNotFoundException ex) {
					new AlertDialog.Builder(mActivity)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(getString(R.string.fail))
							.setMessage(getString(R.string.cannot_find_mail))
							.setPositiveButton(getString(R.string.confirm), null)
							.show();
				}
			}
		});
	}

	private void onSessionStateChange(Session session, SessionState state,
			Exception exception) {
		// Acts only when the session opens while a login dialog from this fragment is pending;
		// clearing fbLoginDialog before retrying keeps later session changes from reopening the
		// feed dialog.
		if (state.isOpened() && fbLoginDialog != null) {
			fbLoginDialog.dismiss();
			fbLoginDialog = null;
			callFacebookFeedDialog();
		}
	}

	/**
	 * Creates one 8dp indicator per image with 1.5dp side margins, the first highlighted to match
	 * the starting page, and appends them to mImageBeansLayout; mImageBeans is replaced so its
	 * indices line up with the images of this load.
	 */
	private void setImageBeans(int numPoints) {
		mImageBeans = new ArrayList<ImageView>();
		for (int i = 0; i < numPoints; i++) {
			ImageView mImageBean = new ImageView(mActivity);
			if (i == 0) {
				mImageBean.setImageDrawable(getResources().getDrawable(
						R.drawable.bean_b82904));
			} else {
				mImageBean.setImageDrawable(getResources().getDrawable(
						R.drawable.bean_a0a0a0));
			}
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					(int) UIUtils.convertDpToPixel(8, mActivity),
					(int) UIUtils.convertDpToPixel(8, mActivity));
			layoutParams.rightMargin = (int) UIUtils.convertDpToPixel(1.5f,
					mActivity);
			layoutParams.leftMargin = (int) UIUtils.convertDpToPixel(1.5f,
					mActivity);
			mImageBean.setLayoutParams(layoutParams);
			mImageBeansLayout.addView(mImageBean);
			mImageBeans.add(mImageBean);
		}
	}
}
