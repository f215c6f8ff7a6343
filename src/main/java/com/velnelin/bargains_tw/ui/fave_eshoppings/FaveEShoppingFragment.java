/*
 * Shows one saved (favourite) e-shopping item read from FaveEShoppingsProvider and lets the user
 * unsave, share or report it. onCreate reads the position and eid arguments, then onCreateView
 * binds the views, prepareData copies the item, its categories, images and links into fields,
 * fillData renders them, and the host activity is notified through
 * UpdateFaveEShoppingFragmentListener. The four bar buttons belong to the activity's layout, not
 * this fragment's. The host calls resetUI and registerBarButtonsOnClickListener; resetUI must come
 * first because only it sets lineInstalled, which picks the Line or Facebook share handler.
 * Facebook sharing depends on UiLifecycleHelper receiving every lifecycle call, and the feed
 * dialog falls back to a login dialog whose session callback retries the feed dialog.
 */
package com.velnelin.bargains_tw.ui.fave_eshoppings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.SimpleOnPageChangeListener;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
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
import com.facebook.widget.WebDialog.OnCompleteListener;
import com.google.analytics.tracking.android.EasyTracker;
import com.velnelin.bargains_tw.R;
import com.velnelin.bargains_tw.io.eshoppings.FaveEShoppingsProvider;
import com.velnelin.bargains_tw.misc.EShoppingCategories;
import com.velnelin.bargains_tw.ui.ImageSliderFragment;
import com.velnelin.bargains_tw.util.AnalyticsUtils;
import com.velnelin.bargains_tw.util.Configs;
import com.velnelin.bargains_tw.util.Configs.IS_START;
import com.velnelin.bargains_tw.util.ParserUtils;
import com.velnelin.bargains_tw.util.UIUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class FaveEShoppingFragment extends Fragment {
	private static final String LOG_TAG = FaveEShoppingFragment.class.getSimpleName();
	
	/**
	 * Routes Facebook session status changes into onSessionStateChange; it is handed to
	 * UiLifecycleHelper in onCreate, which invokes it as the session opens or changes.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};
	/**
	 * Static so the static nested FBLoginDialogFragment, which holds no outer instance, can reach
	 * the activity and this fragment; every onCreate of any instance overwrites both, so the most
	 * recently created instance wins.
	 */
	private static Activity mActivity;
	private static Fragment mFragment;

	/**
	 * Host activity, cast in onAttach; onCreateView reports this fragment's position to it.
	 */
	private UpdateFaveEShoppingFragmentListener mListener;
	
	private AnalyticsUtils mAnalyticsUtils;
	private UiLifecycleHelper uiHelper;
	/**
	 * Non-null only while the login dialog opened by callFacebookFeedDialog is pending;
	 * onSessionStateChange treats its presence as the signal to retry the feed dialog.
	 */
	private FBLoginDialogFragment fbLoginDialog;
	
	/**
	 * Each map holds "title" and "url" for one image, in provider order.
	 */
	private ArrayList<HashMap<String, String>> mEShoppingImages;
	private ArrayList<HashMap<String, String>> mEShoppingLinks;
	/**
	 * Same URLs as mEShoppingImages in the same order, kept as a plain list so it can be put whole
	 * into each ImageSliderFragment's arguments.
	 */
	private ArrayList<String> mEShoppingImagesUrls;
	/**
	 * Keys filled by prepareData: eid, title, source_alias, content, pageviews, url, updated_at,
	 * plus categories as one ", "-joined string of category titles.
	 */
	private HashMap<String, String> mEShopping;
	private int mPosition;
	private String mEid;
	/**
	 * Dates are kept as longs outside the string map so the fave button can write them back as
	 * longs; fillData treats -1 as "no date".
	 */
	private long mEShoppingDateStart;
	private long mEShoppingDateEnd;
	private long mEShoppingDateExpired;

	private LinearLayout mImageBeansLayout;
	private ViewPager mItemImageViewPager;
	/**
	 * One dot per image, index-aligned with mEShoppingImages, so a page index modulo the image
	 * count picks the dot to highlight.
	 */
	private ArrayList<ImageView> mImageBeans;
	private TextView mTitle;
	private TextView mDateStart;
	private TextView mDateEnd;
	private TextView mOnSale;
	private TextView mEndLabel;
	private TextView mIsStart;
	private TextView mCategory;
	private TextView mPageviews;

	private TextView mContentLabelText;
	private TextView mContent;
	private ImageView mContactLabelIcon;
	private TextView mContactLabelText;
	private LinearLayout mLinksLayout;

	private Button mFaveButton;
	private Button mShareToLineFBButton;
	private Button mShareButton;
	private Button mReportButton;

	private View mLinksDivideLineTop;
	private View mLinksDivideLineBottom;

	/**
	 * Set to true only by resetUI when the Line package is found; nothing sets it back to false.
	 */
	boolean lineInstalled = false;

	/**
	 * Fails fast with a readable message when the host activity does not implement the listener.
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (UpdateFaveEShoppingFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement UpdateFaveEShoppingFragmentListener");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle params = getArguments();
		// The arguments bundle must exist and carry "position" and "eid"; eid keys every provider
		// query and insert below.
		mPosition = params.getInt("position");
		mEid = params.getString("eid");
		mActivity = getActivity();
		mFragment = this;
		
		mAnalyticsUtils = new AnalyticsUtils(mActivity);
		// UiLifecycleHelper only works if each lifecycle callback is forwarded to it; onResume,
		// onSaveInstanceState, onPause, onDestroy and onActivityResult below do this.
		uiHelper = new UiLifecycleHelper(mActivity, callback);
		uiHelper.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.eshopping_fragment,
				container, false);
		
		final ScrollView mEShoppingScrollView = (ScrollView) rootView
				.findViewById(R.id.eshopping_scrollview);

		mItemImageViewPager = (ViewPager) rootView
				.findViewById(R.id.eshopping_item_image_viewpager);
		mImageBeansLayout = (LinearLayout) rootView
				.findViewById(R.id.eshopping_item_image_beans_layout);
		mTitle = (TextView) rootView
				.findViewById(R.id.eshopping_item_title);
		mDateStart = (TextView) rootView
				.findViewById(R.id.eshopping_item_start);
		mDateEnd = (TextView) rootView
				.findViewById(R.id.eshopping_item_end);
		mOnSale = (TextView) rootView
				.findViewById(R.id.eshopping_item_on_sale);
		mIsStart = (TextView) rootView
				.findViewById(R.id.eshopping_item_isStart);
		mEndLabel = (TextView) rootView
				.findViewById(R.id.eshopping_item_end_label);
		mCategory = (TextView) rootView
				.findViewById(R.id.eshopping_item_category);
		mPageviews = (TextView) rootView
				.findViewById(R.id.eshopping_item_pageviews);
		
		View iconLabelView = rootView
				.findViewById(R.id.eshopping_item_content_label);
		mContentLabelText = (TextView) iconLabelView
				.findViewById(R.id.label_text);
		// Header text for the content section's shared label layout.
		mContentLabelText.setText("內容");
		
		mContent = (TextView) rootView
				.findViewById(R.id.eshopping_item_content);
		
		iconLabelView = rootView
				.findViewById(R.id.eshopping_item_contact);
		mContactLabelIcon = (ImageView) iconLabelView
				.findViewById(R.id.label_icon);
		mContactLabelText = (TextView) iconLabelView
				.findViewById(R.id.label_text);
		mContactLabelIcon.setImageResource(R.drawable.title_line_pink);
		mContactLabelText.setText(getString(R.string.info_and_links_label_text));
		
		mLinksLayout = (LinearLayout) rootView
				.findViewById(R.id.eshopping_item_links_layout);

		// Looked up on the activity rather than rootView, so every instance in the same activity
		// binds the same four buttons; whichever instance last runs resetUI and
		// registerBarButtonsOnClickListener decides their labels and handlers.
		final View mEShoppingBar = mActivity.findViewById(R.id.eshopping_bar);
		
		mFaveButton = (Button) mEShoppingBar
				.findViewById(R.id.fave_button);
		mShareToLineFBButton = (Button) mEShoppingBar
				.findViewById(R.id.shareToLineFB_button);
		mShareButton = (Button) mEShoppingBar
				.findViewById(R.id.share_button);
		mReportButton = (Button) mEShoppingBar
				.findViewById(R.id.report_button);
		
		mLinksDivideLineTop = rootView
				.findViewById(R.id.eshopping_item_links_divide_line_top);
		mLinksDivideLineBottom = rootView
				.findViewById(R.id.eshopping_item_links_divide_line_bottom);

		// prepareData must run first because fillData reads only the fields it fills.
		prepareData();
		fillData();
		
		mEShoppingScrollView.setVisibility(View.VISIBLE);
		
		// Called on every view creation, including when the view is rebuilt, after the content is
		// filled.
		mListener.updateFaveEShoppingFragment(mPosition);
		
		return rootView;
	}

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
		
		// Stops the analytics activity tracking for the host activity.
		EasyTracker mTracker = mAnalyticsUtils.getTracker();
		if (mTracker != null) {
			mTracker.activityStop(mActivity);
			Log.d(AnalyticsUtils.class.getSimpleName(),
					"Destroy Google Analytics");
		}
		
		uiHelper.onDestroy();
	}

	/**
	 * Forwarding lets UiLifecycleHelper finish both the Facebook login started from
	 * FBLoginDialogFragment and the pending share dialog call tracked in callFacebookShareDialog.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
			@Override
			public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
				Log.e(LOG_TAG, String.format("Error: %s", error.toString()));
			}

			@Override
			public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
				Log.i(LOG_TAG, "Success!");
			}
		});
	}
	
	/**
	 * Runs five provider queries keyed by mEid: the item row, all category alias/title pairs, the
	 * item's category aliases, its images and its links.
	 */
	private void prepareData() {
		// Prepare e-shopping's data
		ContentResolver contentResolver = mActivity.getContentResolver();
		Uri uri = Uri.withAppendedPath(
				FaveEShoppingsProvider.ITEM_URI, mEid);
		// The cursor is used without a null check, so the provider is expected to return one for
		// every URI here.
		Cursor c = contentResolver.query(uri, null, null,
				null, null);

		int titleIndex = c.getColumnIndex("title");
		int sourceAliasIndex = c.getColumnIndex("source_alias");
		int dateStartIndex = c.getColumnIndex("date_start");
		int dateEndIndex = c.getColumnIndex("date_end");
		int dateExpiredIndex = c.getColumnIndex("date_expired");
		int contentIndex = c.getColumnIndex("content");
		int pageviewsIndex = c.getColumnIndex("pageviews");
		int urlIndex = c.getColumnIndex("url");
		int updatedAtIndex = c.getColumnIndex("updated_at");

		mEShopping = new HashMap<String, String>();
		
		try {
			// Only the first row is read; with no row the map keeps no title or content and the
			// three date fields keep their previous values (0 on a new instance).
			if (c.moveToFirst()) {
				mEShopping.put("eid", mEid);
				mEShopping.put("title", c.getString(titleIndex));
				mEShopping.put("source_alias", c.getString(sourceAliasIndex));
				mEShoppingDateStart = c.getLong(dateStartIndex);
				mEShoppingDateEnd = c.getLong(dateEndIndex);
				mEShoppingDateExpired = c.getLong(dateExpiredIndex);
				mEShopping.put("content", c.getString(contentIndex));
				mEShopping.put("pageviews", c.getString(pageviewsIndex));
				mEShopping.put("url", c.getString(urlIndex));
				mEShopping.put("updated_at", c.getString(updatedAtIndex));
			}
		} finally {
			c.close();
		}
		
		// Prepare categories' info
		HashMap<String, String> categoriesInfo = new HashMap<String, String>();
		c = contentResolver.query(FaveEShoppingsProvider.CATEGORIES_URI,
				null, null, null, null);
		try {
			while (c.moveToNext()) {
				categoriesInfo.put(
					c.getString(c.getColumnIndex("alias")),
					c.getString(c.getColumnIndex("title"))
				);
			}
		} finally {
			c.close();
		}
		
		uri = Uri.withAppendedPath(FaveEShoppingsProvider.ITEM_CATEGORIES_URI,
				mEid);
		c = contentResolver.query(uri, null, null, null, null);

		int categoriesAliasIndex = c.getColumnIndex("calias");

		ArrayList<String> categories = new ArrayList<String>();
		try {
			while (c.moveToNext()) {
				// An alias missing from categoriesInfo adds null to the list.
				categories.add(categoriesInfo.get(
						c.getString(categoriesAliasIndex)));
			}
		} finally {
			c.close();
		}
		// For example titles "A" and "B" become "A, B"; the fave button later splits this string
		// and maps titles back to aliases.
		mEShopping.put("categories", ParserUtils.joinString(categories, ", "));

		uri = Uri.withAppendedPath(FaveEShoppingsProvider.ITEM_IMAGES_URI,
				mEid);
		c = contentResolver.query(uri, null, null, null, null);

		int imageTitleIndex = c.getColumnIndex("title");
		int imageUrlIndex = c.getColumnIndex("url");

		// The map list and the URL list are filled in the same loop, so their indices stay
		// aligned.
		mEShoppingImages = new ArrayList<HashMap<String, String>>();
		mEShoppingImagesUrls = new ArrayList<String>();
		try {
			while (c.moveToNext()) {
				HashMap<String, String> image = new HashMap<String, String>();
				image.put("title", c.getString(imageTitleIndex));
				image.put("url", c.getString(imageUrlIndex));
				mEShoppingImages.add(image);
				mEShoppingImagesUrls.add(c.getString(imageUrlIndex));
			}
		} finally {
			c.close();
		}
		
		uri = Uri.withAppendedPath(FaveEShoppingsProvider.ITEM_LINKS_URI,
				mEid);
		c = contentResolver.query(uri, null, null, null, null);

		int linksTitleIndex = c.getColumnIndex("title");
		int linksUrlIndex = c.getColumnIndex("url");

		// Link titles and URLs feed the rows that fillData builds.
		mEShoppingLinks = new ArrayList<HashMap<String, String>>();
		try {
			while (c.moveToNext()) {
				HashMap<String, String> link = new HashMap<String, String>();
				link.put("title", c.getString(linksTitleIndex));
				link.put("url", c.getString(linksUrlIndex));
				mEShoppingLinks.add(link);
			}
		} finally {
			c.close();
		}
	}
	
	private void fillData() {
		try {
			mTitle.setText(mEShopping.get("title"));
			// The pager and dots are shown only when there is at least one image, which also keeps
			// getCount and the modulo in the adapter away from a zero size.
			if (mEShoppingImages.size() > 0) {
				ImageSliderAdapter mImageSliderAdapter = new ImageSliderAdapter(
						getChildFragmentManager());
				mItemImageViewPager.setAdapter(mImageSliderAdapter);
				// Dots must exist before the page listener can recolour them.
				setImageBeans(mEShoppingImages.size());
				mItemImageViewPager
						.setOnPageChangeListener(new SimpleOnPageChangeListener() {
							@Override
							public void onPageSelected(int position) {
								// Highlights only the dot for the real image index; with 3 images
								// a selected page of 3001 gives 3001 % 3 = 1, so dot 1 turns red
								// and dots 0 and 2 grey.
								for (int i = 0; i < mEShoppingImages.size(); i++) {
									if (i == position % mEShoppingImages.size()) {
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
				// With one image the adapter has a single page; otherwise it starts at size ×
				// 1000, a multiple of the size, so the first page shows image 0 and the user can
				// swipe left through 1000 full cycles (4 images start at page 4000, 4000 % 4 = 0).
				if (mEShoppingImages.size() == 1) {
					mItemImageViewPager.setCurrentItem(0);
				} else {
					mItemImageViewPager.setCurrentItem(
							mEShoppingImagesUrls.size() * 1000);
				}
				mItemImageViewPager.setVisibility(View.VISIBLE);
				mImageBeansLayout.setVisibility(View.VISIBLE);
			} else {
				mItemImageViewPager.setVisibility(View.GONE);
				mImageBeansLayout.setVisibility(View.GONE);
			}
	
			// A start date of -1 hides the date text; the on-sale label is then shown only when
			// isEShoppingStart reports ALREADY_START.
			if (mEShoppingDateStart != -1) {
				mDateStart.setText(UIUtils.getDateTimeString(mEShoppingDateStart));
				mDateStart.setVisibility(View.VISIBLE);
				mOnSale.setVisibility(View.INVISIBLE);
			} else {
				mDateStart.setVisibility(View.INVISIBLE);
				if (UIUtils.isEShoppingStart(mEShoppingDateStart,
						mEShoppingDateEnd) == IS_START.ALREADY_START) {
					mOnSale.setTextColor(getResources().getColor(
							R.color.FireBrick));
					mOnSale.setVisibility(View.VISIBLE);
				}
			}
			// Without an end date both the value and its label are hidden.
			if (mEShoppingDateEnd != -1) {
				mDateEnd.setText(UIUtils.getDateTimeString(mEShoppingDateEnd));
				mDateEnd.setVisibility(View.VISIBLE);
			} else {
				mDateEnd.setVisibility(View.INVISIBLE);
				mEndLabel.setVisibility(View.INVISIBLE);
			}
	
			// Colours the countdown text by status: green before start, red while running, blue
			// after the end; any other value keeps the layout's colour.
			switch (UIUtils.isEShoppingStart(mEShoppingDateStart,
					mEShoppingDateEnd)) {
				case NOT_START:
					mIsStart.setTextColor(getResources()
							.getColor(R.color.DarkGreen));
					break;
				case ALREADY_START:
					mIsStart.setTextColor(getResources()
							.getColor(R.color.FireBrick));
					break;
				case ALREADY_END:
					mIsStart.setTextColor(getResources()
							.getColor(R.color.DarkBlue));
					break;
			}
	
			mIsStart.setText(UIUtils.getEShoppingsDateCountdown(
					mEShoppingDateStart, mEShoppingDateEnd));
			
			mCategory.setText(mEShopping.get("categories"));
			
			mPageviews.setText(getString(R.string.pageviews) + " " +
					mEShopping.get("pageviews"));
			
			mContent.setText(mEShopping.get("content"));
	
			// Set only inside the link loop, so it is true exactly when at least one link exists.
			boolean hasLink = false;
			
			if (mEShoppingLinks.size() > 0) {
				for (int i = 0; i < mEShoppingLinks.size(); i++) {
					View divideLine = null;
					
					// A 1dp divider precedes every link except the first, so n links produce n - 1
					// dividers.
					if (i > 0) {
						divideLine = new View(mActivity);
						LinearLayout.LayoutParams divideLineParams = 
								new LinearLayout.LayoutParams(
										LayoutParams.MATCH_PARENT,
										(int)UIUtils.convertDpToPixel(1, mActivity)
						);
						divideLine.setLayoutParams(divideLineParams);
						divideLine.setBackgroundColor(
								getResources().getColor(R.color.LightGray));
					}
					
					LinearLayout eShoppingItemLinkLayout = new LinearLayout(mActivity);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					eShoppingItemLinkLayout.setLayoutParams(params);
					eShoppingItemLinkLayout.setOrientation(LinearLayout.HORIZONTAL);
					
					TextView eShoppingItemLink = new TextView(mActivity);
					final String linkTitle = mEShoppingLinks.get(i).get("title");
					final String linkUrl = mEShoppingLinks.get(i).get("url");
					eShoppingItemLink.setText(linkTitle);
					eShoppingItemLink.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					
					// Weight 1 makes the title fill the spare width and pushes the arrow to the
					// right edge.
					LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
					params1.gravity = Gravity.LEFT |Gravity.CENTER_VERTICAL;
					params1.setMargins(
							(int)UIUtils.convertDpToPixel(20, mActivity),
							(int)UIUtils.convertDpToPixel(15, mActivity),
							(int)UIUtils.convertDpToPixel(20, mActivity),
							(int)UIUtils.convertDpToPixel(15, mActivity));
					
					eShoppingItemLink.setLayoutParams(params1);
			
					// A 15dp arrow button with a 10dp right margin, vertically centred in the row.
					Button eShoppingItemLinkButton = new Button(mActivity);
					LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
							(int)UIUtils.convertDpToPixel(15, mActivity),
							(int)UIUtils.convertDpToPixel(15, mActivity));
			
					params2.setMargins(
							0, 0, (int)UIUtils.convertDpToPixel(10, mActivity), 0);
					eShoppingItemLinkButton.setBackgroundResource(R.drawable.right_a0a0a0);
					params2.gravity = Gravity.CENTER_VERTICAL;
					eShoppingItemLinkButton.setLayoutParams(params2);
		
					// Both the arrow and the whole row open the same link through
					// UIUtils.openLink.
					eShoppingItemLinkButton.setOnClickListener(
							new View.OnClickListener() {						
						@Override
						public void onClick(View v) {
							UIUtils.openLink(getActivity(), linkUrl);
						}
					});
		
					eShoppingItemLinkLayout.addView(eShoppingItemLink);
					eShoppingItemLinkLayout.addView(eShoppingItemLinkButton);
					eShoppingItemLinkLayout.setBackgroundResource(R.drawable.contact_info_link_bargain_tw);
					eShoppingItemLinkLayout.setOnClickListener(
							new View.OnClickListener() {						
						@Override
						public void onClick(View v) {
							UIUtils.openLink(getActivity(), linkUrl);
						}
					});
			
					if (i > 0 && divideLine != null) {
						mLinksLayout.addView(divideLine);
					}
					mLinksLayout.addView(eShoppingItemLinkLayout);
			
					hasLink = true;
				}
				
				// The section and both of its divider lines are shown or hidden together.
				mLinksLayout.setVisibility(View.VISIBLE);
				
				mLinksDivideLineTop.setVisibility(View.VISIBLE);
				mLinksDivideLineBottom.setVisibility(View.VISIBLE);
			} else {
				mLinksLayout.setVisibility(View.GONE);
				
				mLinksDivideLineTop.setVisibility(View.GONE);
				mLinksDivideLineBottom.setVisibility(View.GONE);
			}
	
			if (hasLink) {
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
	 * A favourite is detected by the item row existing in the provider; the fave button's icon,
	 * text and colour follow that. The method then scans installed apps to set lineInstalled and
	 * relabel the share button.
	 */
	public void resetUI() {
		boolean isFave = false;

		ContentResolver contentResolver = mActivity.getContentResolver();
		Uri uri = Uri.withAppendedPath(FaveEShoppingsProvider.ITEM_URI,
				mEid);
		Cursor c = contentResolver.query(uri, null, null, null, null);

		Drawable drawableTop = null;

		try {
			if (c.moveToNext()) {
				isFave = true;
				drawableTop = getResources().getDrawable(
						R.drawable.tag_b82904);
			} else {
				isFave = false;
				drawableTop = getResources()
						.getDrawable(R.drawable.tag_a0a0a0);
			}
		} finally {
			c.close();
		}

		mFaveButton.setCompoundDrawablesWithIntrinsicBounds(null,
				drawableTop, null, null);
		mFaveButton.setText(isFave ? getString(
				R.string.remove_from_fave) : getString(
						R.string.add_to_fave));
		mFaveButton
				.setTextColor(isFave ? 
						getResources().getColor(
								R.color.FerrariRed) : getResources()
								.getColor(R.color.LightGray));

		// Flag 0 lists every installed application; the scan stops at the first package name equal
		// to Configs.LINE_PACKAGE_NAME.
		List<ApplicationInfo> appList = mActivity.getPackageManager()
				.getInstalledApplications(0);
		for (ApplicationInfo ai : appList) {
			if (ai.packageName.equals(Configs.LINE_PACKAGE_NAME)) {
				lineInstalled = true;
				break;
			}
		}
		if (lineInstalled)
			mShareToLineFBButton
					.setText(getString(R.string.shareToLine_btn));
		else
			mShareToLineFBButton
					.setText(getString(R.string.shareToFB_btn));
	}

	/**
	 * Implemented by the host activity; receives the position of each fragment whose view has just
	 * been built.
	 */
	public static interface UpdateFaveEShoppingFragmentListener {
		public void updateFaveEShoppingFragment(int position);
	}

	/**
	 * Binds all four bar buttons to this instance's data; the Line/Facebook choice uses
	 * lineInstalled as it stands at this call.
	 */
	public void registerBarButtonsOnClickListener() {
		registerFaveButtonOnClickListener();
		registerShareToLineFBButtonOnClickListener();
		registerShareButtonOnClickListener();
		registerReportButtonOnClickListener();
	}

	/**
	 * Each click re-queries the provider instead of trusting a cached flag, so the toggle follows
	 * the stored state even after another instance changed it.
	 */
	private void registerFaveButtonOnClickListener() {
		mFaveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isFave;

				ContentResolver contentResolver = mActivity.getContentResolver();
				Uri uri = Uri.withAppendedPath(FaveEShoppingsProvider.ITEM_URI,
						mEid);
				Cursor c = contentResolver.query(uri, null, null, null, null);

				try {
					isFave = c.moveToNext();
				} finally {
					c.close();
				}

				Drawable drawableTop = null;

				if (isFave) {
					// Deleting through the item URI removes the favourite and then finishes the
					// activity; the button updates and toast below still run during that finish.
					contentResolver.delete(uri, null, null);
					isFave = false;
					drawableTop = getResources()
							.getDrawable(R.drawable.tag_a0a0a0);
					
					mActivity.finish();
				} else {
					// Re-creates the row from the in-memory copy, with updated_at set to the
					// current time rather than the stored value.
					ContentValues cv = new ContentValues();

					cv.put("eid", mEid);
					cv.put("title", mEShopping.get("title"));
					cv.put("source_alias", mEShopping.get("source_alias"));
					cv.put("date_start", mEShoppingDateStart);
					cv.put("date_end", mEShoppingDateEnd);
					cv.put("date_expired", mEShoppingDateExpired);
					cv.put("content", mEShopping.get("content"));
					cv.put("pageviews", mEShopping.get("pageviews"));
					cv.put("url", mEShopping.get("url"));
					cv.put("updated_at",
							ParserUtils.formatDateTimeSec(new Date()));

					contentResolver.insert(uri, cv);
					
					// Reverse map from category title to alias built from
					// EShoppingCategories.info, so the joined titles in mEShopping can be stored
					// again as aliases; a title not found there gives a null calias.
					HashMap<String, String> categoriesInfo = new HashMap<String, String>();
					int i = 0;
					for (i = 0; i < EShoppingCategories.info.size(); i++) {
						categoriesInfo.put(
							EShoppingCategories.info.get(i).get("title"),
							EShoppingCategories.info.get(i).get("alias")
						);
					}
					
					// Splits the ", "-joined title string built by prepareData back into
					// individual titles.
					String[] categories = ParserUtils
							.splitComma(mEShopping.get("categories"));

					uri = Uri.withAppendedPath(
							FaveEShoppingsProvider.ITEM_CATEGORIES_URI, mEid);
					// Each array is sized to its list, so an item with no categories, images or
					// links passes a zero-length array to bulkInsert.
					ContentValues[] cvs = new ContentValues[categories.length];
					for (i = 0; i < categories.length; i++) {
						cv = new ContentValues();

						cv.put("eid", mEid);
						cv.put("calias",
								categoriesInfo.get(categories[i]));

						cvs[i] = cv;
					}
					contentResolver.bulkInsert(uri, cvs);
					
					uri = Uri.withAppendedPath(
							FaveEShoppingsProvider.ITEM_IMAGES_URI, mEid);

					cvs = new ContentValues[mEShoppingImages.size()];
					for (i = 0; i < mEShoppingImages.size(); i++) {
						cv = new ContentValues();

						cv.put("eid", mEid);
						cv.put("title", mEShoppingImages.get(i)
								.get("title"));
						cv.put("url", mEShoppingImages.get(i).get("url"));

						cvs[i] = cv;
					}
					contentResolver.bulkInsert(uri, cvs);
					
					
					uri = Uri.withAppendedPath(
							FaveEShoppingsProvider.ITEM_LINKS_URI, mEid);

					cvs = new ContentValues[mEShoppingLinks.size()];
					for (i = 0; i < mEShoppingLinks.size(); i++) {
						cv = new ContentValues();

						cv.put("eid", mEid);
						cv.put("title", mEShoppingLinks.get(i)
								.get("title"));
						cv.put("url", mEShoppingLinks.get(i).get("url"));

						cvs[i] = cv;
					}
					contentResolver.bulkInsert(uri, cvs);

					isFave = true;
					drawableTop = getResources().getDrawable(
							R.drawable.tag_b82904);
				}

				mFaveButton.setCompoundDrawablesWithIntrinsicBounds(null,
						drawableTop, null, null);
				Toast.makeText(
						mActivity,
						isFave ? getString(R.string.added_to_fave)
								: getString(R.string.removed_from_fave),
						Toast.LENGTH_SHORT).show();

				mFaveButton.setText(isFave ? getString(
						R.string.remove_from_fave) : getString(
						R.string.add_to_fave));
				mFaveButton.setTextColor(isFave ? getResources()
						.getColor(R.color.FerrariRed) : getResources()
						.getColor(R.color.DarkGray));

				// Logs every click, add or remove, as the same analytics event with value 0.
				mAnalyticsUtils.trackEvent(LOG_TAG, "Click", "網路店鋪-收藏", 0l);
			}
		});
	}

	/**
	 * The handler is chosen once, when this runs: Line if the package was found, otherwise the
	 * native Facebook share dialog if it can be shown, else the web feed dialog.
	 */
	private void registerShareToLineFBButtonOnClickListener() {
		if (lineInstalled) {
			mShareToLineFBButton
					.setText(getString(R.string.shareToLine_btn));
			mShareToLineFBButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Targets Line's share activity by explicit class name with a plain-text
					// message of title and URL.
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setClassName(Configs.LINE_PACKAGE_NAME,
							Configs.LINE_CLASS_NAME);
					intent.putExtra(Intent.EXTRA_TEXT,
							getString(R.string.share_msg1)
									+ mEShopping.get("title")
									+ getString(R.string.share_msg2)
									+ mEShopping.get("url"));
					intent.setType("text/plain");

					mAnalyticsUtils.trackEvent(LOG_TAG, "Click", "特賣會-從 Line 分享",
							0l);

					startActivity(intent);
				}
			});
		} else {
			// The native share dialog needs the Facebook app and no session of ours; the feed
			// dialog fallback needs an open session.
			if (FacebookDialog.canPresentShareDialog(mActivity, FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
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
	}

	private void registerShareButtonOnClickListener() {
		mShareButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Same message as the Line share, but offered through the system chooser to any
				// app handling ACTION_SEND.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_TEXT,
						getString(R.string.share_msg1)
								+ mEShopping.get("title")
								+ getString(R.string.share_msg2)
								+ mEShopping.get("url"));
				intent.setType("text/plain");

				mAnalyticsUtils.trackEvent(LOG_TAG, "Click", "網路店鋪-分享", 0l);

				startActivity(Intent.createChooser(intent,
						getString(R.string.share_choooser)));
			}
		});
	}

	private void registerReportButtonOnClickListener() {
		mReportButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String[] TO = {"support@bargains.example"};
				Intent intent = new Intent();
				// ACTION_SENDTO with a bare mailto: URI limits the chooser to mail apps; the
				// subject carries the item title.
				intent.setAction(android.content.Intent.ACTION_SENDTO);
				intent.setData(Uri.parse("mailto:"));
				intent.putExtra(Intent.EXTRA_EMAIL, TO);
				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.report_problem) + "："
						+ mEShopping.get("title"));
				
				try {
					startActivity(Intent.createChooser(intent,
							getString(R.string.choose_report)));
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
		// Descriptions over 150 characters are cut and end in "..."; a 200-character content
		// becomes 153 characters.
		String description = mEShopping.get("content");
		if (description.length() > 150)
			description = description.substring(0, 150) + "...";
		FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(mActivity)
				.setName(mEShopping.get("title") + getString(R.string.fb_name))
				.setCaption("www.bargains.example")
				.setPicture("http://www.bargains.example/logo.png")
				.setDescription(description)
				.setLink(mEShopping.get("url"))
				.build();
		// Tracking the pending call lets onActivityResult match the dialog's result to it.
		uiHelper.trackPendingDialogCall(shareDialog.present());
		
		mAnalyticsUtils.trackEvent(LOG_TAG, "Click", "網路店鋪-分享至 FB (Facebook Share Dialog)" 
				+ mEShopping.get("title"), 0l);
	}
	
	private void callFacebookFeedDialog() {
		String description = mEShopping.get("content");
		if (description.length() > 150)
			description = description.substring(0, 150) + "...";
		// The feed dialog posts with the active session, so without an open one the login dialog
		// is shown instead and onSessionStateChange calls back here once the session opens.
		Session session = Session.getActiveSession();
	    if (session != null && session.isOpened()) {
			Bundle params = new Bundle();
			params.putString("name", mEShopping.get("title") + getString(R.string.fb_name));
			params.putString("caption", "www.bargains.example");
			params.putString("picture", "http://www.bargains.example/logo.png");
			params.putString("description", description);
			params.putString("link", mEShopping.get("url"));
			
			WebDialog feedDialog = new WebDialog.FeedDialogBuilder(getActivity(), session, params)
					.setOnCompleteListener(new OnCompleteListener() {
						@Override
						public void onComplete(Bundle values, FacebookException error) {
						    // With no error, a post_id means the post succeeded and its absence is
						    // logged as a cancel; a cancel exception means the close button;
						    // anything else is logged as an error.
						    if (error == null) {
						        final String postId = values.getString("post_id");
						        if (postId != null) {
						        	Toast.makeText(mActivity,
									    getString(R.string.fb_share_success),
									    Toast.LENGTH_SHORT).show();
						        	
						        	mAnalyticsUtils.trackEvent(LOG_TAG, "Click",
											"網路店鋪-分享至 FB (Facebook Feed Dialog)" 
											+ mEShopping.get("title"), 0l);
						        } else {
							    	mAnalyticsUtils.trackEvent(LOG_TAG, "Click", 
								    		"網路店鋪-取消分享至 FB (Facebook Feed Dialog)" 
									    	+ mEShopping.get("title"), 0l);
							    }
						    } else if (error instanceof FacebookOperationCanceledException) {
						    	mAnalyticsUtils.trackEvent(LOG_TAG, "Click", 
						    		"網路店鋪-按下\"x\"按鈕取消分享至 FB (Facebook Feed Dialog)" 
							    	+ mEShopping.get("title"), 0l);
						    } else {
						    	mAnalyticsUtils.trackEvent(LOG_TAG, "Click", 
						    		"網路店鋪-分享至 FB時發生錯誤 (Facebook Feed Dialog)" 
							    	+ mEShopping.get("title"), 0l);
						    }
						}
					})
					.build();
			feedDialog.show();
	    } else {
	    	// android.app.DialogFragment is shown with the activity's native FragmentManager, not
	    	// the support one this fragment uses.
	    	fbLoginDialog = new FBLoginDialogFragment();
	    	fbLoginDialog.show(mActivity.getFragmentManager(), "FBLoginDialogFragment");
	    }
	}
	
	/**
	 * Acts only when the session is open and a login dialog is pending; clearing fbLoginDialog
	 * before the retry keeps later state changes from re-opening the feed dialog.
	 */
	private void onSessionStateChange(Session session, SessionState state,Exception exception) {
		if (state.isOpened()) {
			if (fbLoginDialog != null) {
				fbLoginDialog.dismiss();
				fbLoginDialog = null;
				callFacebookFeedDialog();
			}
		}
	}

	/**
	 * Adds one 8dp dot with 1.5dp side margins per image to mImageBeansLayout, highlighting the
	 * first; it appends without clearing, so it relies on being called once per fresh view.
	 */
	private void setImageBeans(int imagesNum) {
		mImageBeans = new ArrayList<ImageView>();
		for (int i = 0; i < imagesNum; i++) {
			ImageView bean = new ImageView(mActivity);
			if (i == 0)
				bean
						.setImageDrawable(getResources().getDrawable(
								R.drawable.bean_b82904));
			else
				bean
						.setImageDrawable(getResources().getDrawable(
								R.drawable.bean_a0a0a0));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					(int)UIUtils.convertDpToPixel(8, mActivity),
					(int)UIUtils.convertDpToPixel(8, mActivity));
			params.rightMargin = (int)UIUtils.convertDpToPixel(1.5f, mActivity);
			params.leftMargin = (int)UIUtils.convertDpToPixel(1.5f, mActivity);
			bean.setLayoutParams(params);
			mImageBeansLayout.addView(bean);
			mImageBeans.add(bean);
		}
	}
	
	/**
	 * Static so the framework can recreate it without an outer instance; it reaches the activity
	 * and owning fragment through the static fields.
	 */
	public static class FBLoginDialogFragment extends DialogFragment {

		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);	
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

			LayoutInflater inflater = mActivity.getLayoutInflater();
			View dialogView = inflater.inflate(R.layout.fb_login_dialogfragment, null);
			
			LoginButton test = (LoginButton) dialogView.findViewById(R.id.fb_login_button);
			// Tying the login button to the outer fragment sends the login result to its
			// onActivityResult, then UiLifecycleHelper, then the session callback.
			test.setFragment(mFragment);
			
			builder.setView(dialogView);
			
			return builder.create();
		}

	}
	
	/**
	 * Uses the child fragment manager passed in fillData, and builds pages on demand from
	 * mEShoppingImagesUrls.
	 */
	private class ImageSliderAdapter extends FragmentPagerAdapter {
		public ImageSliderAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Every page gets the full URL list plus the index position modulo its size; with 3
			// URLs page 3002 shows image 2.
			Fragment fragment = new ImageSliderFragment();
			Bundle params = new Bundle();
			params.putStringArrayList("imageUrls", mEShoppingImagesUrls);
			params.putInt("selectedImage",
					position % mEShoppingImagesUrls.size());
			fragment.setArguments(params);

			return fragment;
		}

		@Override
		public int getCount() {
			// More than one image gives Integer.MAX_VALUE pages so the slider appears endless in
			// both directions from the start page set in fillData.
			return (mEShoppingImagesUrls.size() == 1 ? 1 : Integer.MAX_VALUE);
		}
	}
}
