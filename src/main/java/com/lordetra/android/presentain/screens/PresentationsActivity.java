/*
 * Shows the user's seminars in a pull-to-refresh list with a left sliding menu, paging in more
 * rows as the user scrolls to the end. loadSeminars and loadMoreSeminars fetch data on background
 * threads, then on the UI thread they insert a marker row in front of the first blocked seminar
 * and call updateUi, which rebuilds the adapter, footer and listeners. PresentationsAdapter
 * renders from the shared seminars field, choosing between seminar rows, the marker's upgrade
 * notice and an empty-state message. An optional first-run tutorial blocks list scrolling and
 * keeps its overlay aligned with the first visible row through a self-reposting Runnable.
 */
package com.lordetra.android.presentain.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.lordetra.android.presentain.activities.BaseActivity;
import com.lordetra.android.presentain.adapters.Category;
import com.lordetra.android.presentain.constants.VarConst;
import com.lordetra.android.presentain.db.DBHelper;
import com.lordetra.android.presentain.entities.ShowcaseEntity;
import com.lordetra.android.presentain.helpers.ConnectionHelper;
import com.lordetra.android.presentain.helpers.InternetUtil;
import com.lordetra.android.presentain.helpers.PreferenceHelper;
import com.lordetra.android.presentain.helpers.PresentainApi;
import com.lordetra.android.presentain.helpers.TutorialHelper;
import com.lordetra.android.presentain.objects.Profile;
import com.lordetra.android.presentain.objects.ProfilesCollection;
import com.lordetra.android.presentain.objects.SeminarCollection;
import com.lordetra.android.presentain.objects.SeminarObject;
import com.lordetra.android.presentain.objects.TutorialObject;
import com.lordetra.android.presentain.tasks.CacheImagesTask;
import com.lordetra.android.presentain.widgets.PullToRefreshBase;
import com.lordetra.android.presentain.widgets.PullToRefreshListView;
import com.lordetra.android.presentain.widgets.TutorialWidget;
import com.lordetra.android.presentainapp.PresentainApp;
import com.lordetra.android.presentainapp.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class PresentationsActivity extends BaseActivity {

	private SlidingMenu menu;

	private ListView mListView;
	private PullToRefreshListView mPullRefreshListView;
	private PresentationTutorial tutorial;
	/**
	 * Rows the adapter draws; set to null instead of an empty list so that getCount reports one
	 * row and getView renders the empty-state message.
	 */
	private Vector<SeminarObject> seminars;
	private View loadingView;
	private AQuery aq = PresentainApp.getInstance().getAQ();

	/**
	 * Becomes true after the first full load finishes, so onResume can skip updateUi while
	 * seminarsCollection is still null.
	 */
	private AtomicBoolean loaded = new AtomicBoolean();
	private Handler mHandler = new Handler();
	private SeminarCollection seminarsCollection;
	private PresentationsAdapter adapter;
	/**
	 * True while any fetch is running; onScroll checks it so that reaching the end of the list
	 * does not start overlapping page loads.
	 */
	private boolean loading;
	/**
	 * Last page requested; loadSeminars resets it to 1 and onScroll increments it before each
	 * loadMoreSeminars call.
	 */
	private int page = 1;

	/**
	 * Reloads the whole list whenever the broadcast registered in onResume arrives, so it only
	 * fires while the screen is in front.
	 */
	private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadSeminars();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.presentations_activity);

		loadingView = getLayoutInflater().inflate(R.layout.list_item_loading, null);

		/* SlidingMenu with ActionBar */
		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		menu.setMenu(R.layout.menu);

		ArrayList<TextView> views = new ArrayList<TextView>();
		views.add((TextView) findViewById(R.id.activity_title));

		actionBarClicks();

		if (TutorialHelper.canStart("PresentainList")) {
			tutorial = new PresentationTutorial("PresentainList");
		}

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// When offline the spinner is stopped at once, because no load will call
				// onRefreshComplete.
				if (ConnectionHelper.isOnlineWithToast(PresentationsActivity.this)) {
					loadSeminars();
				} else {
					mPullRefreshListView.onRefreshComplete();
				}
			}
		});

		showLoadingIndicator();
		// The result is delivered through runOnUiThread from another thread, so it is queued
		// behind this method and mListView is already assigned when updateUi runs.
		loadSeminars();

		mListView = mPullRefreshListView.getAdapterView();

	}

	/**
	 * Full reload: makes sure a current user is stored, fetches the first page, marks where
	 * blocked seminars begin and redraws on the UI thread.
	 */
	private void loadSeminars() {
		page = 1;
		loading = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// With no stored user id, the first profile returned by the API becomes the
				// current user before seminars are requested.
				if (PreferenceHelper.getCurrentUserId() == null) {
					ProfilesCollection profiles = PresentainApi.getProfiles();
							if (profiles != null && profiles.getItem(0).getEmail() != null) {
								Profile user = profiles.getItem(0);
								PreferenceHelper.setUserEmail(user.getEmail());
								PreferenceHelper.updateCurrentUser(user);
							}
				}

				seminarsCollection = PresentainApi.getSeminarItems(PresentationsActivity.this);

				// Only the first blocked seminar gets a marker; for example [A, B, C(blocked),
				// D(blocked)] becomes [A, B, marker, C, D], and the break also keeps the loop from
				// walking onto the item it just shifted.
				if (seminarsCollection.getItems() != null) {
					for (int i = 0; i < seminarsCollection.getItems().size(); i++) {
						SeminarObject seminar = seminarsCollection.getItems().get(i);
						if (seminar.isBlocked()) {
							SeminarObject emptySeminar = new SeminarObject();
							// The id -1 is how the adapter's getItemViewType and isEnabled
							// recognise the upgrade notice row.
							emptySeminar.setId(String.valueOf(-1));
							seminarsCollection.getItems().add(i, emptySeminar);
							break;
						}
					}
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loading = false;
						loaded.set(true);
						updateUi();
						mPullRefreshListView.onRefreshComplete();
					}
				});
			}
		}).start();
	}
	/**
	 * Fetches one further page and appends it; the page number is passed in as a final copy
	 * because the field may change again while the thread runs.
	 */
	private void loadMoreSeminars(final int page) {
		loading = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final SeminarCollection additionalItems = PresentainApi.updateSeminarItems(PresentationsActivity.this, page);
				// The adapter shows seminarsCollection's list, so it is changed on the UI thread only.
				mListView.post(new Runnable() {
					@Override
					public void run() {
						seminarsCollection.addAll(additionalItems.getItems());

						// hasNext is taken from the newest page, so the footer and further paging
						// stop once the server reports no more pages.
						seminarsCollection.setHasNext(additionalItems.isHasNext());

						// Repeats the marker rule of loadSeminars over the merged list, so a page
						// whose blocked items come after unblocked ones gets exactly one marker in
						// total.
						if (seminarsCollection.getItems() != null) {
							for (int i = 0; i < seminarsCollection.getItems().size(); i++) {
								SeminarObject seminar = seminarsCollection.getItems().get(i);
								// Reaching the marker first means an earlier page already has it.
								if (seminar.getId().equals(String.valueOf(-1))) {
									break;
								}
								if (seminar.isBlocked()) {
									SeminarObject emptySeminar = new SeminarObject();
									emptySeminar.setId(String.valueOf(-1));
									seminarsCollection.getItems().add(i, emptySeminar);
									break;
								}
							}
						}

						loading = false;
						updateUi();
						mPullRefreshListView.onRefreshComplete();
					}
				});
			}
		}).start();
	}

	/**
	 * Called when the current user changes: shows the spinner and reloads from page one.
	 */
	public void updateViewForNewUser() {
		showLoadingIndicator();
		loadSeminars();
	}

	public void closeMenu() {
		menu.showContent(true);
	}

	@Override
	protected void updateActionBar() {
		super.updateActionBar();
		showMenuButton();
		showActionButton1(R.drawable.ic_feedback);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes rows on return, for example to pick up showcase counts that the adapter reads
		// from the local database.
		if (loaded.get()) {
			updateUi();
		}
		registerReceiver(connectionReceiver, new IntentFilter("com.moc.android.presentain.inet_connected"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(connectionReceiver);
	}

	@Override
	protected void onDestroy() {
		// Stops the tutorial repositioning loop so it is not posted against a destroyed screen.
		super.onDestroy();
		mHandler.removeCallbacks(tutorialRunnable);
	}

	/**
	 * One listener serves the menu icon and both action buttons and dispatches on the clicked
	 * view's id.
	 */
	private void actionBarClicks() {
		View.OnClickListener click = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int id = v.getId();
				switch (id) {
				case R.id.menu_img:
					menu.toggle(true);
					break;
				case R.id.action_btn_1:
					sendEvent(Category.PRESENTATION_LIST, "feedback_selected");
					startActivity(new Intent(PresentationsActivity.this, FeedbackActivity.class));
					break;
				case R.id.action_btn_2:
					sendEvent(Category.PRESENTATION_LIST, "settings_selected");
					Intent i = new Intent(PresentationsActivity.this, SettingsActivity.class);
					// The screen's own class is passed so that the settings screen knows where it
					// was opened from.
					i.putExtra(SettingsActivity.EXTRA_PREV_ACT, PresentationsActivity.this.getClass());
					startActivity(i);
					break;
				default:
					break;
				}
			}
		};

		findViewById(R.id.action_btn_1).setOnClickListener(click);
		findViewById(R.id.action_btn_2).setOnClickListener(click);
		findViewById(R.id.menu_img).setOnClickListener(click);
	}

	/**
	 * Rebuilds the list from seminarsCollection; it must run on the UI thread and only after a
	 * load has set seminarsCollection.
	 */
	public void updateUi() {
		seminars = seminarsCollection.getItems();
		if (seminars.size() == 0) {
			seminars = null;
		}
		if (adapter == null) {
			adapter = new PresentationsAdapter();
		} else {
			// The adapter reads the seminars field directly, so notifying it is enough to pick up
			// the new list.
			adapter.notifyDataSetChanged();
		}
		// setAdapter resets the scroll position; the state is saved here and restored right after,
		// so appending a page does not jump back to the top.
		Parcelable state = mListView.onSaveInstanceState();
		// Footer changes are made before setAdapter, which older ListView versions require when
		// adding footers; the footer is not selectable, since isSelectable is false.
		if (seminarsCollection.isHasNext()) {
			if (mListView.getFooterViewsCount() == 0) {
				mListView.addFooterView(loadingView, null, false);
			}
		} else {
			if (mListView.getFooterViewsCount() > 0) {
				mListView.removeFooterView(loadingView);
			}
		}
		mListView.setAdapter(adapter);
		mListView.onRestoreInstanceState(state);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				SeminarObject item = adapter.getItem(position);
				if (!item.isBlocked()) {
					// When the first row is tapped during the tutorial, the tutorial is completed
					// first and the detail screen opens from its completion callback; clearing the
					// field makes later taps go straight through and ends the repositioning loop.
					if (tutorial != null && position == 0 && tutorial.isInTutorial()) {
						tutorial.setCompleteRunnable(new Runnable() {
							@Override
							public void run() {
								mHandler.removeCallbacks(tutorialRunnable);
								goToDetailedScreen(position);
							}
						});
						tutorial.complete();
						tutorial = null;
					} else {
						goToDetailedScreen(position);
					}
				}
			}
		});
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Triggers when the last row is on screen; for example first 10, visible 5, total
				// 15 gives 15 >= 15, while the loading flag blocks a second trigger until the page
				// arrives.
				if (!loading && visibleItemCount != 0 && totalItemCount != 0 &&
						(firstVisibleItem + visibleItemCount) >= totalItemCount) {
					if (seminarsCollection.isHasNext()) {
						page++;
						loadMoreSeminars(page);
					}
				}
			}
		});
		hideLoadingIndicator();

		if (tutorial != null && !tutorial.isComplete()) {
			tutorial.initPresentationTutorial();
		}
	}

	/**
	 * Hands the chosen seminar over through the static field VarConst._Seminar rather than an
	 * Intent extra, and starts caching its images only when online.
	 */
	private void goToDetailedScreen(int position) {
		sendEvent(Category.PRESENTATION_LIST, "presentaion_selected");
		VarConst._Seminar = adapter.getItem(position);
		if (VarConst._Seminar != null) {
			if (ConnectionHelper.isOnline()) {
				new CacheImagesTask(this, VarConst._Seminar, null, null).execute();
			}
			Intent intent = new Intent(this, DetailedSeminarActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Inner adapter over the activity's seminars field; it keeps no list of its own.
	 */
	private class PresentationsAdapter extends BaseAdapter {

		private static final int ITEM_PRESENTATION = 0;
		private static final int ITEM_BLOCKED_INFO = 1;

		@Override
		public SeminarObject getItem(int position) {
			return seminars != null ? seminars.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getCount() {
			// One row is reported for a null list so that getView has a slot to show the
			// empty-state message.
			return seminars != null ? seminars.size() : 1;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			View view = v;
			// The empty-state view is inflated fresh on every call and its text depends on
			// connectivity: a prompt with a follow-up line when online, and only a no-connection
			// title otherwise.
			if (seminars == null || seminars.size() == 0 || seminars.size() < position) {
				view = getLayoutInflater().inflate(R.layout.empty_view, null);
				TextView emptyMessage = (TextView) view.findViewById(R.id.empty_message);
				TextView titleEmptyMessage = (TextView)view.findViewById(R.id.title_empty_message);
				if(InternetUtil.getInstance(PresentationsActivity.this).isOnline())
				{
					titleEmptyMessage.setText(R.string.no_pre_yet);
					emptyMessage.setText(PresentationsActivity.this.getString(R.string.no_pre_yet_goto));
					emptyMessage.setVisibility(View.VISIBLE);
				}
				else
				{
					titleEmptyMessage.setText(R.string.no_internet_connection);
					emptyMessage.setVisibility(View.GONE);
				}

			} else {
				switch (getItemViewType(position)) {
				case ITEM_PRESENTATION:
					// Standard view-holder reuse: child views are looked up once per inflated row
					// and kept in the tag, and since getViewTypeCount is 2 a recycled view always
					// comes from the same row type.
					if (v == null) {
						view = getLayoutInflater().inflate(R.layout.item_seminar, parent, false);
						final ViewHolder holder = new ViewHolder();
						holder.thumbnail = (ImageView) view.findViewById(R.id.seminar_img);
						holder.title = (TextView) view.findViewById(R.id.seminar_title);
						holder.date = (TextView) view.findViewById(R.id.seminar_date);
						holder.slides = (TextView) view.findViewById(R.id.seminar_slides);
						holder.showcases = (TextView) view.findViewById(R.id.seminar_showcases);
						view.setTag(holder);
					} else {
						view = v;
					}
					ArrayList<TextView> arrayList = new ArrayList<TextView>();
					arrayList.add(((ViewHolder) view.getTag()).title);
					arrayList.add(((ViewHolder) view.getTag()).date);
					arrayList.add(((ViewHolder) view.getTag()).slides);
					arrayList.add(((ViewHolder) view.getTag()).showcases);
					updateFontForTextView(arrayList);
					final SeminarObject seminarObject = seminars.get(position);

					// The AQuery arguments turn on memory and file caching, ask for no target
					// width and fall back to the no_image drawable if loading fails.
					aq.id(((ViewHolder) view.getTag()).thumbnail).image(seminarObject.getImagePreview(), true, true,
							0, R.drawable.no_image, new BitmapAjaxCallback() {
								@Override
								protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
									iv.setImageBitmap(bm);

									ColorMatrix matrix = new ColorMatrix();
									// Zero saturation turns the picture grey; the else branch
									// clears any filter, so a recycled row for an unblocked
									// seminar shows in colour.
									matrix.setSaturation(0);
									ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
									Drawable drawable = iv.getDrawable();
									if (drawable != null) {
										if (seminarObject.isBlocked()) {
											drawable.setColorFilter(filter);
										} else {
											drawable.clearColorFilter();
										}
									}
								}
							});
					((ViewHolder) view.getTag()).title.setText(seminarObject.getName());
					((ViewHolder) view.getTag()).date.setText(seminarObject.getUpdated());
					((ViewHolder) view.getTag()).slides.setText("" + seminarObject.getSlideCount());
					// The showcase count comes from the local database on every bind, and a null
					// result counts as 0.
					List<ShowcaseEntity> showcasesList = DBHelper.getInstance(PresentationsActivity.this).getShowcasesBySeminarId(seminarObject.getId());
					int showcasesCount = showcasesList != null ? showcasesList.size() : 0;
					((ViewHolder) view.getTag()).showcases.setText("" + showcasesCount);
					break;

				case ITEM_BLOCKED_INFO:
					if (v == null) {
						view = getLayoutInflater().inflate(R.layout.list_item_blocked_info, parent, false);
					} else {
						view = v;
					}
					final Button upgrade = (Button) view.findViewById(R.id.btn_upgrade);

					ArrayList<Button> buttons = new ArrayList<Button>();
					buttons.add(upgrade);
					updateFontForButtons(buttons);

					ArrayList<TextView> textViews = new ArrayList<TextView>();
					textViews.add((TextView) view.findViewById(R.id.info_message));
					updateFontForTextView(textViews);

					// The listener is set again on each bind, so a recycled notice row keeps
					// working.
					upgrade.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showUpgradePlanDialog();
						}
					});
					break;
				default:
					break;
				}
			}
			return view;
		}

		@Override
		public boolean isEnabled(int position) {
			SeminarObject item = getItem(position);
			// Marker rows, blocked seminars and the empty-state slot (null item) are not
			// clickable.
			return item != null && !item.getId().equals(String.valueOf(-1)) && !item.isBlocked();
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			SeminarObject item = getItem(position);
			// Returns -1 for the empty-state slot, which ListView treats as a view type it does
			// not recycle.
			return item != null ? item.getId().equals(String.valueOf(-1)) ? ITEM_BLOCKED_INFO : ITEM_PRESENTATION : -1;
		}

		class ViewHolder {
			ImageView thumbnail;
			TextView title;
			TextView date;
			TextView slides;
			TextView showcases;
		}
	}

	@Override
	public void updateFontsOnView() {

	}

	private void showUpgradePlanDialog() {
		// The OK handler is empty because a button click on an AlertDialog already dismisses it.
		new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(getString(R.string.upgrade_plan_dialog_message))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

	@Override
	public void onBackPressed() {
		// Back closes an open sliding menu first and only otherwise leaves the screen.
		if (menu.isMenuShowing()) {
			menu.showContent(true);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void showLoadingIndicator() {
		// Posted to the UI thread so it can be called from any thread; each view is looked up and
		// skipped if the layout does not contain it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				View v = findViewById(R.id.loading_indicator);
				if (v != null) {
					v.setVisibility(View.VISIBLE);
					v.bringToFront();
				}
				v = findViewById(R.id.pull_refresh_list);
				if (v != null) {
					v.setVisibility(View.GONE);
				}
				v = findViewById(R.id.ll_empty);
				if (v != null) {
					v.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	protected void hideLoadingIndicator() {
		// Mirror of showLoadingIndicator: the spinner is hidden and the list shown, while the
		// separate empty container stays hidden in both.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				View v = findViewById(R.id.loading_indicator);
				if (v != null) {
					v.setVisibility(View.GONE);
				}
				v = findViewById(R.id.pull_refresh_list);
				if (v != null) {
					v.setVisibility(View.VISIBLE);
				}
				v = findViewById(R.id.ll_empty);
				if (v != null) {
					v.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Tutorial bound to this screen's list, whose overlay must track the first visible row.
	 */
	private class PresentationTutorial extends TutorialObject {

		public PresentationTutorial(String name) {
			super(name);
		}

		@Override
		public void initViews() {
			tutorialWidget = (TutorialWidget) findViewById(R.id.tutorial);
			tutorialRL = (RelativeLayout) findViewById(R.id.rl_tutorial);
		}

		@Override
		public void initTutorial() {
			setTutorialText(getString(R.string.tut_tn_presentation));
			// The next step simulates a tap on row 0 with a freshly built row view, which runs
			// onItemClick and opens the detail screen, then hands touch handling back through
			// setPullToRefreshOnTouchListener.
			setTutorialNextStep(new Runnable() {
				@Override
				public void run() {
					mListView.performItemClick(adapter.getView(0, null, null), 0,
							0);
					mPullRefreshListView.setPullToRefreshOnTouchListener();
				}
			});
			// Skipping the tutorial also returns touch handling to the pull-to-refresh list,
			// undoing the blocking listener set in initPresentationTutorial.
			tutorialWidget.setSkipRunnable(new Runnable() {
				@Override
				public void run() {
					mPullRefreshListView.setPullToRefreshOnTouchListener();
				}
			});
		}

		/**
		 * Runs after every updateUi while the tutorial is unfinished, and only starts once there
		 * is at least one row to point at.
		 */
		public void initPresentationTutorial() {
			if (seminars != null && seminars.size() > 0) {
				startTutorial();

				if (isInTutorial()) {
					// Any earlier loop is removed before a new one is posted, so repeated updateUi
					// calls do not stack several repositioning loops.
					mHandler.removeCallbacks(tutorialRunnable);
					mListView.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View view, MotionEvent motionEvent) {
							// Returning true consumes every event except down and up, so the list
							// cannot be scrolled but taps still reach the rows.
							return motionEvent.getAction() != MotionEvent.ACTION_DOWN && motionEvent.getAction() != MotionEvent.ACTION_UP;
						}
					});

					updateTutorialPosition();

					mHandler.postDelayed(tutorialRunnable, 50);
				}
			}
		}

		/**
		 * Moves the overlay below the visible part of the first row; when getChildAt returns null
		 * the margin is left as it was.
		 */
		public void updateTutorialPosition() {
			int firstPosition = mListView.getFirstVisiblePosition() - mListView.getHeaderViewsCount();
			View wantedView = mListView.getChildAt(firstPosition);

			if (wantedView != null) {
				Rect locRect = new Rect();
				wantedView.getLocalVisibleRect(locRect);
				// The height of the row's visible part becomes the top margin; for example a
				// 120-pixel row with its top 30 pixels scrolled off gives a rect from 30 to 120
				// and a margin of 90.
				int top = locRect.bottom - locRect.top;

				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tutorialRL.getLayoutParams();
				params.setMargins(0, top, 0, 0);
				tutorialRL.setLayoutParams(params);
			}
		}
	}

	private final Runnable tutorialRunnable = new Runnable() {
		@Override
		public void run() {
			if (tutorial != null && !tutorial.isComplete()) {
				tutorial.updateTutorialPosition();
				// The loop re-posts itself every 50 ms until the tutorial completes or is cleared, or
				// the screen is destroyed, so the overlay follows the row as it moves.
				mHandler.postDelayed(this, 50);
			}
		}
	};
}
