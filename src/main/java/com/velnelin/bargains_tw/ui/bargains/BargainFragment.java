/*
 * Shows one bargain item's details. onCreateView starts a background thread that downloads the
 * item's JSON by its id and parses it into the bargainItem* fields. It then posts a result to a
 * Handler, which on the main thread either fills the views through fillData and notifies the host
 * activity, or shows an error layout whose reload button repeats the download. The bottom bar
 * buttons belong to the host activity's layout, so the host calls resetUI and
 * registerBarButtonsOnClickListener to point them at this fragment's data. Those buttons toggle
 * the item in a favorites content provider, add it to a calendar, share it or report it. A
 * Facebook SDK helper is driven by the lifecycle methods.
 */
package com.velnelin.bargains_tw.ui.bargains;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CalendarContract;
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
import android.widget.LinearLayout.LayoutParams;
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
import com.velnelin.bargains_tw.io.CalendarHelper;
import com.velnelin.bargains_tw.io.bargains.FaveBargainsProvider;
import com.velnelin.bargains_tw.misc.BargainCategories;
import com.velnelin.bargains_tw.misc.BargainPlaces;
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
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment representing a single bargain item detail screen.
 */

public class BargainFragment extends Fragment {

	/**
	 * Besides log messages, this tag is also passed as the category of every analytics event
	 * tracked below.
	 */
	private static final String LOG_TAG = BargainFragment.class.getSimpleName();

	// Position of the selected page
	private int mPosition;
	/**
	 * Static so the static nested FBLoginDialogFragment can reach the host activity; every
	 * onCreate overwrites it, so it holds the activity of whichever instance of this fragment was
	 * created last.
	 */
	private static Activity mActivity;
	/**
	 * Shared the same way as mActivity; the login button receives it so that the login result is
	 * delivered to this fragment's onActivityResult.
	 */
	private static Fragment mFragment;

	// Information of the selected BargainItem
	private String mBid;
	/**
	 * These fields are written by loadBargainItem on a worker thread and read on the main thread
	 * by fillData and the bar button listeners; until the first successful download they hold
	 * null, 0 or empty lists.
	 */
	private String bargainItemTitle;
	/**
	 * Timestamps taken from the JSON fields date_start and date_end; optLong yields 0 when a field
	 * is absent.
	 */
	private long bargainItemDateStart, bargainItemDateEnd;
	private int bargainItemPageviews;
	private String bargainItemContent;
	private String bargainItemUrl;
	/**
	 * Each list is cleared right before it is refilled in loadBargainItem, so a reload replaces
	 * entries instead of appending to them.
	 */
	private ArrayList<String> bargainItemCategories = new ArrayList<String>();
	private ArrayList<String> bargainItemPlaces = new ArrayList<String>();
	/**
	 * Each image map holds the keys title and url; the url is also copied into
	 * bargainItemImageUrls at the same index for the slider adapter.
	 */
	private ArrayList<HashMap<String, String>> bargainItemImages = new ArrayList<HashMap<String, String>>();
	private ArrayList<String> bargainItemImageUrls = new ArrayList<String>();
	/**
	 * Phone maps hold title and number, address maps hold title and info, and link maps hold title
	 * and url; the favorite insert and fillData read these exact keys.
	 */
	private ArrayList<HashMap<String, String>> bargainItemPhones = new ArrayList<HashMap<String, String>>();
	private ArrayList<HashMap<String, String>> bargainItemAddresses = new ArrayList<HashMap<String, String>>();
	private ArrayList<HashMap<String, String>> bargainItemLinks = new ArrayList<HashMap<String, String>>();

	// Whether the corresponding bargain is in favorite list, and the Facebook
	// login dialog
	private boolean isFave;
	/**
	 * Non-null only while the login dialog opened by callFacebookFeedDialog is pending;
	 * onSessionStateChange checks it to decide whether to retry the feed dialog.
	 */
	private FBLoginDialogFragment fbLoginDialog;

	// UI references
	private LinearLayout mAddressesLayout, mLinksLayout, mPhonesLayout;
	private ImageView mContactLabelIcon;

	private TextView mTitle, mDateStart, mDateEnd, mIsStart, mCategory, mPlace,
			mPageviews, mContent, mContactLabelText, mContentLabelText;
	private Button mFaveButton, mCalendarButton, mShareToLineFBButton,
			mShareButton, mReportButton;
	/**
	 * Shown whenever a download starts and dismissed by mHandler when the result arrives, on
	 * success and on failure alike.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Created in onCreateView on the main thread, so handleMessage runs there; the download
	 * threads only post messages to it and never touch views themselves.
	 */
	private Handler mHandler;
	/**
	 * Values carried in Message.arg1 from the download threads to mHandler.
	 */
	private static final int UPDATE_COMPLETE = 0;
	private static final int UPDATE_ERROR = 1;

	// Image Slider references
	private ScrollView mBargainScrollView;
	private ViewPager mItemImageViewPager;
	/**
	 * One indicator dot per image, rebuilt by setImageBeans; the page listener highlights the dot
	 * whose index matches the current image.
	 */
	private ArrayList<ImageView> mImageBeans;
	private LinearLayout mImageBeansLayout;

	// Div line references
	private View mPhonesDivideLineTop, mPhonesDivideLineBottom,
			mAddressesDivideLineTop, mAddressesDivideLineBottom,
			mLinksDivideLineTop, mLinksDivideLineBottom;

	/**
	 * Error layout with a reload button; it is visible only after a failed download, and the
	 * scroll view is hidden at the same time.
	 */
	private LinearLayout mBargainError;

	// UIHelper for Facebook SDK
	private UiLifecycleHelper uiHelper;

	// Check whether Line is installed
	boolean lineInstalled = false;

	// AnalyticsUtils
	private AnalyticsUtils mAnalyticsUtils;

	// A callback to notify the host when the user changes the bargain fragment
	private UpdateBargainFragmentListener mListener;

	/**
	 * Implemented by the host activity, which onAttach enforces; it is called with mPosition after
	 * each successful download.
	 */
	public interface UpdateBargainFragmentListener {
		public void updateBargainFragment(int position);
	}

	// Override onAttach method -> called before any other method in the lifecycle 
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast doubles as a check, so a host without the listener fails at attach time
			// instead of later when a download completes.
			mListener = (UpdateBargainFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement UpdateBargainFragmentListener");
		}
	}

	// Facebook session callback, notified when the session state changes
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			// Every Facebook session state change is routed to onSessionStateChange, which may
			// reopen the feed dialog after a login.
			onSessionStateChange(session, state, exception);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Initialize fragment information - mPosition and mBid
		Bundle params = getArguments();
		// The fragment must be created with an arguments bundle holding position and bid; without
		// a bundle, getArguments returns null and this line throws.
		mPosition = params.getInt("position");
		mBid = params.getString("bid");

		// Initialize mActivity for inner class use
		mActivity = this.getActivity();
		mFragment = this;

		// The analytics helper built here is also used by every bar button listener, and its
		// tracker is stopped in onDestroy.
		mAnalyticsUtils = new AnalyticsUtils(mActivity);

		// Facebook SDK Setup
		uiHelper = new UiLifecycleHelper(mActivity, callback);
		// The helper must receive onCreate with the saved state before the other lifecycle calls
		// below are forwarded to it.
		uiHelper.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.bargain_fragment,
				container, false);

		// Find UI features for image slider
		mBargainScrollView = (ScrollView) rootView
				.findViewById(R.id.bargain_scrollview);
		mItemImageViewPager = (ViewPager) rootView
				.findViewById(R.id.bargain_item_image_viewpager);
		mImageBeansLayout = (LinearLayout) rootView
				.findViewById(R.id.bargain_item_image_beans_layout);

		// Find UI features for bargain information
		mTitle = (TextView) rootView.findViewById(R.id.bargain_item_title);
		mDateStart = (TextView) rootView.findViewById(R.id.bargain_item_start);
		mDateEnd = (TextView) rootView.findViewById(R.id.bargain_item_end);
		mIsStart = (TextView) rootView.findViewById(R.id.bargain_item_isStart);
		mCategory = (TextView) rootView
				.findViewById(R.id.bargain_item_category);
		mPlace = (TextView) rootView.findViewById(R.id.bargain_item_place);
		mPageviews = (TextView) rootView
				.findViewById(R.id.bargain_item_pageviews);

		// Find UI features for content section
		View iconLabelView = rootView
				.findViewById(R.id.bargain_item_content_label);
		mContentLabelText = (TextView) iconLabelView
				.findViewById(R.id.label_text);
		// The content and contact sections reuse the same label layout, so each label's text and
		// icon are set here in code.
		mContentLabelText.setText(getString(R.string.content));

		mContent = (TextView) rootView.findViewById(R.id.bargain_item_content);

		// Find UI features for information & links section
		iconLabelView = rootView.findViewById(R.id.bargain_item_contact);
		mContactLabelIcon = (ImageView) iconLabelView
				.findViewById(R.id.label_icon);
		mContactLabelText = (TextView) iconLabelView
				.findViewById(R.id.label_text);
		mContactLabelIcon.setImageResource(R.drawable.title_line_pink);
		mContactLabelText
				.setText(getString(R.string.info_and_links_label_text));

		mPhonesLayout = (LinearLayout) rootView
				.findViewById(R.id.bargain_item_phones_layout);

		mAddressesLayout = (LinearLayout) rootView
				.findViewById(R.id.bargain_item_addresses_layout);

		mLinksLayout = (LinearLayout) rootView
				.findViewById(R.id.bargain_item_links_layout);

		// The same reload layout serves every failure case; tapping its button reruns the whole
		// download.
		mBargainError = (LinearLayout) rootView
				.findViewById(R.id.bargain_error);
		Button mBargainReloadButton = (Button) rootView
				.findViewById(R.id.reload_button);
		// Hidden at first; only mHandler shows it, and only when a download fails.
		mBargainError.setVisibility(View.GONE);
		mBargainReloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The reload path repeats the initial download: it shows the dialog, fetches on a
				// new thread and reports through mHandler, so the same handleMessage decides what
				// becomes visible.
				mProgressDialog.show();
				new Thread(new Runnable() {
					@Override
					public void run() {
						Message msg = new Message();
						try {
							// Both a false result and any thrown exception become UPDATE_ERROR, so
							// each attempt posts exactly one message to the handler.
							if (updateData()) {
								msg.arg1 = UPDATE_COMPLETE;
							} else {
								msg.arg1 = UPDATE_ERROR;
							}
						} catch (Exception e1) {
							msg.arg1 = UPDATE_ERROR;
						}
						mHandler.sendMessage(msg);
					}
				}).start();
			}
		});

		// Find bargain item detail bottom bar buttons
		View mBargainBar = mActivity.findViewById(R.id.bargain_bar);
		mFaveButton = ((Button) mBargainBar.findViewById(R.id.fave_button));
		mCalendarButton = ((Button) mBargainBar
				.findViewById(R.id.calendar_button));
		mShareToLineFBButton = ((Button) mBargainBar
				.findViewById(R.id.shareToLineFB_button));
		mShareButton = ((Button) mBargainBar.findViewById(R.id.share_button));
		mReportButton = ((Button) mBargainBar.findViewById(R.id.report_button));

		mPhonesDivideLineTop = rootView
				.findViewById(R.id.bargain_item_phones_divide_line_top);
		mPhonesDivideLineBottom = rootView
				.findViewById(R.id.bargain_item_phones_divide_line_bottom);
		mAddressesDivideLineTop = rootView
				.findViewById(R.id.bargain_item_addresses_divide_line_top);
		mAddressesDivideLineBottom = rootView
				.findViewById(R.id.bargain_item_addresses_divide_line_bottom);
		mLinksDivideLineTop = rootView
				.findViewById(R.id.bargain_item_links_divide_line_top);
		mLinksDivideLineBottom = rootView
				.findViewById(R.id.bargain_item_links_divide_line_bottom);

		/* Show loading dialog while requesting downloaded information */
		mProgressDialog = new ProgressDialog(mActivity);
		mProgressDialog.setMessage(getString(R.string.bargains_download_progress));
		// Shown before the download thread starts, so it is already up when mHandler dismisses it.
		mProgressDialog.show();

		// Create the Handler to handle the result of the update process
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// When the update is complete, fill the information into the
				// UI. Otherwise, show an error message layout
				if (msg.arg1 == UPDATE_COMPLETE) {
					// fillData runs before the host is notified, so when updateBargainFragment is
					// called the views are already filled and the bargainItem* fields are set.
					fillData();
					mListener.updateBargainFragment(mPosition);
					mBargainScrollView.setVisibility(View.VISIBLE);
					mBargainError.setVisibility(View.GONE);
					
					// Record the selected bargain item into AnalyticUtils
					mAnalyticsUtils.trackScreen("特賣會-" + bargainItemTitle);
					
				} else {
					mBargainScrollView.setVisibility(View.GONE);
					mBargainError.setVisibility(View.VISIBLE);
				}
				// Hide the download dialog
				mProgressDialog.dismiss();
			}
		};

		// Download the bargain item in the background
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the main thread so the fetch in loadBargainItem does not block the UI;
				// results reach the views only through mHandler.
				Message msg = new Message();
				try {
					if (updateData()) {
						msg.arg1 = UPDATE_COMPLETE;
					} else {
						msg.arg1 = UPDATE_ERROR;
					}
				} catch (Exception e) {
					msg.arg1 = UPDATE_ERROR;
				}
				mHandler.sendMessage(msg);
			}
		}).start();

		return rootView;
	}

	// Implement the Facebook SDK's UiLifecycleHelper to control what happens
	// when the activity is resumed, paused, or destroyed.
	@Override
	public void onResume() {
		super.onResume();
		// Each lifecycle callback is forwarded to the Facebook helper so it can track sessions and
		// pending dialog calls across pause, resume and recreation.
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
		// The tracker is null-checked before its session is stopped; uiHelper is destroyed in
		// either case.
		EasyTracker mTracker = mAnalyticsUtils.getTracker();
		if (mTracker != null) {
			/* Stop GA session tracking */
			mTracker.activityStop(mActivity);
			Log.d(AnalyticsUtils.class.getSimpleName(),
					"Destroy Google Analytics");
		}

		uiHelper.onDestroy();
	}

	// Pass activity results to the Facebook SDK's UiLifecycleHelper
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results of activities started by the Facebook SDK, such as the share dialog or the login
		// button given mFragment, come back here and are handed to uiHelper; the callback below
		// only logs success or the error.
		uiHelper.onActivityResult(requestCode, resultCode, data,
				new FacebookDialog.Callback() {
					@Override
					public void onError(FacebookDialog.PendingCall pendingCall,
							Exception error, Bundle data) {
						Log.e(LOG_TAG, String.format("Error: %s",
								error.toString()));
					}

					@Override
					public void onComplete(
							FacebookDialog.PendingCall pendingCall, Bundle data) {
						Log.i(LOG_TAG, "Success!");
					}
				});
	}

	/**
	 * Load bargain data from this bargainItemUri, and store it into bargain
	 * item
	 * */
	private boolean loadBargainItem(Context context, String bid) {
		// The item URL is the configured base URL with the bargain id appended unchanged.
		String bargainItemUri = Configs.BARGAINS_ITEM_URL + bid;

		boolean success = false;

		try {
			// Any failure from the fetch or the JSON parse lands in the catch below, so this
			// method reports failure by returning false rather than by throwing.
			String json = HttpUtils.getJSONString(context, bargainItemUri);
			JSONObject bargainItemObject = new JSONObject(json);

			// Get the information from the JSON object, and refill them into
			// the corresponding arrays
			bargainItemTitle = bargainItemObject.optString("title");
			bargainItemDateStart = bargainItemObject.optLong("date_start");
			bargainItemDateEnd = bargainItemObject.optLong("date_end");
			bargainItemPageviews = bargainItemObject.optInt("pageviews");
			bargainItemContent = bargainItemObject.optString("content");
			int i;
			bargainItemPlaces.clear();
			// optJSONArray returns null for a missing key. An item without a places array
			// therefore makes this length call throw, and the whole load returns false; the same
			// holds for every array loop below.
			for (i = 0; i < bargainItemObject.optJSONArray("places").length(); i++) {
				bargainItemPlaces.add(bargainItemObject.optJSONArray("places")
						.optString(i));
			}
			bargainItemCategories.clear();
			for (i = 0; i < bargainItemObject.optJSONArray("categories")
					.length(); i++) {
				bargainItemCategories.add(bargainItemObject.optJSONArray(
						"categories").optString(i));
			}
			bargainItemImages.clear();
			bargainItemImageUrls.clear();
			// Example: two images give two maps in bargainItemImages and their two url strings, in
			// the same order, in bargainItemImageUrls, so index i refers to the same image in both
			// lists.
			for (i = 0; i < bargainItemObject.optJSONArray("images").length(); i++) {
				HashMap<String, String> image = new HashMap<String, String>();
				image.put("title",
						bargainItemObject.optJSONArray("images")
								.optJSONObject(i).optString("title"));
				image.put("url", bargainItemObject.optJSONArray("images")
						.optJSONObject(i).optString("url"));
				bargainItemImages.add(image);
				bargainItemImageUrls.add(bargainItemObject
						.optJSONArray("images").optJSONObject(i)
						.optString("url"));
			}
			bargainItemPhones.clear();
			for (i = 0; i < bargainItemObject.optJSONArray("phones").length(); i++) {
				HashMap<String, String> phone = new HashMap<String, String>();
				phone.put("title",
						bargainItemObject.optJSONArray("phones")
								.optJSONObject(i).optString("title"));
				phone.put("number", bargainItemObject.optJSONArray("phones")
						.optJSONObject(i).optString("number"));
				bargainItemPhones.add(phone);
			}
			bargainItemAddresses.clear();
			for (i = 0; i < bargainItemObject.optJSONArray("addresses")
					.length(); i++) {
				HashMap<String, String> address = new HashMap<String, String>();
				address.put("title",
						bargainItemObject.optJSONArray("addresses")
								.optJSONObject(i).optString("title"));
				address.put("info", bargainItemObject.optJSONArray("addresses")
						.optJSONObject(i).optString("info"));
				bargainItemAddresses.add(address);
			}
			bargainItemLinks.clear();
			for (i = 0; i < bargainItemObject.optJSONArray("links").length(); i++) {
				HashMap<String, String> link = new HashMap<String, String>();
				link.put("title", bargainItemObject.optJSONArray("links")
						.optJSONObject(i).optString("title"));
				link.put("url", bargainItemObject.optJSONArray("links")
						.optJSONObject(i).optString("url"));
				bargainItemLinks.add(link);
			}
			// success is set only after every field has been parsed; a failure partway through
			// leaves the fields parsed so far already overwritten with the new values.
			bargainItemUrl = bargainItemObject.optString("url");

			success = true;
		} catch (Exception e) {
			Log.e(LOG_TAG, "Retrieve Bargain items failed");
		}

		return success;
	}

	/**
	 * Retrieve and parse the bargain item returned by the server
	 */
	private boolean updateData() throws IOException, JSONException {

		boolean success = false;
		// loadBargainItem catches its own exceptions, so the outcome comes back here only as a
		// boolean.
		success = loadBargainItem(mActivity, mBid);

		return success;
	}

	/**
	 * Fill the information into the UI using the downloaded bargain data. This
	 * method is executed only after the download has completed
	 * */
	private void fillData() {
		// Any exception while filling the views is logged and swallowed; the sections after the
		// failing step then keep whatever they showed before.
		try {
			// Fill in the title
			mTitle.setText(bargainItemTitle);

			/* Set image slider. Need to check if the bargainItem has images. */
			if (bargainItemImages.size() > 0) {
				// The adapter is set only when there is at least one image, so its getItem never
				// takes a modulo by zero; getChildFragmentManager is used because the image pages
				// are fragments nested inside this one.
				ImageSliderAdapter mImageSliderAdapter = new ImageSliderAdapter(
						getChildFragmentManager());
				mItemImageViewPager.setAdapter(mImageSliderAdapter);
				setImageBeans(bargainItemImages.size());
				mItemImageViewPager
						.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
							@Override
							public void onPageSelected(int position) {
								// Highlights the dot at position modulo the image count. Example:
								// with 3 images, page 3001 highlights dot 1 and greys dots 0 and
								// 2.
								for (int i = 0; i < bargainItemImages.size(); i++) {
									if (i == position
											% bargainItemImages.size()) {
										mImageBeans.get(i).setImageDrawable(
												getResources().getDrawable(
														R.drawable.bean_b82904));
									} else {
										mImageBeans.get(i).setImageDrawable(
												getResources().getDrawable(
														R.drawable.bean_a0a0a0));
									}
								}
							}
						});

				// With one image the adapter reports a count of 1, so page 0 is the only page.
				// With more images the count is Integer.MAX_VALUE, and the pager starts at size *
				// 1000, a multiple of the size, so it shows image 0 and can be swiped both ways.
				// Example: 3 images start at page 3000, and swiping back reaches page 2999, which
				// is image 2.
				if (bargainItemImages.size() == 1) {
					mItemImageViewPager.setCurrentItem(0);
				} else {
					mItemImageViewPager.setCurrentItem(bargainItemImages.size() * 1000);
				}
				mItemImageViewPager.setVisibility(View.VISIBLE);
				mImageBeansLayout.setVisibility(View.VISIBLE);
			} else {
				mItemImageViewPager.setVisibility(View.GONE);
				mImageBeansLayout.setVisibility(View.GONE);
			}

			// Fill in the dates
			mDateStart.setText(UIUtils.getDateString(bargainItemDateStart));
			mDateEnd.setText(UIUtils.getDateString(bargainItemDateEnd));
			// The colour follows the state returned by UIUtils.isBargainStart, while the text
			// itself comes from getBargainsDateCountdown below.
			switch (UIUtils.isBargainStart(bargainItemDateStart,
					bargainItemDateEnd)) {
			case NOT_START:
				mIsStart.setTextColor(getResources().getColor(R.color.DarkGreen));
				break;
			case ALREADY_START:
				mIsStart.setTextColor(getResources().getColor(R.color.FireBrick));
				break;
			case ALREADY_END:
				mIsStart.setTextColor(getResources().getColor(R.color.DarkBlue));
				break;
			default:
				break;
			}
			mIsStart.setText(UIUtils.getBargainsDateCountdown(
					bargainItemDateStart, bargainItemDateEnd));

			// Fill in the categories and places
			mCategory.setText(ParserUtils.joinString(bargainItemCategories, ","));
			mPlace.setText(ParserUtils.joinString(bargainItemPlaces, ","));

			// Fill in the page views
			mPageviews.setText(getString(R.string.pageviews) + bargainItemPageviews);

			// Fill in the content
			mContent.setText(bargainItemContent);

			/* Information & Links section */
			/* Phones section */
			boolean hasPhone = true;
			// Old rows are removed first, so refilling after a reload does not duplicate entries.
			mPhonesLayout.removeAllViews();
			if (bargainItemPhones.size() != 0) {
				for (int i = 0; i < bargainItemPhones.size(); i++) {
					View divideLine = null;

					// A 1dp light grey divider is built for every row after the first and added
					// above that row, so n rows get n-1 dividers.
					if (i > 0) {
						divideLine = new View(mActivity);
						LayoutParams divideLineParams = new LinearLayout.LayoutParams(
								LayoutParams.MATCH_PARENT,
								(int) UIUtils.convertDpToPixel(1, mActivity));
						divideLine.setLayoutParams(divideLineParams);
						divideLine.setBackgroundColor(getResources().getColor(R.color.LightGray));
					}

					LinearLayout bargainItemPhoneLayout = new LinearLayout(
							mActivity);
					LayoutParams params = new LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					bargainItemPhoneLayout.setLayoutParams(params);
					bargainItemPhoneLayout.setOrientation(LinearLayout.HORIZONTAL);

					TextView bargainItemPhone = new TextView(mActivity);
					final String phoneTitle = bargainItemPhones.get(i).get(
							"title");
					final String phoneNumber = bargainItemPhones.get(i).get(
							"number");
					// A title that is empty or the literal text null falls back to the localized
					// phone label. Example: an empty title with number 1234 shows the phone label
					// followed by " : 1234".
					if (phoneTitle.equals("null") || phoneTitle.equals("")) {
						bargainItemPhone.setText(getString(R.string.phone) + " : " + phoneNumber);
					} else {
						bargainItemPhone.setText(phoneTitle + " : " + phoneNumber);
					}
					bargainItemPhone.setTextSize(TypedValue.COMPLEX_UNIT_SP,
							14);

					// Weight 1 lets the text take the remaining width, which keeps the 15dp arrow
					// button at the right edge of the row.
					LayoutParams params1 = new LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT, 1);
					params1.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
					params1.setMargins(
							(int) UIUtils.convertDpToPixel(20, mActivity),
							(int) UIUtils.convertDpToPixel(15, mActivity),
							(int) UIUtils.convertDpToPixel(20, mActivity),
							(int) UIUtils.convertDpToPixel(15, mActivity));
					bargainItemPhone.setLayoutParams(params1);

					Button bargainItemPhoneButton = new Button(mActivity);
					LayoutParams params2 = new LayoutParams(
							(int) UIUtils.convertDpToPixel(15, mActivity),
							(int) UIUtils.convertDpToPixel(15, mActivity));
					params2.setMargins(
							0,
							0,
							(int) UIUtils.convertDpToPixel(10, mActivity), 0);
					bargainItemPhoneButton
							.setBackgroundResource(R.drawable.right_a0a0a0);
					params2.gravity = Gravity.CENTER_VERTICAL;
					bargainItemPhoneButton.setLayoutParams(params2);

					// Both the arrow button and the whole row open the dialer with the number
					// prefilled; ACTION_DIAL does not place the call itself.
					bargainItemPhoneButton
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									startActivity(new Intent(
											Intent.ACTION_DIAL, Uri
													.parse("tel:" + phoneNumber)));
								}
							});

					bargainItemPhoneLayout.addView(bargainItemPhone);
					bargainItemPhoneLayout.addView(bargainItemPhoneButton);
					bargainItemPhoneLayout
							.setBackgroundResource(R.drawable.contact_info_link_bargain_tw);
					bargainItemPhoneLayout
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									startActivity(new Intent(
											Intent.ACTION_DIAL, Uri
													.parse("tel:" + phoneNumber)));
								}
							});

					// Except the first element, add divide lines above the
					// elements
					if (i > 0 && divideLine != null) {
						mPhonesLayout.addView(divideLine);
					}
					mPhonesLayout.addView(bargainItemPhoneLayout);
				}
				// When phones exist they are the first contact section, so both their top and
				// bottom dividers are shown.
				mPhonesLayout.setVisibility(View.VISIBLE);
				mPhonesDivideLineTop.setVisibility(View.VISIBLE);
				mPhonesDivideLineBottom.setVisibility(View.VISIBLE);
			} else {
				hasPhone = false;
				mPhonesLayout.setVisibility(View.GONE);
				mPhonesDivideLineTop.setVisibility(View.GONE);
				mPhonesDivideLineBottom.setVisibility(View.GONE);
			}

			/* Addresses section */
			boolean hasAddress = true;
			mAddressesLayout.removeAllViews();
			if (bargainItemAddresses.size() != 0) {
				for (int i = 0; i < bargainItemAddresses.size(); i++) {
					View divideLine = null;

					if (i > 0) {
						divideLine = new View(mActivity);
						LayoutParams divideLineParams = new LinearLayout.LayoutParams(
								LayoutParams.MATCH_PARENT,
								(int) UIUtils.convertDpToPixel(1, mActivity));
						divideLine.setLayoutParams(divideLineParams);
						divideLine.setBackgroundColor(getResources().getColor(R.color.LightGray));
					}

					LinearLayout bargainItemAddressLayout = new LinearLayout(
							mActivity);
					LayoutParams params = new LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					bargainItemAddressLayout.setLayoutParams(params);
					bargainItemAddressLayout
							.setOrientation(LinearLayout.HORIZONTAL);

					TextView bargainItemAddress = new TextView(mActivity);
					String addressTitle = bargainItemAddresses.get(i).get(
							"title");
					final String addressInfo = bargainItemAddresses.get(i).get(
							"info");
					// Same fallback as for phones, this time using the localized address label.
					if (addressTitle.equals("null") || addressTitle.equals("")) {
						bargainItemAddress.setText(getString(R.string.address)
								+ " : " + addressInfo);
					} else {
						bargainItemAddress.setText(addressTitle + " : "
								+ addressInfo);
					}
					bargainItemAddress.setTextSize(TypedValue.COMPLEX_UNIT_SP,
							14);

					LayoutParams params1 = new LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT, 1);
					params1.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
					params1.setMargins(
							(int) UIUtils.convertDpToPixel(20, mActivity),
							(int) UIUtils.convertDpToPixel(15, mActivity),
							(int) UIUtils.convertDpToPixel(20, mActivity),
							(int) UIUtils.convertDpToPixel(15, mActivity));
					bargainItemAddress.setLayoutParams(params1);

					Button bargainItemAddressButton = new Button(mActivity);
					LayoutParams params2 = new LayoutParams(
							(int) UIUtils.convertDpToPixel(15, mActivity),
							(int) UIUtils.convertDpToPixel(15, mActivity));
					params2.setMargins(
							0,
							0,
							(int) UIUtils.convertDpToPixel(10, mActivity), 0);
					bargainItemAddressButton
							.setBackgroundResource(R.drawable.right_a0a0a0);
					params2.gravity = Gravity.CENTER_VERTICAL;
					bargainItemAddressButton.setLayoutParams(params2);

					bargainItemAddressButton
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// A geo URI with coordinates 0,0 and a q query asks a maps app
									// to search for the address text.
									startActivity(new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("geo:0,0?q=" + addressInfo)));
								}
							});

					bargainItemAddressLayout.addView(bargainItemAddress);
					bargainItemAddressLayout.addView(bargainItemAddressButton);
					bargainItemAddressLayout
							.setBackgroundResource(R.drawable.contact_info_link_bargain_tw);
					bargainItemAddressLayout
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									startActivity(new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("geo:0,0?q=" + addressInfo)));
								}
							});

					// Except the first element, add divide lines above the
					// elements
					if (i > 0 && divideLine != null) {
						mAddressesLayout.addView(divideLine);
					}

					mAddressesLayout.addView(bargainItemAddressLayout);
				}

				mAddressesLayout.setVisibility(View.VISIBLE);
				// Only the first visible contact section shows its top divider; when phones are
				// shown, their bottom line already separates them from the addresses.
				if (hasPhone) {
					mAddressesDivideLineTop.setVisibility(View.GONE);
				} else {
					mAddressesDivideLineTop.setVisibility(View.VISIBLE);
				}
				mAddressesDivideLineBottom.setVisibility(View.VISIBLE);
			} else {
				hasAddress = false;
				mAddressesLayout.setVisibility(View.GONE);
				mAddressesDivideLineTop.setVisibility(View.GONE);
				mAddressesDivideLineBottom.setVisibility(View.GONE);
			}

			/* Links section */
			boolean hasLink = true;
			mLinksLayout.removeAllViews();
			if (bargainItemLinks.size() != 0) {
				for (int i = 0; i < bargainItemLinks.size(); i++) {
					View divideLine = null;

					if (i > 0) {
						divideLine = new View(mActivity);
						LayoutParams divideLineParams = new LinearLayout.LayoutParams(
								LayoutParams.MATCH_PARENT,
								(int) UIUtils.convertDpToPixel(1, mActivity));
						divideLine.setLayoutParams(divideLineParams);
						divideLine.setBackgroundColor(getResources().getColor(R.color.LightGray));
					}

					LinearLayout bargainItemLinkLayout = new LinearLayout(
							mActivity);
					LayoutParams params = new LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					bargainItemLinkLayout.setLayoutParams(params);
					bargainItemLinkLayout
							.setOrientation(LinearLayout.HORIZONTAL);

					TextView bargainItemLink = new TextView(mActivity);
					String linkTitle = bargainItemLinks.get(i).get("title");
					final String linkUrl = bargainItemLinks.get(i).get("url");
					// Links show only their title; the URL is used only when tapped, through
					// UIUtils.openLink.
					bargainItemLink.setText(linkTitle);
					bargainItemLink.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

					LayoutParams params1 = new LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT, 1);
					params1.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
					params1.setMargins(
							(int) UIUtils.convertDpToPixel(20, mActivity),
							(int) UIUtils.convertDpToPixel(15, mActivity),
							(int) UIUtils.convertDpToPixel(20, mActivity),
							(int) UIUtils.convertDpToPixel(15, mActivity));
					bargainItemLink.setLayoutParams(params1);

					Button bargainItemLinkButton = new Button(mActivity);
					LayoutParams params2 = new LayoutParams(
							(int) UIUtils.convertDpToPixel(15, mActivity),
							(int) UIUtils.convertDpToPixel(15, mActivity));
					params2.setMargins(
							0,
							0,
							(int) UIUtils.convertDpToPixel(10, mActivity), 0);
					bargainItemLinkButton
							.setBackgroundResource(R.drawable.right_a0a0a0);
					params2.gravity = Gravity.CENTER_VERTICAL;
					bargainItemLinkButton.setLayoutParams(params2);

					bargainItemLinkButton
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									UIUtils.openLink(getActivity(), linkUrl);
								}
							});

					bargainItemLinkLayout.addView(bargainItemLink);
					bargainItemLinkLayout.addView(bargainItemLinkButton);
					bargainItemLinkLayout
							.setBackgroundResource(R.drawable.contact_info_link_bargain_tw);
					bargainItemLinkLayout
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									UIUtils.openLink(getActivity(), linkUrl);
								}
							});

					// Except the first element, add divide lines above the
					// elements
					if (i > 0 && divideLine != null) {
						mLinksLayout.addView(divideLine);
					}

					mLinksLayout.addView(bargainItemLinkLayout);
				}

				mLinksLayout.setVisibility(View.VISIBLE);
				// Same rule as for addresses: the top divider appears only when links are the
				// first visible section. Example: no phones, one address and two links show the
				// address top line, the address bottom line and the link bottom line.
				if (hasPhone || hasAddress) {
					mLinksDivideLineTop.setVisibility(View.GONE);
				} else {
					mLinksDivideLineTop.setVisibility(View.VISIBLE);
				}
				mLinksDivideLineBottom.setVisibility(View.VISIBLE);
			} else {
				hasLink = false;
				mLinksLayout.setVisibility(View.GONE);
				mLinksDivideLineTop.setVisibility(View.GONE);
				mLinksDivideLineBottom.setVisibility(View.GONE);
			}

			// The contact label and icon are hidden only when all three sections are empty.
			if (hasAddress || hasPhone || hasLink) {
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
	 * Refreshes the shared bar for this item. It reads the favorite state from the provider and
	 * updates the fave button's icon, text and colour, then sets lineInstalled and the share
	 * button's text; it touches views, so it belongs on the main thread.
	 */
	public void resetUI() {

		// Check if the current activity is in the favorite list?
		// Update mIsFave and the fave icon
		ContentResolver mContentResolver = mActivity.getContentResolver();
		Uri uri = Uri.withAppendedPath(
				FaveBargainsProvider.ITEM_URI, mBid);
		// A row under ITEM_URI for this id means the item is a favorite; the cursor is closed in
		// finally even if reading it throws.
		Cursor c = mContentResolver.query(uri, null, null, null, null);
		Drawable drawableTop;
		try {
			if (c.moveToFirst()) {
				isFave = true;
				drawableTop = getResources().getDrawable(
						R.drawable.tag_b82904);
			} else {
				isFave = false;
				drawableTop = getResources().getDrawable(
						R.drawable.tag_a0a0a0);
			}
		} finally {
			c.close();
		}
		mFaveButton.setCompoundDrawablesWithIntrinsicBounds(null, drawableTop,
				null, null);
		mFaveButton.setText((isFave ? getString(R.string.remove_from_fave) : getString(R.string.add_to_fave)));
		mFaveButton
				.setTextColor((isFave ? getResources().getColor(R.color.FerrariRed) : getResources().getColor(R.color.LightGray)));

		// Check whether line is installed
		PackageManager pm = mActivity.getPackageManager();
		// Scans every installed application for the configured package name; lineInstalled is only
		// ever set to true here and never back to false.
		List<ApplicationInfo> appList = pm.getInstalledApplications(0);
		for (ApplicationInfo ai : appList) {
			if (ai.packageName.equals(Configs.LINE_PACKAGE_NAME)) {
				lineInstalled = true;
				break;
			}
		}

		// If line is installed
		// -> Show Line's logo on the button
		// else -> Show Facebook's logo on the button
		if (lineInstalled) {
			mShareToLineFBButton.setText(getString(R.string.shareToLine_btn));
		} else {
			mShareToLineFBButton.setText(getString(R.string.shareToFB_btn));
		}
	}

	/**
	 * Points each shared bar button at this fragment's data. The share-to-Line/Facebook listener
	 * branches on lineInstalled, so resetUI must run first for the installed app to be taken into
	 * account.
	 */
	public void registerBarButtonsOnClickListener() {
		// Set on click listener to the button components on the bar
		registerFaveButtonOnClickListener();
		registerCalendarButtonOnClickListener();
		registerShareButtonOnClickListener();
		registerShareToLineFBButtonOnClickListener();
		registerReportButtonOnClickListener();
	}

	private void registerFaveButtonOnClickListener() {
		mFaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The state is read again from the provider on each click instead of trusting
				// isFave, so the toggle follows what is stored at that moment.
				ContentResolver mContentResolver = mActivity
						.getContentResolver();
				Uri uri = Uri.withAppendedPath(
						FaveBargainsProvider.ITEM_URI, mBid);
				Cursor c = mContentResolver.query(uri, null, null, null, null);
				try {
					if (c.moveToFirst()) {
						isFave = true;
					} else {
						isFave = false;
					}
				} finally {
					c.close();
				}

				Drawable drawableTop;

				// Check if it is in favorite list
				// If yes -> remove -> update icon
				// else -> insert -> update icon
				if (isFave) {
					// remove
					mContentResolver.delete(uri, null, null);
					// Only the main item URI is passed to delete; what happens to the related
					// place, category, image, phone, address and link rows is up to the provider.
					isFave = false;
					drawableTop = getResources().getDrawable(
							R.drawable.tag_a0a0a0);
				} else {

					// insert
					ContentValues cv = new ContentValues();

					// The main row stores the scalar fields; pageviews is stored as a string, and
					// updated_at as the current time formatted by ParserUtils.formatDateTimeSec.
					cv.put("bid", mBid);
					cv.put("title", bargainItemTitle);
					cv.put("date_start", bargainItemDateStart);
					cv.put("date_end", bargainItemDateEnd);
					cv.put("content", bargainItemContent);
					cv.put("pageviews", Integer.toString(bargainItemPageviews));
					cv.put("url", bargainItemUrl);
					cv.put("updated_at", ParserUtils.formatDateTimeSec(new Date()));
					mContentResolver.insert(uri, cv);

					// Builds a title-to-alias lookup from BargainPlaces.info so each place name
					// from the JSON is stored by its alias; a name with no matching title gives a
					// null palias.
					HashMap<String, String> placesInfo = new HashMap<String, String>();
					for (int i = 0; i < BargainPlaces.info.size(); i++) {
						placesInfo.put(BargainPlaces.info.get(i).get("title"),
								BargainPlaces.info.get(i).get("alias"));
					}

					uri = Uri.withAppendedPath(FaveBargainsProvider.ITEM_PLACES_URI, mBid);
					// Places and categories are bulk inserted even when their lists are empty, in
					// which case the array has length 0.
					ContentValues[] cvs = new ContentValues[bargainItemPlaces.size()];
					for (int i = 0; i < bargainItemPlaces.size(); i++) {
						ContentValues cv1 = new ContentValues();
						cv1.put("bid", mBid);
						cv1.put("palias", placesInfo.get(bargainItemPlaces.get(i)));
						cvs[i] = cv1;
					}
					mContentResolver.bulkInsert(uri, cvs);

					HashMap<String, String> categoriesInfo = new HashMap<String, String>();
					for (int i = 0; i < BargainCategories.info.size(); i++) {
						// Same title-to-alias lookup as for places, built from
						// BargainCategories.info and stored as calias.
						categoriesInfo.put(BargainCategories.info.get(i).get("title"), BargainCategories.info.get(i).get("alias"));
					}

					uri = Uri.withAppendedPath(FaveBargainsProvider.ITEM_CATEGORIES_URI, mBid);
					cvs = new ContentValues[bargainItemCategories.size()];
					for (int i = 0; i < bargainItemCategories.size(); i++) {
						ContentValues cv1 = new ContentValues();
						cv1.put("bid", mBid);
						cv1.put("calias", categoriesInfo.get(bargainItemCategories.get(i)));
						cvs[i] = cv1;
					}
					mContentResolver.bulkInsert(uri, cvs);

					// Images, phones, addresses and links are inserted only when present, each row
					// carrying the bid under its own provider URI.
					if (bargainItemImages.size() > 0) {
						uri = Uri.withAppendedPath(FaveBargainsProvider.ITEM_IMAGES_URI, mBid);
						cvs = new ContentValues[bargainItemImages.size()];
						for (int i = 0; i < bargainItemImages.size(); i++) {
							ContentValues cv1 = new ContentValues();
							cv1.put("bid", mBid);
							cv1.put("title", bargainItemImages.get(i).get("title"));
							cv1.put("url", bargainItemImages.get(i).get("url"));
							cvs[i] = cv1;
						}
						mContentResolver.bulkInsert(uri, cvs);
					}

					if (bargainItemPhones.size() > 0) {
						uri = Uri.withAppendedPath(FaveBargainsProvider.ITEM_PHONES_URI, mBid);
						cvs = new ContentValues[bargainItemPhones.size()];
						for (int i = 0; i < bargainItemPhones.size(); i++) {
							ContentValues cv1 = new ContentValues();
							cv1.put("bid", mBid);
							cv1.put("title", bargainItemPhones.get(i).get("title") );
							cv1.put("number", bargainItemPhones.get(i).get("number"));
							cvs[i] = cv1;
						}
						mContentResolver.bulkInsert(uri, cvs);
					}

					if (bargainItemAddresses.size() > 0) {
						uri = Uri.withAppendedPath(FaveBargainsProvider.ITEM_ADDRESSES_URI, mBid);
						cvs = new ContentValues[bargainItemAddresses.size()];
						for (int i = 0; i < bargainItemAddresses.size(); i++) {
							ContentValues cv1 = new ContentValues();
							cv1.put("bid", mBid);
							cv1.put("title", bargainItemAddresses.get(i).get("title"));
							cv1.put("info", bargainItemAddresses.get(i).get("info"));
							cvs[i] = cv1;
						}
						mContentResolver.bulkInsert(uri, cvs);
					}

					if (bargainItemLinks.size() > 0) {
						uri = Uri.withAppendedPath(FaveBargainsProvider.ITEM_LINKS_URI, mBid);
						cvs = new ContentValues[bargainItemLinks.size()];
						for (int i = 0; i < bargainItemLinks.size(); i++) {
							ContentValues cv1 = new ContentValues();
							cv1.put("bid", mBid);
							cv1.put("title", bargainItemLinks.get(i).get("title"));
							cv1.put("url", bargainItemLinks.get(i).get("url"));
							cvs[i] = cv1;
						}
						mContentResolver.bulkInsert(uri, cvs);
					}

					// After every insert the state is set to favorite and the highlighted tag icon
					// is chosen.
					isFave = true;
					drawableTop = getResources().getDrawable(
							R.drawable.tag_b82904);

				}
				mFaveButton.setCompoundDrawablesWithIntrinsicBounds(null,
						drawableTop, null, null);

				// The toast and the button text follow the new isFave value.
				Toast.makeText(mActivity, 
						(isFave ? getString(R.string.added_to_fave) : getString(R.string.removed_from_fave)),
						Toast.LENGTH_SHORT).show();
				mFaveButton.setText((isFave ? getString(R.string.remove_from_fave) : getString(R.string.add_to_fave)));
				mFaveButton
						.setTextColor((isFave ? getResources().getColor(R.color.FerrariRed) : getResources().getColor(R.color.DarkGray)));
				
				/* Method: trackEvent
				 * Parameters: category, action, label, value
				 * We record the titles of the category and action.
				 */
				mAnalyticsUtils.trackEvent(LOG_TAG, "Click", "特賣會-收藏", 0);
			}
		});
	}

	private void registerCalendarButtonOnClickListener() {
		// The analytics event at the end of this listener is tracked on every click, before the
		// user picks a calendar and also when none is found.
		mCalendarButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Lists the calendars that can be written to; each entry supplies a name for the
				// picker and an id for the event.
				CalendarHelper cal = new CalendarHelper(mActivity);
				final List<Map<String, String>> calList = cal
						.getWritableCalendarList();
				String[] name_array = new String[calList.size()];
				for (int i = 0; i < calList.size(); i++) {
					name_array[i] = calList.get(i).get("name");
				}

				// With no writable calendars, an error dialog is shown instead of the picker.
				if (calList.size() != 0) {
					new AlertDialog.Builder(mActivity)
							.setTitle(getString(R.string.choose_calendar))
							.setItems(name_array,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {

											ContentValues event = new ContentValues();
											try {
												// Each date is formatted with UIUtils.getDateString
												// and parsed back with ParserUtils.parseDate. One
												// day (86,400,000 ms) is then added to the start and
												// two days to the end. Multiplication binds first,
												// so a parsed start of t becomes t + 86,400,000 and
												// a parsed end of u becomes u + 172,800,000.
												long startTime = ParserUtils.parseDate(
														UIUtils.getDateString(bargainItemDateStart))
														.getTime() + 86400000;
												long endTime = ParserUtils.parseDate(
														UIUtils.getDateString(bargainItemDateEnd))
														.getTime() + 86400000
														* 2;

												event.put("dtstart", startTime);
												event.put("dtend", endTime);
												event.put("title", bargainItemTitle);
												// The location is the address infos joined by comma
												// and space or, when there are no addresses, the
												// place names joined the same way.
												if (bargainItemAddresses.size() > 0) {
													String[] eventAddresses = new String[bargainItemAddresses.size()];
													for (int i = 0; i < bargainItemAddresses.size(); i++) {
														eventAddresses[i] = bargainItemAddresses
																.get(i).get("info");
													}
													event.put("eventLocation",
															ParserUtils.joinString(eventAddresses,
																	", "));
												} else {
													event.put(
															"eventLocation",
															ParserUtils.joinString(bargainItemPlaces,
																	", "));
												}
												// which is the index tapped in name_array, which
												// shares its order with calList, so it selects the
												// matching calendar id.
												event.put("calendar_id", calList
														.get(which).get("id"));
												// The event is all-day in a fixed time zone;
												// availability 0 is the provider's value for busy.
												event.put("eventTimezone",
														"Asia/Taipei");
												event.put("description",
														bargainItemContent);
												event.put("allDay", 1);
												event.put("availability", 0);
											} catch (Exception e) {
												Log.e(LOG_TAG,
														"mBtnCal.setOnClickListener error");
											}

											// The insert runs even if building the event threw
											// partway; a null URI from the provider leads to the
											// error dialog, a non-null one to the success toast.
											Uri result_uri = mActivity
													.getContentResolver().insert(
															CalendarContract.Events.CONTENT_URI,
															event);

											if (result_uri != null) {
												Toast toast = Toast
														.makeText(
																mActivity,
																getString(R.string.add_bargain_to_calendar_success),
																Toast.LENGTH_SHORT);
												toast.show();
											} else {
												new AlertDialog.Builder(mActivity)
														.setIcon(
																android.R.drawable.ic_dialog_alert)
														.setTitle(getString(R.string.error))
														.setMessage(
																getString(R.string.add_to_calendar_fail))
														.setPositiveButton(
																getString(R.string.confirm),
																null).show();
											}
										}
									}).show();
				} else {
					new AlertDialog.Builder(mActivity)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(getString(R.string.fail))
							.setMessage(getString(R.string.cannot_find_calendar))
							.setPositiveButton(getString(R.string.confirm), null)
							.show();
				}
				
				/* Method: trackEvent
				 * Parameters: category, action, label, value
				 * We record the titles of the category and action.
				 */
				mAnalyticsUtils.trackEvent(LOG_TAG, "Click", "特賣會-加入行事曆", 0);
			}
		});
	}

	private void registerShareToLineFBButtonOnClickListener() {
		// There are three cases. If the configured messaging app is installed, plain text goes
		// straight to its activity. Otherwise the native Facebook share dialog is used if the SDK
		// can present it, and failing that the web feed dialog, which needs an open session.
		if (lineInstalled) {
			mShareToLineFBButton
					.setText(getString(R.string.shareToLine_btn));
			mShareToLineFBButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_SEND);
					// setClassName targets that app's activity directly, so no chooser is shown.
					intent.setClassName(Configs.LINE_PACKAGE_NAME,
							Configs.LINE_CLASS_NAME);
					// The message text is the two localized pieces around the title, followed
					// directly by the item URL.
					intent.putExtra(Intent.EXTRA_TEXT, 
							getString(R.string.share_msg1) + bargainItemTitle + 
							getString(R.string.share_msg2) + bargainItemUrl);
					intent.setType("text/plain");
					
					/* Method: trackEvent
					 * Parameters: category, action, label, value
					 * We record the titles of the category and action.
					 */
					mAnalyticsUtils.trackEvent(LOG_TAG, "Click", "特賣會-從 Line 分享", 0);

					startActivity(intent);
				}
			});

		} else if (FacebookDialog
				.canPresentShareDialog(mActivity,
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

	private void registerShareButtonOnClickListener() {
		// Share button for participant
		mShareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Same text as the direct share, but sent through a chooser so the user picks the
				// target app; the event is tracked before the chooser opens.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_TEXT, 
						getString(R.string.share_msg1) + bargainItemTitle + 
						getString(R.string.share_msg2) + bargainItemUrl);
				intent.setType("text/plain");
				
				/* Method: trackEvent
				 * Parameters: category, action, label, value
				 * We record the titles of the category and action.
				 */
				mAnalyticsUtils.trackEvent(LOG_TAG, "Click", "特賣會-分享", 0);

				startActivity(Intent.createChooser(intent, getString(R.string.share_choooser)));
			}
		});
	}

	private void registerReportButtonOnClickListener() {
		// Report button for participant
		mReportButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String[] TO = { "android@site.example" };

				// ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps. The
				// recipient and subject travel as extras, and the subject is the localized report
				// label, a full-width colon and the title.
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SENDTO);
				intent.setData(Uri.parse("mailto:"));
				intent.putExtra(Intent.EXTRA_EMAIL, TO);
				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.report_problem) + "：" + bargainItemTitle);
				try {
					startActivity(Intent.createChooser(intent, getString(R.string.choose_report)));
				} catch (ActivityNotFoundException e) {
					new AlertDialog.Builder(mActivity)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(getString(R.string.fail))
							.setMessage(getString(R.string.cannot_find_mail))
							.setPositiveButton(getString(R.string.confirm), null).show();
				}

			}
		});
	}

	private void callFacebookShareDialog() {
		String description = bargainItemContent;
		// Content over 150 characters is cut to its first 150 followed by three dots, so a
		// 200-character text becomes 153 characters; the feed dialog below does the same.
		if (description.length() > 150) {
			description = description.substring(0, 150) + "...";
		}
		FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(mActivity)
						.setName(bargainItemTitle + getString(R.string.fb_name))
						.setCaption("www.site.example")
						.setPicture("http://www.site.example/logo.png")
						.setDescription(description).setLink(bargainItemUrl)
						.build();
		// present() returns a pending call that uiHelper tracks, so the result arriving through
		// onActivityResult can be matched to it.
		uiHelper.trackPendingDialogCall(shareDialog.present());
		
		/* Method: trackEvent
		 * Parameters: category, action, label, value
		 * We record the titles of the category and action.
		 */
		mAnalyticsUtils.trackEvent(LOG_TAG, "Click", "特賣會-分享至 FB (Facebook Share Dialog)" + bargainItemTitle, 0);			

	}

	private void callFacebookFeedDialog() {
		String description = bargainItemContent;
		if (description.length() > 150) {
			description = description.substring(0, 150) + "...";
		}
		// The feed dialog needs an open session. Without one, a login dialog is shown, and
		// onSessionStateChange calls this method again once the session opens.
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {

			Bundle params = new Bundle();
			params.putString("name", bargainItemTitle + getString(R.string.fb_name));
			params.putString("caption", "www.site.example");
			params.putString("picture", "http://www.site.example/logo.png");
			params.putString("description", description);
			params.putString("link", bargainItemUrl);

			WebDialog feedDialog = new WebDialog.FeedDialogBuilder(getActivity(),
					session, params).setOnCompleteListener(
					new WebDialog.OnCompleteListener() {

						@Override
						public void onComplete(Bundle values,
								FacebookException error) {
							// The listener only shows a toast and tracks analytics. A post_id
							// means the story was posted, no post_id without an error is tracked
							// as a cancel, and the close button and other errors each get their
							// own event.
							if (error == null) {
								// When the story is posted, show a success
								// message
								final String postId = values
										.getString("post_id");
								if (postId != null) {
									Toast.makeText(mActivity,
											getString(R.string.fb_share_success),
											Toast.LENGTH_SHORT).show();
									
									/* Method: trackEvent
									 * Parameters: category, action, label, value
									 * We record the titles of the category and action.
									 */
									mAnalyticsUtils.trackEvent(LOG_TAG, "Click", "特賣會-分享至 FB (Facebook Feed Dialog)" + bargainItemTitle, 0);			

								} else {
									/* Method: trackEvent
									 * Parameters: category, action, label, value
									 * We record the titles of the category and action.
									 */
									mAnalyticsUtils.trackEvent(LOG_TAG, "Click", "特賣會-取消分享至 FB (Facebook Feed Dialog)" + bargainItemTitle, 0);			
									
								}
							} else if (error instanceof FacebookOperationCanceledException) {
								/* Method: trackEvent
								 * Parameters: category, action, label, value
								 * We record the titles of the category and action.
								 */
								mAnalyticsUtils.trackEvent(LOG_TAG, "Click", "特賣會-按下\"x\"按鈕取消分享至 FB (Facebook Feed Dialog)" + bargainItemTitle, 0);			

								// The dialog was cancelled by the user's
								// close button; only the event is recorded
							} else {
								
								/* Method: trackEvent
								 * Parameters: category, action, label, value
								 * We record the titles of the category and action.
								 */
								mAnalyticsUtils.trackEvent(LOG_TAG, "Click", "特賣會-分享至 FB時發生錯誤 (Facebook Feed Dialog)" + bargainItemTitle, 0);			

								// The dialog was closed because of an error
							}
						}
					}).build();
			feedDialog.show();

		} else {
			// Kept in the field so onSessionStateChange knows a login is pending and can dismiss
			// the dialog.
			fbLoginDialog = new FBLoginDialogFragment();
			fbLoginDialog.show(mActivity.getFragmentManager(),
					"FBLoginDialogFragment");
		}
	}

	private void onSessionStateChange(Session session, SessionState state,
			Exception exception) {
		// Acts only when the session has opened while the login dialog is still tracked; the field
		// is cleared before the retry, so later state changes do not open the feed dialog again.
		if (state.isOpened() && fbLoginDialog != null) {
			fbLoginDialog.dismiss();
			fbLoginDialog = null;
			callFacebookFeedDialog();
		}
	}

	/**
	 * Being static, it has no enclosing instance and reaches the host through the static mActivity
	 * and mFragment fields instead.
	 */
	public static class FBLoginDialogFragment extends DialogFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			View dialogView = mActivity.getLayoutInflater().inflate(
					R.layout.fb_login_dialogfragment, null);
			LoginButton test = (LoginButton) dialogView
					.findViewById(R.id.fb_login_button);
			// The login button reports through mFragment, so its activity result arrives at the
			// outer fragment's onActivityResult and passes on to uiHelper and the session
			// callback.
			test.setFragment(mFragment);

			builder.setView(dialogView);

			return builder.create();
		}
	}

	/**
	 * An adapter for bargain item image slider
	 * */
	private class ImageSliderAdapter extends FragmentPagerAdapter {

		public ImageSliderAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Each page gets the full URL list plus its own image index, position modulo the
			// count; for 4 images, page 4002 gets index 2.
			ImageSliderFragment fragment = new ImageSliderFragment();
			Bundle params = new Bundle();
			params.putStringArrayList("imageUrls", bargainItemImageUrls);
			params.putInt("selectedImage", position
					% bargainItemImageUrls.size());
			fragment.setArguments(params);
			return fragment;
		}

		@Override
		public int getCount() {
			// More than one image reports Integer.MAX_VALUE pages so the modulo mapping lets the
			// slider wrap around; exactly one image reports a single page.
			if (bargainItemImageUrls.size() != 1) {
				return Integer.MAX_VALUE;
			} else {
				return (1);
			}
		}

	}

	/**
	 * Set the number of image beans
	 */
	private void setImageBeans(int imagesNum) {
		// Creates one 8dp dot per image with 1.5dp margins on each side; a dot's index in
		// mImageBeans is the image index that the page listener highlights.
		mImageBeans = new ArrayList<ImageView>();
		for (int pos = 0; pos < imagesNum; pos ++) {
			ImageView bean = new ImageView(mActivity);

			// The first dot starts highlighted because the pager's starting page, either 0 or size
			// * 1000, maps to image 0.
			if (pos == 0) {
				bean.setImageDrawable(getResources().getDrawable(
						R.drawable.bean_b82904));
			} else {
				bean.setImageDrawable(getResources().getDrawable(
						R.drawable.bean_a0a0a0));
			}

			LayoutParams params = new LayoutParams(
					(int) UIUtils.convertDpToPixel(8, mActivity),
					(int) UIUtils.convertDpToPixel(8, mActivity));
			// The converted margin is cast to int, so any fractional pixel part is dropped.
			params.rightMargin = (int) UIUtils.convertDpToPixel((float) 1.5,
					mActivity);
			params.leftMargin = (int) UIUtils.convertDpToPixel((float) 1.5,
					mActivity);
			bean.setLayoutParams(params);
			mImageBeansLayout.addView(bean);
			mImageBeans.add(bean);
		}
	}
}
