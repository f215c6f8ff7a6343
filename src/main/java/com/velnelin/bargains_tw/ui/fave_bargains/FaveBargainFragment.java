/*
 * Shows one bargain saved in the local favourites provider and drives the activity's shared button
 * bar for it. onCreate reads the "position" and "bid" arguments. onCreateView binds views,
 * prepareData loads the bargain row and its places, categories, images, phones, addresses and
 * links from FaveBargainsProvider into fields, and fillData renders them, building the contact
 * rows at run time. resetUI and registerBarButtonsOnClickListener are public and read those same
 * fields and the lineInstalled flag, so they only work after onCreateView, with resetUI called
 * before registration. Facebook session changes and dialog results pass through UiLifecycleHelper,
 * and a pending login dialog links back into callFacebookFeedDialog through onSessionStateChange.
 */
package com.velnelin.bargains_tw.ui.fave_bargains;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract.Events;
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
import com.velnelin.bargains_tw.io.CalendarHelper;
import com.velnelin.bargains_tw.io.bargains.FaveBargainsProvider;
import com.velnelin.bargains_tw.misc.BargainCategories;
import com.velnelin.bargains_tw.misc.BargainPlaces;
import com.velnelin.bargains_tw.ui.ImageSliderFragment;
import com.velnelin.bargains_tw.util.AnalyticsUtils;
import com.velnelin.bargains_tw.util.Configs;
import com.velnelin.bargains_tw.util.ParserUtils;
import com.velnelin.bargains_tw.util.UIUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FaveBargainFragment extends Fragment {
	private static final String LOG_TAG = FaveBargainFragment.class
			.getSimpleName();

	/**
	 * Static so the static nested FBLoginDialogFragment can reach the activity without an outer
	 * instance; every onCreate overwrites it, so the most recently created instance wins.
	 */
	private static Activity mActivity;
	/**
	 * Handed to the Facebook LoginButton so login results come back to this fragment; like
	 * mActivity, each new instance replaces it.
	 */
	private static Fragment mFragment;

	/**
	 * The host activity, cast in onAttach; it is told this fragment's position once the view has
	 * been built.
	 */
	private UpdateFaveBargainFragmentListener mListener;
	/**
	 * Page index from the arguments; it is only passed back to the listener.
	 */
	private int mPosition;
	/**
	 * Non-null only while the login dialog opened by callFacebookFeedDialog is waiting;
	 * onSessionStateChange treats non-null as "a feed dialog is owed after login".
	 */
	private FBLoginDialogFragment fbLoginDialog;

	/**
	 * Bargain id taken from the arguments; it is appended to every item URI used to query, insert
	 * into or delete from the favourites provider.
	 */
	private String mBid;

	/**
	 * Created in onCreate; sends click events, and its tracker is stopped in onDestroy.
	 */
	private AnalyticsUtils mAnalyticsUtils;

	private ViewPager mItemImageViewPager;
	private LinearLayout mImageBeansLayout;
	/**
	 * One dot per image, with index i matching image i; setImageBeans builds it and the page
	 * listener recolours it.
	 */
	private ArrayList<ImageView> mImageBeans;

	private TextView mTitle;
	private TextView mDateStart;
	private TextView mDateEnd;
	private TextView mIsStart;
	private TextView mCategory;
	private TextView mPlace;
	private TextView mPageviews;

	private TextView mContentLabelText;
	private TextView mContent;

	private ImageView mContactLabelIcon;
	private TextView mContactLabelText;

	/**
	 * Empty containers that fillData fills with one generated row per phone, address or link.
	 */
	private LinearLayout mPhonesLayout;
	private LinearLayout mAddressesLayout;
	private LinearLayout mLinksLayout;

	/**
	 * Separator lines around each contact section; fillData hides a section's top line when an
	 * earlier section is visible, so only one line ever shows between two sections.
	 */
	private View mPhonesDivideLineTop;
	private View mPhonesDivideLineBottom;
	private View mAddressesDivideLineTop;
	private View mAddressesDivideLineBottom;
	private View mLinksDivideLineTop;
	private View mLinksDivideLineBottom;

	/**
	 * These buttons live in the activity's bargain_bar, not in this fragment's layout, so their
	 * text and click listeners are whatever the last call to resetUI and the register methods set.
	 */
	private Button mFaveButton;
	private Button mCalendarButton;
	private Button mShareButton;
	private Button mShareToLineFBButton;
	private Button mReportButton;

	/**
	 * Keys are bid, title, content, pageviews, url, updated_at, places and categories; places and
	 * categories hold display titles joined with ", ".
	 */
	private HashMap<String, String> mBargain;
	/**
	 * Start and end are kept as raw longs outside the map so they can be written back to the
	 * provider unchanged and fed to the date helpers.
	 */
	private long mBargainDateStart;
	private long mBargainDateEnd;

	/**
	 * Image maps with title and url; mBargainImagesUrls holds the same URLs in the same order and
	 * is passed whole to every slider page.
	 */
	private ArrayList<HashMap<String, String>> mBargainImages;
	private ArrayList<String> mBargainImagesUrls;
	/**
	 * Phone, address and link rows, in cursor order; fillData shows them in this order and the
	 * favourite toggle writes them back in it.
	 */
	private ArrayList<HashMap<String, String>> mBargainPhones;
	private ArrayList<HashMap<String, String>> mBargainAddresses;
	private ArrayList<HashMap<String, String>> mBargainLinks;

	/**
	 * Set to true by resetUI when the Line package is installed and never cleared;
	 * registerShareToLineFBButtonOnClickListener reads it to pick the share path.
	 */
	boolean lineInstalled = false;

	/**
	 * Forwards lifecycle events and activity results to the Facebook SDK; it is built in onCreate
	 * with the callback below.
	 */
	private UiLifecycleHelper uiHelper;
	/**
	 * Routes every Facebook session state change to onSessionStateChange.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	/**
	 * Must be implemented by the host activity; onAttach enforces this.
	 */
	public interface UpdateFaveBargainFragmentListener {
		public void updateFaveBargainFragment(int position);
	}

	/**
	 * Fails at attach time, with the activity named in the message, if the host does not implement
	 * the listener, instead of failing later at the first callback.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (UpdateFaveBargainFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement UpdateFaveBargainFragmentListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Arguments are required: "position" as an int and "bid" as a string; a missing "position"
		// reads as 0 and a missing "bid" as null.
		Bundle params = getArguments();
		mPosition = params.getInt("position");
		mBid = params.getString("bid");

		// The static fields are refreshed here, before any view or dialog uses them.
		mActivity = getActivity();

		mFragment = this;

		mAnalyticsUtils = new AnalyticsUtils(mActivity);

		// The saved state is passed on so the Facebook helper can restore a pending dialog call
		// after recreation.
		uiHelper = new UiLifecycleHelper(mActivity, callback);
		uiHelper.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.bargain_fragment, container,
				false);

		// Local on purpose: it is only needed to make the page visible once it has been filled.
		ScrollView mBargainScrollView = (ScrollView) rootView
				.findViewById(R.id.bargain_scrollview);

		mItemImageViewPager = (ViewPager) rootView
				.findViewById(R.id.bargain_item_image_viewpager);

		mImageBeansLayout = (LinearLayout) rootView
				.findViewById(R.id.bargain_item_image_beans_layout);

		mTitle = (TextView) rootView.findViewById(R.id.bargain_item_title);
		mDateStart = (TextView) rootView.findViewById(R.id.bargain_item_start);
		mDateEnd = (TextView) rootView.findViewById(R.id.bargain_item_end);
		mIsStart = (TextView) rootView.findViewById(R.id.bargain_item_isStart);
		mCategory = (TextView) rootView
				.findViewById(R.id.bargain_item_category);
		mPlace = (TextView) rootView.findViewById(R.id.bargain_item_place);
		mPageviews = (TextView) rootView
				.findViewById(R.id.bargain_item_pageviews);

		View iconLabelView = rootView
				.findViewById(R.id.bargain_item_content_label);
		mContentLabelText = (TextView) iconLabelView
				.findViewById(R.id.label_text);
		mContentLabelText.setText(getString(R.string.content));
		mContent = (TextView) rootView.findViewById(R.id.bargain_item_content);

		iconLabelView = rootView.findViewById(R.id.bargain_item_contact);
		mContactLabelIcon = (ImageView) iconLabelView
				.findViewById(R.id.label_icon);
		mContactLabelText = (TextView) iconLabelView
				.findViewById(R.id.label_text);
		mContactLabelIcon.setImageResource(R.drawable.title_line_pink);
		mContactLabelText.setText(getString(R.string.info_and_links_label_text));

		mPhonesLayout = (LinearLayout) rootView
				.findViewById(R.id.bargain_item_phones_layout);
		mAddressesLayout = (LinearLayout) rootView
				.findViewById(R.id.bargain_item_addresses_layout);
		mLinksLayout = (LinearLayout) rootView
				.findViewById(R.id.bargain_item_links_layout);

		// Looked up in the activity, so the activity's layout must already contain bargain_bar
		// when this view is created, or findViewById on a null bar throws.
		View mBargainBar = mActivity.findViewById(R.id.bargain_bar);
		mFaveButton = (Button) mBargainBar.findViewById(R.id.fave_button);
		mCalendarButton = (Button) mBargainBar
				.findViewById(R.id.calendar_button);
		mShareButton = (Button) mBargainBar.findViewById(R.id.share_button);
		mShareToLineFBButton = (Button) mBargainBar
				.findViewById(R.id.shareToLineFB_button);
		mReportButton = (Button) mBargainBar.findViewById(R.id.report_button);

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

		// Order matters: fillData reads every field prepareData sets; both run synchronously,
		// issuing all provider queries on the calling thread.
		prepareData();
		fillData();

		// The scroll view is only shown after the content has been filled.
		mBargainScrollView.setVisibility(View.VISIBLE);
		// The host is notified last, so when it reacts the fragment's data fields are already
		// loaded.
		mListener.updateFaveBargainFragment(mPosition);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each lifecycle callback here is passed on to the Facebook helper in the same step.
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

	/**
	 * Stops the analytics tracker for the activity and then releases the Facebook helper.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		EasyTracker mTracker = mAnalyticsUtils.getTracker();
		if (mTracker != null) {
			mTracker.activityStop(mActivity);
			Log.d(AnalyticsUtils.class.getSimpleName(),
					"Destroy Google Analytics");
		}

		uiHelper.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Lets a share dialog launched from callFacebookShareDialog report back; both outcomes are
		// only logged.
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
	 * Loads everything shown or re-saved into fields: one query for the item row, then a full
	 * places and categories table each to turn aliases into titles, then one query per child list,
	 * each cursor closed in its own finally block.
	 */
	private void prepareData() {
		ContentResolver contentResolver = mActivity.getContentResolver();

		Uri uri = Uri.withAppendedPath(FaveBargainsProvider.ITEM_URI, mBid);
		Cursor c = contentResolver.query(uri, null, null, null, null);
		// Column indexes are resolved once per cursor, before reading rows.
		int titleIndex = c.getColumnIndex("title");
		int dateStartIndex = c.getColumnIndex("date_start");
		int dateEndIndex = c.getColumnIndex("date_end");
		int contentIndex = c.getColumnIndex("content");
		int pageviewsIndex = c.getColumnIndex("pageviews");
		int urlIndex = c.getColumnIndex("url");
		int updatedAtIndex = c.getColumnIndex("updated_at");

		mBargain = new HashMap<String, String>();
		try {
			// Only the first row is read; if the bid has no row, the map gets no title or content,
			// and both dates stay 0.
			if (c.moveToFirst()) {
				mBargain.put("bid", mBid);
				mBargain.put("title", c.getString(titleIndex));
				mBargainDateStart = c.getLong(dateStartIndex);
				mBargainDateEnd = c.getLong(dateEndIndex);
				mBargain.put("content", c.getString(contentIndex));
				mBargain.put("pageviews", c.getString(pageviewsIndex));
				mBargain.put("url", c.getString(urlIndex));
				mBargain.put("updated_at", c.getString(updatedAtIndex));
			}
		} finally {
			c.close();
		}

		// Maps each place alias to its display title over the whole places table, so the item's
		// aliases below can be shown by name.
		HashMap<String, String> placesInfo = new HashMap<String, String>();
		c = contentResolver.query(FaveBargainsProvider.PLACES_URI, null, null, null, null);
		try {
			while (c.moveToNext()) {
				placesInfo.put(c.getString(c
						.getColumnIndex("alias")), c
						.getString(c.getColumnIndex("title")));
			}
		} finally {
			c.close();
		}

		uri = Uri.withAppendedPath(FaveBargainsProvider.ITEM_PLACES_URI, mBid);
		c = contentResolver.query(uri, null, null, null, null);
		int placesAliasIndex = c
				.getColumnIndex("palias");

		ArrayList<String> places = new ArrayList<String>();
		try {
			while (c.moveToNext()) {
				// An alias missing from placesInfo adds null, which is then joined along with the
				// titles.
				places.add(placesInfo.get(c.getString(placesAliasIndex)));
			}
		} finally {
			c.close();
		}
		// For example aliases a and b with titles "A" and "B" give "A, B"; the favourite button
		// later splits this string back into titles to find aliases again.
		mBargain.put("places", ParserUtils.joinString(places, ", "));

		// Same alias-to-title lookup as for places, applied to categories.
		HashMap<String, String> categoriesInfo = new HashMap<String, String>();
		c = contentResolver.query(FaveBargainsProvider.CATEGORIES_URI, null, null, null, null);
		try {
			while (c.moveToNext()) {
				categoriesInfo
						.put(c.getString(c
								.getColumnIndex("alias")),
								c.getString(c
										.getColumnIndex("title")));
			}
		} finally {
			c.close();
		}

		uri = Uri.withAppendedPath(FaveBargainsProvider.ITEM_CATEGORIES_URI, mBid);
		c = contentResolver.query(uri, null, null, null, null);
		int categoriesAliasIndex = c
				.getColumnIndex("calias");

		ArrayList<String> categories = new ArrayList<String>();
		try {
			while (c.moveToNext()) {
				categories.add(categoriesInfo.get(c
						.getString(categoriesAliasIndex)));
			}
		} finally {
			c.close();
		}
		mBargain.put("categories", ParserUtils.joinString(categories, ", "));

		// Builds two parallel lists: full image maps for re-saving, and bare URLs for the slider
		// pages.
		uri = Uri.withAppendedPath(FaveBargainsProvider.ITEM_IMAGES_URI, mBid);
		c = contentResolver.query(uri, null, null, null, null);
		int imageTitleIndex = c.getColumnIndex("title");
		int imageUrlIndex = c.getColumnIndex("url");

		mBargainImages = new ArrayList<HashMap<String, String>>();
		mBargainImagesUrls = new ArrayList<String>();
		try {
			while (c.moveToNext()) {
				HashMap<String, String> image = new HashMap<String, String>();
				image.put("title", c.getString(imageTitleIndex));
				image.put("url", c.getString(imageUrlIndex));
				mBargainImages.add(image);
				mBargainImagesUrls.add(c.getString(imageUrlIndex));
			}
		} finally {
			c.close();
		}

		// Each phone keeps its title and number; an empty cursor leaves an empty list, which hides
		// the phone section.
		uri = Uri.withAppendedPath(FaveBargainsProvider.ITEM_PHONES_URI, mBid);
		c = contentResolver.query(uri, null, null, null, null);
		int phonesTitleIndex = c.getColumnIndex("title");
		int phonesNumberIndex = c.getColumnIndex("number");

		mBargainPhones = new ArrayList<HashMap<String, String>>();
		try {
			while (c.moveToNext()) {
				HashMap<String, String> phone = new HashMap<String, String>();
				phone.put("title", c.getString(phonesTitleIndex));
				phone.put("number", c.getString(phonesNumberIndex));
				mBargainPhones.add(phone);
			}
		} finally {
			c.close();
		}

		// Each address keeps a title and an info string; the info string becomes the map query in
		// fillData.
		uri = Uri.withAppendedPath(FaveBargainsProvider.ITEM_ADDRESSES_URI, mBid);
		c = contentResolver.query(uri, null, null, null, null);
		int addressesTitleIndex = c
				.getColumnIndex("title");
		int addressesInfoIndex = c
				.getColumnIndex("info");

		mBargainAddresses = new ArrayList<HashMap<String, String>>();
		try {
			while (c.moveToNext()) {
				HashMap<String, String> address = new HashMap<String, String>();
				address.put("title", c.getString(addressesTitleIndex));
				address.put("info", c.getString(addressesInfoIndex));
				mBargainAddresses.add(address);
			}
		} finally {
			c.close();
		}

		// Each link keeps a title and URL; only the title is displayed.
		uri = Uri.withAppendedPath(FaveBargainsProvider.ITEM_LINKS_URI, mBid);
		c = contentResolver.query(uri, null, null, null, null);
		int linksTitleIndex = c.getColumnIndex("title");
		int linksUrlIndex = c.getColumnIndex("url");

		mBargainLinks = new ArrayList<HashMap<String, String>>();
		try {
			while (c.moveToNext()) {
				HashMap<String, String> link = new HashMap<String, String>();
				link.put("title", c.getString(linksTitleIndex));
				link.put("url", c.getString(linksUrlIndex));
				mBargainLinks.add(link);
			}
		} finally {
			c.close();
		}
	}

	/**
	 * Renders the loaded fields; the whole body sits in one try, so any exception, for example
	 * from a null field, ends rendering at that point and is only logged, leaving later sections
	 * at their layout defaults.
	 */
	private void fillData() {
		try {
			mTitle.setText(mBargain.get("title"));

			// With no images both the pager and the dot row are hidden and no adapter is created.
			if (mBargainImages.size() > 0) {

				// The child fragment manager is used because the slider pages are fragments nested
				// inside this one.
				ImageSliderAdapter mImageSliderAdapter = new ImageSliderAdapter(
						getChildFragmentManager());

				mItemImageViewPager.setAdapter(mImageSliderAdapter);

				setImageBeans(mBargainImages.size());

				// Recolours every dot on each page change; the highlighted index is position
				// modulo the image count, e.g. 3 images at page 3001 highlight dot 3001 % 3 = 1.
				mItemImageViewPager
						.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
							@Override
							public void onPageSelected(int position) {
								for (int i = 0; i < mBargainImages.size(); i++) {
									if (i == (position % mBargainImages.size())) {
										mImageBeans
												.get(i)
												.setImageDrawable(
														getResources()
																.getDrawable(
																		R.drawable.bean_b82904));
									} else {
										mImageBeans
												.get(i)
												.setImageDrawable(
														getResources()
																.getDrawable(
																		R.drawable.bean_a0a0a0));
									}
								}
							}
						});

				// Start far into the virtual page range so the slider can wrap in both directions
				if (mBargainImages.size() == 1) {
					// A single image has an adapter count of 1, so only item 0 exists.
					mItemImageViewPager.setCurrentItem(0);
				} else {
					// A multiple of the image count keeps image 0 first, e.g. 4 images start at
					// page 4000, and 4000 % 4 = 0 matches the dot setImageBeans highlights.
					mItemImageViewPager.setCurrentItem(mBargainImages.size()
							* 1000);
				}

				mItemImageViewPager.setVisibility(View.VISIBLE);
				mImageBeansLayout.setVisibility(View.VISIBLE);
			} else {
				mItemImageViewPager.setVisibility(View.GONE);
				mImageBeansLayout.setVisibility(View.GONE);
			}

			mDateStart.setText(UIUtils.getDateString(mBargainDateStart));
			mDateEnd.setText(UIUtils.getDateString(mBargainDateEnd));
			// The status returned by UIUtils.isBargainStart only picks the colour; the countdown
			// text comes from the call below.
			switch (UIUtils.isBargainStart(mBargainDateStart, mBargainDateEnd)) {
			case NOT_START:
				mIsStart.setTextColor(getResources().getColor(R.color.DarkGreen));
				break;
			case ALREADY_START:
				mIsStart.setTextColor(getResources().getColor(R.color.FireBrick));
				break;
			case ALREADY_END:
				mIsStart.setTextColor(getResources().getColor(R.color.DarkBlue));
				break;
			}
			mIsStart.setText(UIUtils.getBargainsDateCountdown(mBargainDateStart, mBargainDateEnd));
			mCategory.setText(mBargain.get("categories"));
			mPlace.setText(mBargain.get("places"));
			mPageviews.setText(getString(R.string.pageviews) + " "
					+ mBargain.get("pageviews"));
			mContent.setText(mBargain.get("content"));

			// Each has-flag records whether its section is shown; they decide which separator
			// lines appear and whether the contact label is visible.
			boolean hasPhone;
			// A 1dp line goes before every row except the first, e.g. 3 phones give row, line,
			// row, line, row.
			if (mBargainPhones.size() > 0) {
				for (int i = 0; i < mBargainPhones.size(); i++) {
					View divideLine = null;
					if (i > 0) {
						divideLine = new View(mActivity);
						LinearLayout.LayoutParams divideLineParams = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								(int) UIUtils.convertDpToPixel(1, mActivity));
						divideLine.setLayoutParams(divideLineParams);
						divideLine.setBackgroundColor(getResources().getColor(
								R.color.LightGray));
					}

					// Each row holds the text, weighted to take the free width, followed by a 15dp
					// arrow button on the right.
					LinearLayout bargainItemPhoneLayout = new LinearLayout(
							mActivity);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
					bargainItemPhoneLayout.setLayoutParams(params);
					bargainItemPhoneLayout.setOrientation(LinearLayout.HORIZONTAL);

					TextView bargainItemPhone = new TextView(mActivity);
					final String phoneTitle = mBargainPhones.get(i).get(
							"title");
					final String phoneNumber = mBargainPhones.get(i).get(
							"number");
					// A title that is empty or the literal text "null" falls back to the generic
					// phone label before the number.
					if (phoneTitle.equals("null") || phoneTitle.equals(""))
						bargainItemPhone.setText(getString(R.string.phone)
								+ " : " + phoneNumber);
					else
						bargainItemPhone.setText(phoneTitle + " : "
								+ phoneNumber);
					bargainItemPhone.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
					params1.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
					params1.setMargins((int) UIUtils.convertDpToPixel(20, mActivity),
							(int) UIUtils.convertDpToPixel(15, mActivity),
							(int) UIUtils.convertDpToPixel(20, mActivity),
							(int) UIUtils.convertDpToPixel(15, mActivity));
					bargainItemPhone.setLayoutParams(params1);

					Button bargainItemPhoneButton = new Button(mActivity);
					LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
							(int) UIUtils.convertDpToPixel(15, mActivity),
							(int) UIUtils.convertDpToPixel(15, mActivity));
					params2.setMargins(0, 0,
							(int) UIUtils.convertDpToPixel(10, mActivity), 0);
					bargainItemPhoneButton
							.setBackgroundResource(R.drawable.right_a0a0a0);
					params2.gravity = Gravity.CENTER_VERTICAL;
					bargainItemPhoneButton.setLayoutParams(params2);
					// The arrow and the whole row both open the dialer with the number filled in;
					// ACTION_DIAL does not place the call itself.
					bargainItemPhoneButton
							.setOnClickListener(new View.OnClickListener() {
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
								public void onClick(View v) {
									startActivity(new Intent(
											Intent.ACTION_DIAL, Uri
													.parse("tel:" + phoneNumber)));
								}
							});

					// divideLine is non-null exactly when i > 0, so both tests agree.
					if (i > 0 && divideLine != null)
						mPhonesLayout.addView(divideLine);
					mPhonesLayout.addView(bargainItemPhoneLayout);
				}

				hasPhone = true;

				// The section and both its lines are shown once at least one row exists.
				mPhonesLayout.setVisibility(View.VISIBLE);
				mPhonesDivideLineTop.setVisibility(View.VISIBLE);
				mPhonesDivideLineBottom.setVisibility(View.VISIBLE);
			} else {
				hasPhone = false;
				mPhonesLayout.setVisibility(View.GONE);
				mPhonesDivideLineTop.setVisibility(View.GONE);
				mPhonesDivideLineBottom.setVisibility(View.GONE);
			}

			boolean hasAddress;
			if (mBargainAddresses.size() > 0) {
				for (int i = 0; i < mBargainAddresses.size(); i++) {
					View divideLine = null;
					if (i > 0) {
						divideLine = new View(mActivity);
						LinearLayout.LayoutParams divideLineParams = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								(int) UIUtils.convertDpToPixel(1, mActivity));
						divideLine.setLayoutParams(divideLineParams);
						divideLine.setBackgroundColor(getResources().getColor(
								R.color.LightGray));
					}

					LinearLayout bargainItemAddressLayout = new LinearLayout(
							mActivity);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					bargainItemAddressLayout.setLayoutParams(params);
					bargainItemAddressLayout
							.setOrientation(LinearLayout.HORIZONTAL);

					TextView bargainItemAddress = new TextView(mActivity);
					final String addressTitle = mBargainAddresses.get(i).get(
							"title");
					final String addressInfo = mBargainAddresses.get(i).get(
							"info");
					// Same fallback as for phones: an empty or "null" title uses the generic
					// address label.
					if (addressTitle.equals("null") || addressTitle.equals(""))
						bargainItemAddress.setText(getString(R.string.address)
								+ " : " + addressInfo);
					else
						bargainItemAddress.setText(addressTitle + " : "
								+ addressInfo);
					bargainItemAddress
							.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
					params1.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
					params1.setMargins((int) UIUtils.convertDpToPixel(20, mActivity),
							(int) UIUtils.convertDpToPixel(15, mActivity),
							(int) UIUtils.convertDpToPixel(20, mActivity),
							(int) UIUtils.convertDpToPixel(15, mActivity));
					bargainItemAddress.setLayoutParams(params1);

					Button bargainItemAddressButton = new Button(mActivity);
					LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
							(int) UIUtils.convertDpToPixel(15, mActivity),
							(int) UIUtils.convertDpToPixel(15, mActivity));
					params2.setMargins(0, 0,
							(int) UIUtils.convertDpToPixel(10, mActivity), 0);
					bargainItemAddressButton
							.setBackgroundResource(R.drawable.right_a0a0a0);
					params2.gravity = Gravity.CENTER_VERTICAL;
					bargainItemAddressButton.setLayoutParams(params2);
					bargainItemAddressButton
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									// A geo URI with coordinates 0,0 and a q parameter asks a map
									// app to search for the address text.
									startActivity(new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("geo:0,0?q="
													+ addressInfo)));
								}
							});

					bargainItemAddressLayout.addView(bargainItemAddress);
					bargainItemAddressLayout.addView(bargainItemAddressButton);

					bargainItemAddressLayout
							.setBackgroundResource(R.drawable.contact_info_link_bargain_tw);

					bargainItemAddressLayout
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									startActivity(new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("geo:0,0?q="
													+ addressInfo)));
								}
							});

					if (i > 0 && divideLine != null)
						mAddressesLayout.addView(divideLine);
					mAddressesLayout.addView(bargainItemAddressLayout);
				}

				hasAddress = true;

				mAddressesLayout.setVisibility(View.VISIBLE);
				// When phones are shown, the phone section's bottom line already separates them,
				// so this top line is hidden to avoid a double line.
				if (hasPhone)
					mAddressesDivideLineTop.setVisibility(View.GONE);
				else
					mAddressesDivideLineTop.setVisibility(View.VISIBLE);
				mAddressesDivideLineBottom.setVisibility(View.VISIBLE);
			} else {
				hasAddress = false;
				mAddressesLayout.setVisibility(View.GONE);
				mAddressesDivideLineTop.setVisibility(View.GONE);
				mAddressesDivideLineBottom.setVisibility(View.GONE);
			}

			boolean hasLink;
			if (mBargainLinks.size() > 0) {
				for (int i = 0; i < mBargainLinks.size(); i++) {
					View divideLine = null;
					if (i > 0) {
						divideLine = new View(mActivity);
						LinearLayout.LayoutParams divideLineParams = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								(int) UIUtils.convertDpToPixel(1, mActivity));
						divideLine.setLayoutParams(divideLineParams);
						divideLine.setBackgroundColor(getResources().getColor(
								R.color.LightGray));
					}

					LinearLayout bargainItemLinkLayout = new LinearLayout(
							mActivity);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					bargainItemLinkLayout.setLayoutParams(params);
					bargainItemLinkLayout
							.setOrientation(LinearLayout.HORIZONTAL);

					TextView bargainItemLink = new TextView(mActivity);
					final String linkTitle = mBargainLinks.get(i).get("title");
					final String linkUrl = mBargainLinks.get(i).get("url");
					// Links show their title only, with no fallback label.
					bargainItemLink.setText(linkTitle);
					bargainItemLink.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
					params1.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
					params1.setMargins((int) UIUtils.convertDpToPixel(20, mActivity),
							(int) UIUtils.convertDpToPixel(15, mActivity),
							(int) UIUtils.convertDpToPixel(20, mActivity),
							(int) UIUtils.convertDpToPixel(15, mActivity));
					bargainItemLink.setLayoutParams(params1);

					Button bargainItemLinkButton = new Button(mActivity);
					LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
							(int) UIUtils.convertDpToPixel(15, mActivity),
							(int) UIUtils.convertDpToPixel(15, mActivity));
					params2.setMargins(0, 0,
							(int) UIUtils.convertDpToPixel(10, mActivity), 0);
					bargainItemLinkButton
							.setBackgroundResource(R.drawable.right_a0a0a0);
					params2.gravity = Gravity.CENTER_VERTICAL;
					bargainItemLinkButton.setLayoutParams(params2);
					bargainItemLinkButton
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									// Opening is delegated to UIUtils.openLink with the current
									// activity; the row below does the same.
									UIUtils.openLink(getActivity(), linkUrl);
								}
							});

					bargainItemLinkLayout.addView(bargainItemLink);
					bargainItemLinkLayout.addView(bargainItemLinkButton);

					bargainItemLinkLayout
							.setBackgroundResource(R.drawable.contact_info_link_bargain_tw);

					bargainItemLinkLayout
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									UIUtils.openLink(getActivity(), linkUrl);
								}
							});

					if (i > 0 && divideLine != null)
						mLinksLayout.addView(divideLine);
					mLinksLayout.addView(bargainItemLinkLayout);
				}

				hasLink = true;

				mLinksLayout.setVisibility(View.VISIBLE);
				// Hidden when either earlier section is visible, since that section's bottom line
				// already sits above the links.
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

			// The contact label is only shown when at least one of the three sections has rows.
			if (!hasAddress && !hasPhone && !hasLink) {
				mContactLabelIcon.setVisibility(View.GONE);
				mContactLabelText.setVisibility(View.GONE);
			} else {
				mContactLabelIcon.setVisibility(View.VISIBLE);
				mContactLabelText.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "fillData error");

		}
	}

	/**
	 * Refreshes the shared bar for this bargain: a query on the item URI decides whether it is a
	 * favourite and sets the button's icon, text and colour, then an installed-apps scan sets
	 * lineInstalled and the share button text; call it before registerBarButtonsOnClickListener,
	 * which reads that flag.
	 */
	public void resetUI() {

		ContentResolver contentResolver = mActivity.getContentResolver();
		Uri uri = Uri.withAppendedPath(FaveBargainsProvider.ITEM_URI, mBid);
		Cursor c = contentResolver.query(uri, null, null, null, null);

		boolean isFave;
		Drawable drawableTop;
		try {
			// Any row for this bid counts as a favourite; an empty cursor means it is not saved.
			if (c.moveToNext()) {
				isFave = true;
				drawableTop = getResources().getDrawable(R.drawable.tag_b82904);
			} else {
				isFave = false;
				drawableTop = getResources().getDrawable(R.drawable.tag_a0a0a0);
			}
		} finally {
			c.close();
		}
		mFaveButton.setCompoundDrawablesWithIntrinsicBounds(null, drawableTop, null, null);
		mFaveButton.setText(isFave ? getString(R.string.remove_from_fave) : getString(R.string.add_to_fave));
		mFaveButton.setTextColor(isFave ? getResources().getColor(R.color.FerrariRed) : getResources().getColor(R.color.LightGray));

		// getInstalledApplications with flag 0 lists every installed app; the loop stops at the
		// first package name equal to the Line package.
		final List<ApplicationInfo> appList = mActivity.getPackageManager().getInstalledApplications(0);
		for(ApplicationInfo ai:appList){
		    if((ai.packageName).equals(Configs.LINE_PACKAGE_NAME)) {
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
	 * Each call replaces the listeners on the shared bar buttons, so the bar then acts on this
	 * fragment's bargain.
	 */
	public void registerBarButtonsOnClickListener() {
		registerFaveButtonOnClickListener();
		registerCalendarButtonOnClickListener();
		registerShareToLineFBButtonOnClickListener();
		registerShareButtonOnClickListener();
		registerReportButtonOnClickListener();
	}

	/**
	 * Toggles the favourite; the current state is re-queried at click time instead of being read
	 * from the button.
	 */
	private void registerFaveButtonOnClickListener() {
		mFaveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ContentResolver contentResolver = mActivity
						.getContentResolver();

				Uri uri = Uri.withAppendedPath(FaveBargainsProvider.ITEM_URI, mBid);
				Cursor c = contentResolver.query(uri, null, null, null, null);
				boolean isFave;
				try {
					isFave = c.moveToNext();
				} finally {
					c.close();
				}

				Drawable drawableTop;

				if (isFave) {
					// Deleting the item URI removes the saved bargain; the activity is finished
					// right after, so the updates below run on a closing screen.
					contentResolver.delete(uri, null, null);

					isFave = false;
					drawableTop = getResources().getDrawable(R.drawable.tag_a0a0a0);

					mActivity.finish();
				} else {
					// Re-adding rebuilds the item row from the loaded fields, with updated_at set
					// to the current time rather than the stored value.
					ContentValues cv = new ContentValues();
					cv.put("bid", mBid);
					cv.put("title", mBargain.get("title"));
					cv.put("date_start", mBargainDateStart);
					cv.put("date_end", mBargainDateEnd);
					cv.put("content", mBargain.get("content"));
					cv.put("pageviews", mBargain.get("pageviews"));
					cv.put("url", mBargain.get("url"));
					cv.put("updated_at", ParserUtils.formatDateTimeSec(new Date()));
					contentResolver.insert(uri, cv);

					// Reverses the lookup with the BargainPlaces table, title to alias, because
					// mBargain holds titles; a title not found there stores a null alias.
					HashMap<String, String> placesInfo = new HashMap<String, String>();
					for (int i = 0; i < BargainPlaces.info.size(); i++) {
						placesInfo.put(BargainPlaces.info.get(i).get(
								"title"), BargainPlaces.info.get(i)
								.get("alias"));
					}

					String[] places = ParserUtils.splitComma(mBargain
							.get("places"));
					uri = Uri.withAppendedPath(FaveBargainsProvider.ITEM_PLACES_URI, mBid);
					// One row per place, e.g. "A, B" gives two rows, each with the bid and one
					// alias.
					ContentValues[] cvs = new ContentValues[places.length];
					for (int i = 0; i < places.length; i++) {
						ContentValues cv1 = new ContentValues();
						cv1.put("bid", mBid);
						cv1.put("palias",
								placesInfo.get(places[i]));
						cvs[i] = cv1;
					}
					contentResolver.bulkInsert(uri, cvs);

					// Same title-to-alias reversal for categories, using the BargainCategories
					// table.
					HashMap<String, String> categoriesInfo = new HashMap<String, String>();
					for (int i = 0; i < BargainCategories.info.size(); i++) {
						categoriesInfo.put(BargainCategories.info.get(i).get(
								"title"), BargainCategories.info.get(i).get(
								"alias"));
					}

					String[] categories = ParserUtils.splitComma(mBargain
							.get("categories"));
					uri = Uri.withAppendedPath(FaveBargainsProvider.ITEM_CATEGORIES_URI, mBid);
					cvs = new ContentValues[categories.length];
					for (int i = 0; i < categories.length; i++) {
						ContentValues cv1 = new ContentValues();
						cv1.put("bid", mBid);
						cv1.put("calias",
								categoriesInfo.get(categories[i]));
						cvs[i] = cv1;
					}
					contentResolver.bulkInsert(uri, cvs);

					uri = Uri.withAppendedPath(FaveBargainsProvider.ITEM_IMAGES_URI, mBid);
					// An empty list gives a zero-length array, so bulkInsert is still called with
					// no rows.
					cvs = new ContentValues[mBargainImages.size()];
					for (int i = 0; i < mBargainImages.size(); i++) {
						ContentValues cv1 = new ContentValues();
						cv1.put("bid", mBid);
						cv1.put("title", mBargainImages
								.get(i).get("title"));
						cv1.put("url", mBargainImages
								.get(i).get("url"));
						cvs[i] = cv1;
					}
					contentResolver.bulkInsert(uri, cvs);

					uri = Uri.withAppendedPath(FaveBargainsProvider.ITEM_PHONES_URI, mBid);
					cvs = new ContentValues[mBargainPhones.size()];
					for (int i = 0; i < mBargainPhones.size(); i++) {
						ContentValues cv1 = new ContentValues();
						cv1.put("bid", mBid);
						cv1.put("title", mBargainPhones
								.get(i).get("title"));
						cv1.put("number", mBargainPhones
								.get(i).get("number"));
						cvs[i] = cv1;
					}
					contentResolver.bulkInsert(uri, cvs);

					uri = Uri.withAppendedPath(FaveBargainsProvider.ITEM_ADDRESSES_URI, mBid);
					cvs = new ContentValues[mBargainAddresses.size()];
					for (int i = 0; i < mBargainAddresses.size(); i++) {
						ContentValues cv1 = new ContentValues();
						cv1.put("bid", mBid);
						cv1.put("title",
								mBargainAddresses.get(i).get("title"));
						cv1.put("info",
								mBargainAddresses.get(i).get("info"));
						cvs[i] = cv1;
					}
					contentResolver.bulkInsert(uri, cvs);

					uri = Uri.withAppendedPath(FaveBargainsProvider.ITEM_LINKS_URI, mBid);
					cvs = new ContentValues[mBargainLinks.size()];
					for (int i = 0; i < mBargainLinks.size(); i++) {
						ContentValues cv1 = new ContentValues();
						cv1.put("bid", mBid);
						cv1.put("title", mBargainLinks
								.get(i).get("title"));
						cv1.put("url", mBargainLinks.get(i)
								.get("url"));
						cvs[i] = cv1;
					}
					contentResolver.bulkInsert(uri, cvs);


					// The local flag is set so the icon, toast, text and colour below show the new
					// state.
					isFave = true;
					drawableTop = getResources().getDrawable(R.drawable.tag_b82904);
				}

				mFaveButton.setCompoundDrawablesWithIntrinsicBounds(null, drawableTop, null, null);
				Toast.makeText(mActivity,
						isFave ? getString(R.string.added_to_fave)
								: getString(R.string.removed_from_fave),
						Toast.LENGTH_SHORT).show();
				mFaveButton.setText(isFave ? getString(R.string.remove_from_fave)
						: getString(R.string.add_to_fave));
				mFaveButton.setTextColor(isFave ? getResources().getColor(R.color.FerrariRed) : getResources().getColor(R.color.DarkGray));

				// One analytics event is sent per toggle, for both adding and removing.
				mAnalyticsUtils.trackEvent(LOG_TAG, "Click",
						"特賣會-收藏", 0);
			}
		});
	}

	/**
	 * Adds the bargain as an all-day event to a calendar the user picks from the writable
	 * calendars CalendarHelper returns; with none it shows a failure dialog instead.
	 */
	private void registerCalendarButtonOnClickListener() {
		mCalendarButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				final CalendarHelper cal = new CalendarHelper(mActivity);

				final List<Map<String, String>> calList = cal
						.getWritableCalendarList();

				// name_array is parallel to calList, so the index the dialog returns selects the
				// matching calendar id.
				String[] name_array = new String[calList.size()];
				for (int i = 0; i < calList.size(); i++) {
					name_array[i] = calList.get(i).get("name");
				}

				if (calList.size() != 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							mActivity);
					builder.setTitle(getString(R.string.choose_calendar))
							.setItems(name_array,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int which) {

											ContentValues event = new ContentValues();

											try {
												// Each stored time is formatted to a date string and
												// parsed back, then one day (86,400,000 ms) is added
												// to the start and two days (172,800,000 ms) to the
												// end.
												long startTime = ParserUtils.parseDate(
														UIUtils.getDateString(
																mBargainDateStart))
														.getTime()
														+ 24 * 60 * 60 * 1000;
												long endTime = ParserUtils.parseDate(
														UIUtils.getDateString(
																mBargainDateEnd))
														.getTime()
														+ 2 * 24 * 60 * 60
														* 1000;

												event.put(Events.DTSTART,
														startTime);
												event.put(Events.DTEND, endTime);
												event.put(Events.TITLE,
														mBargain.get("title"));
												event.put(
														Events.EVENT_LOCATION,
														mBargain.get("places"));
												event.put(
														Events.CALENDAR_ID,
														calList.get(which).get(
																"id"));
												// The event is all-day, free-busy "free", and its
												// time zone is fixed to Asia/Taipei.
												event.put(
														Events.EVENT_TIMEZONE,
														"Asia/Taipei");
												event.put(
														Events.DESCRIPTION,
														mBargain.get("content"));
												event.put(Events.ALL_DAY, 1);
												event.put(
														Events.AVAILABILITY,
														Events.AVAILABILITY_FREE);
											} catch (Exception e) {
												Log.e(LOG_TAG,
														"mBtnCal.setOnClickListener error");
											}

											Uri result_uri = mActivity
													.getContentResolver()
													.insert(Events.CONTENT_URI,
															event);

											// A null URI from the insert is treated as failure and
											// shown in an error dialog.
											if (result_uri != null) {
												Toast.makeText(
														mActivity,
														getString(R.string.add_bargain_to_calendar_success),
														Toast.LENGTH_SHORT)
														.show();
											} else {
												new AlertDialog.Builder(
														mActivity)
														.setIcon(
																android.R.drawable.ic_dialog_alert)
														.setTitle(
																getString(R.string.error))
														.setMessage(
																getString(R.string.add_to_calendar_fail))
														.setPositiveButton(
																getString(R.string.confirm),
																null).show();
											}
										}
									});
					builder.show();
				} else {
					new AlertDialog.Builder(mActivity)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(getString(R.string.fail))
							.setMessage(
									getString(R.string.cannot_find_calendar))
							.setPositiveButton(getString(R.string.confirm),
									null).show();
				}

				// Logged on every click, including when no calendar was found.
				mAnalyticsUtils.trackEvent(LOG_TAG,
						"Click", "特賣會-加入行事曆", 0);
			}
		});
	}

	/**
	 * The path is fixed at registration from lineInstalled: Line gets a plain-text send, otherwise
	 * the native Facebook share dialog is used if it can be shown, else the web feed dialog.
	 */
	private void registerShareToLineFBButtonOnClickListener() {
		if (lineInstalled) {
			mShareToLineFBButton.setText(getString(R.string.shareToLine_btn));

			mShareToLineFBButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setClassName(Configs.LINE_PACKAGE_NAME, Configs.LINE_CLASS_NAME);
					// The text is share_msg1, then the title, then share_msg2, then the bargain
					// URL.
					intent.putExtra(Intent.EXTRA_TEXT,
							getString(R.string.share_msg1)
									+ mBargain.get("title")
									+ getString(R.string.share_msg2)
									+ mBargain.get("url"));
					intent.setType("text/plain");
					mAnalyticsUtils.trackEvent(LOG_TAG, "Click", "特賣會-從 Line 分享", 0);
					startActivity(intent);

				}
			});
		} else {
			if (FacebookDialog.canPresentShareDialog(mActivity,
					FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
				mShareToLineFBButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						callFacebookShareDialog();
					}
				});
			} else {
				mShareToLineFBButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						callFacebookFeedDialog();
					}
				});
			}
		}
	}

	/**
	 * Sends the same text as the Line share, but through the system chooser so any app can take
	 * it.
	 */
	private void registerShareButtonOnClickListener() {
		mShareButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_TEXT,
						getString(R.string.share_msg1)
								+ mBargain.get("title")
								+ getString(R.string.share_msg2)
								+ mBargain.get("url"));
				intent.setType("text/plain");
				mAnalyticsUtils.trackEvent(LOG_TAG, "Click", "特賣會-分享", 0);
				startActivity(Intent.createChooser(intent,
						getString(R.string.share_choooser)));
			}
		});
	}

	/**
	 * Opens a mail composer through a mailto SENDTO intent with a fixed recipient and a subject of
	 * the report label plus the bargain title; if no mail app can handle it, a failure dialog is
	 * shown.
	 */
	private void registerReportButtonOnClickListener() {
		mReportButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final String TO[] = { "android@app.example" };
				Intent emailReportIntent = new Intent();
				emailReportIntent.setAction(Intent.ACTION_SENDTO);
				emailReportIntent.setData(Uri.parse("mailto:"));
				emailReportIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
						TO);
				emailReportIntent.putExtra(
						android.content.Intent.EXTRA_SUBJECT,
						getString(R.string.report_problem) + "："
								+ mBargain.get("title"));

				try {
					startActivity(Intent.createChooser(emailReportIntent,
							getString(R.string.choose_report)));
				} catch (ActivityNotFoundException ex) {
					new AlertDialog.Builder(mActivity)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(getString(R.string.fail))
							.setMessage(getString(R.string.cannot_find_mail))
							.setPositiveButton(getString(R.string.confirm),
									null).show();
				}
			}
		});
	}

	/**
	 * Shares through the native Facebook dialog; content over 150 characters is cut to 150 plus
	 * "...", e.g. 200 characters become 153.
	 */
	private void callFacebookShareDialog() {
		String description = mBargain.get("content");
		if (description.length() > 150) {
			description = description.substring(0, 150) + "...";
		}
		FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(
				mActivity)
				.setName(
						mBargain.get("title") + getString(R.string.fb_name))
				.setCaption("www.app.example")
				.setPicture("http://www.app.example/logo.png")
				.setDescription(description)
				.setLink(mBargain.get("url"))
				.build();
		// The pending call is tracked so that onActivityResult can hand its result to the Facebook
		// helper.
		uiHelper.trackPendingDialogCall(shareDialog.present());
		mAnalyticsUtils.trackEvent(LOG_TAG, "Click",
				"特賣會-分享至 FB (Facebook Share Dialog)" + mBargain.get("title"), 0);
	}

	/**
	 * Posts through the Facebook web feed dialog, which needs an open session; without one it
	 * shows the login dialog, and onSessionStateChange calls this method again once the session
	 * opens.
	 */
	private void callFacebookFeedDialog() {
		String description = mBargain.get("content");
		if (description.length() > 150) {
			description = description.substring(0, 150) + "...";
		}
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			Bundle params = new Bundle();
			params.putString(
					"name",
					mBargain.get("title") + getString(R.string.fb_name));
			params.putString("caption", "www.app.example");
			params.putString("picture", "http://www.app.example/logo.png");
			params.putString("description", description);
			params.putString("link", mBargain.get("url"));
			WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(
					getActivity(), session, params)).setOnCompleteListener(
					new WebDialog.OnCompleteListener() {
						@Override
						public void onComplete(Bundle values,
								FacebookException error) {
							// A post_id means a post was made; no error but no post_id is logged
							// as cancelled; the SDK's cancel exception as closed with x; anything
							// else as an error.
							if (error == null) {
								final String postId = values.getString("post_id");
								if (postId != null) {
									Toast.makeText(mActivity,
											getString(R.string.fb_share_success),
											Toast.LENGTH_SHORT).show();
									mAnalyticsUtils
											.trackEvent(
													LOG_TAG,
													"Click",
													"特賣會-分享至 FB (Facebook Feed Dialog)"
															+ mBargain
																	.get("title"),
													0);
								} else {
									mAnalyticsUtils
											.trackEvent(
													LOG_TAG,
													"Click",
													"特賣會-取消分享至 FB (Facebook Feed Dialog)"
															+ mBargain
																	.get("title"),
													0);
								}
							} else if (error instanceof FacebookOperationCanceledException) {
								mAnalyticsUtils
										.trackEvent(
												LOG_TAG,
												"Click",
												"特賣會-按下\"x\"按鈕取消分享至 FB (Facebook Feed Dialog)"
														+ mBargain
																.get("title"),
												0);
							} else {
								mAnalyticsUtils
										.trackEvent(
												LOG_TAG,
												"Click",
												"特賣會-分享至 FB時發生錯誤 (Facebook Feed Dialog)"
														+ mBargain.get("title"),
												0);
							}
						}

					}).build();
			feedDialog.show();
		} else {
			// Kept in a field so onSessionStateChange knows that a feed dialog should follow a
			// successful login.
			fbLoginDialog = new FBLoginDialogFragment();
			fbLoginDialog.show(mActivity.getFragmentManager(),
					"FBLoginDialogFragment");
		}
	}

	/**
	 * Acts only when a session opens while the login dialog is pending; the field is cleared
	 * before the call, so the repeated callFacebookFeedDialog sees an open session and shows the
	 * feed instead of another login.
	 */
	private void onSessionStateChange(Session session, SessionState state,
			Exception exception) {
		if (state.isOpened()) {
			if (fbLoginDialog != null) {
				fbLoginDialog.dismiss();
				fbLoginDialog = null;
				callFacebookFeedDialog();
			}
		}
	}

	/**
	 * Static, so it uses the static mActivity and mFragment; it is shown through the activity's
	 * platform fragment manager, not the support one.
	 */
	public static class FBLoginDialogFragment extends DialogFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

			LayoutInflater inflater = mActivity.getLayoutInflater();

			View dialogView = inflater.inflate(R.layout.fb_login_dialogfragment,
					null);

			LoginButton test = (LoginButton) dialogView
					.findViewById(R.id.fb_login_button);
			// Binding the button to the outer fragment sends login results to it, where the
			// Facebook helper updates the session.
			test.setFragment(mFragment);

			builder.setView(dialogView);

			return builder.create();
		}
	}

	/**
	 * Appends one 8dp dot per image with 1.5dp side margins, the first highlighted to match the
	 * starting page; existing children of the layout are not removed.
	 */
	private void setImageBeans(int imagesNum) {
		mImageBeans = new ArrayList<ImageView>();
		for (int pos = 0; pos < imagesNum; pos++) {
			ImageView bean = new ImageView(mActivity);
			if (pos == 0) {
				bean.setImageDrawable(getResources().getDrawable(
						R.drawable.bean_b82904));
			} else {
				bean.setImageDrawable(getResources().getDrawable(
						R.drawable.bean_a0a0a0));
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					(int) UIUtils.convertDpToPixel(8, mActivity),
					(int) UIUtils.convertDpToPixel(8, mActivity));
			params.rightMargin = (int) UIUtils.convertDpToPixel(1.5f, mActivity);
			params.leftMargin = (int) UIUtils.convertDpToPixel(1.5f, mActivity);
			bean.setLayoutParams(params);
			mImageBeansLayout.addView(bean);
			mImageBeans.add(bean);
		}
	}


	/**
	 * Makes the slider appear endless: with more than one image the count is Integer.MAX_VALUE and
	 * each position maps to image position % count, e.g. 3 images at 3001 show image 1.
	 */
	private class ImageSliderAdapter extends FragmentPagerAdapter {
		public ImageSliderAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			ImageSliderFragment fragment = new ImageSliderFragment();
			Bundle params = new Bundle();
			// Each page gets the whole URL list plus its selected index, so the page fragment
			// picks its own image.
			params.putStringArrayList("imageUrls", mBargainImagesUrls);
			params.putInt("selectedImage", position
					% mBargainImagesUrls.size());
			fragment.setArguments(params);
			return fragment;
		}

		@Override
		public int getCount() {
			// A single image gives exactly one page, so it cannot be swiped; fillData only creates
			// the adapter when there is at least one image.
			if (mBargainImagesUrls.size() != 1)
				return Integer.MAX_VALUE;
			else
				return 1;
		}
	}
}
