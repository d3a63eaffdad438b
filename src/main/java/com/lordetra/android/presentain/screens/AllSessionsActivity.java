/*
 * Lists one user's recorded showcases from the local database and lets each one be opened,
 * renamed, deleted or uploaded. onCreate reads an optional user name from the launching intent.
 * Without one, the screen builds a left sliding menu and shows the showcases of the user name
 * stored in preferences. The inner adapter runs the upload flow: it stores the chosen showcase and
 * row, sets the service's shared uploading flag and binds UploadingService. The connection then
 * starts the upload, and its finish callback marks the row uploaded, closes the progress dialog
 * and unbinds.
 */
package com.lordetra.android.presentain.screens;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.lordetra.android.presentain.TransparentDialog;
import com.lordetra.android.presentain.activities.BaseActivity;
import com.lordetra.android.presentain.adapters.Category;
import com.lordetra.android.presentain.constants.Constants;
import com.lordetra.android.presentain.constants.VarConst;
import com.lordetra.android.presentain.db.DBHelper;
import com.lordetra.android.presentain.entities.ShowcaseEntity;
import com.lordetra.android.presentain.helpers.IUploadCallback;
import com.lordetra.android.presentain.helpers.InternetUtil;
import com.lordetra.android.presentain.helpers.PreferenceHelper;
import com.lordetra.android.presentain.helpers.Util;
import com.lordetra.android.presentain.objects.ShowcaseObject;
import com.lordetra.android.presentain.services.UploadingService;
import com.lordetra.android.presentain.widgets.MessageBox;
import com.lordetra.android.presentainapp.R;

import java.io.File;
import java.util.List;

import mbanje.kurt.fabbutton.FabButton;

public class AllSessionsActivity extends BaseActivity
{
	private List<ShowcaseEntity> showcases;

	private ListView listView;

	private ShowcasesAdapter adapter;

	private SlidingMenu menu;

	private FabButton indeterminate;

	private TransparentDialog progressDialog;

	private String userName;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sessions_activity);

		// When this extra is present, the screen shows that user's files. Its value also decides
		// whether a sliding menu is built and whether the action bar shows an up arrow or a menu
		// button.
		if (getIntent().hasExtra("username_files"))
		{
			userName = getIntent().getStringExtra("username_files");
		}

		// For a named user, menu stays null, which is why onBackPressed checks it before use.
		if (userName == null || TextUtils.isEmpty(userName))
		{
			menu = new SlidingMenu(this);

			menu.setMode(SlidingMenu.LEFT);
			menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
			menu.setShadowWidthRes(R.dimen.shadow_width);
			menu.setShadowDrawable(R.drawable.shadow);
			menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
			menu.setFadeDegree(0.35f);
			menu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);

			menu.setMenu(R.layout.menu);
		}

		actionBarClicks();
		loadData();
	}

	/**
	 * Clearing userName makes loadData fall back to the user name stored in preferences, so the
	 * list switches to that user. loadData ends by hiding the indicator shown here.
	 */
	public void updateViewForNewUser()
	{
		showLoadingIndicator();
		userName = null;
		loadData();
	}

	/**
	 * An upload still running goes on in the service; its callback no longer reaches this screen.
	 */
	@Override
	protected void onDestroy()
	{
		// The callback is detached before unbinding so that onFinish does not update this
		// activity's list or dialog after the activity is gone.
		if (adapter.binded)
		{
			adapter.uploadService.addCallback(null);
			unbindService(adapter.mConnection);
		}
		if (progressDialog != null)
		{
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		if (menu != null && menu.isMenuShowing())
		{
			menu.showContent(true);
		}
		else
		{
			super.onBackPressed();
		}
	}

	@Override
	protected void updateActionBar()
	{
		// Named-user mode enables the up arrow before the base update. Otherwise the menu button
		// is shown after the base update.
		if (userName != null && !TextUtils.isEmpty(userName))
		{
			setDisplayHomeAsUpEnabled(true);
			super.updateActionBar();
		}
		else
		{
			super.updateActionBar();
			showMenuButton();
		}
	}

	private void actionBarClicks()
	{
		View.OnClickListener click = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switch (v.getId())
				{
					case R.id.menu_img:
						menu.toggle(true);
						break;
				}
			}
		};

		findViewById(R.id.menu_img).setOnClickListener(click);
	}

	/**
	 * Each call queries the database again and installs a new adapter and a new item click
	 * listener on the same ListView. The adapter starts with no upload bound.
	 */
	private void loadData()
	{
		if (userName != null && !TextUtils.isEmpty(userName))
		{
			showcases = DBHelper.getInstance(this).getShowcasesByUsername(userName);
		}
		else
		{
			showcases = DBHelper.getInstance(this).getShowcasesByUsername(
					PreferenceHelper.getCurrentDBUserName());
		}

		listView = (ListView) findViewById(R.id.sessions_list);
		adapter = new ShowcasesAdapter();
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// An empty list still reports one row, the empty-state view, so this check stops a
				// tap on that row from being read as a showcase.
				if (showcases.size() != 0)
				{
					sendEvent(Category.USER_FILES, "presentcast_selected");

					ShowcaseEntity entity = (ShowcaseEntity) parent.getAdapter().getItem(position);
					// A showcase with an empty timestamp has no recorded clicks, so it is not
					// opened and a notice is shown instead. uploadShowcase applies the same rule
					// before uploading.
					if (!TextUtils.isEmpty(entity.getTimestamp()))
					{
						Intent intent = new Intent(AllSessionsActivity.this,
								ShowRecordedPresentationActivity.class);
						intent.putExtra("com.lordetra.android.presentain.extra_showcase",
								ShowcaseEntity.createShowcaseObject(entity));

						startActivity(intent);
					}
					else
					{
						AlertDialog.Builder ad = new AlertDialog.Builder(AllSessionsActivity.this);
						ad.setTitle(getString(R.string.notice))
								.setMessage(getString(R.string.no_clicks))
								.setPositiveButton(getString(R.string.ok),
										new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int which)
											{
												dialog.dismiss();
											}
										}).show();
					}
				}
			}
		});

		hideLoadingIndicator();
	}

	/**
	 * Passing true builds a new dialog with a spinning FabButton and shows it. Passing false plays
	 * the button's completion state and closes the dialog later.
	 */
	private void showProgressDialog(boolean isVisible)
	{
		if (isVisible)
		{
			progressDialog = new TransparentDialog(this);
			progressDialog.setContentView(R.layout.progress_layout);

			indeterminate = (FabButton) progressDialog.findViewById(R.id.indeterminate);

			if (indeterminate != null)
			{
				indeterminate.resetIcon();
				indeterminate.showProgress(true);
			}

			progressDialog.show();

		}
		else
		{
			if (indeterminate != null)
			{
				indeterminate.onProgressCompleted();
			}

			// Dismissal waits 1000 ms so the completed progress state is visible before the dialog
			// closes.
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (progressDialog != null)
					{
						progressDialog.dismiss();
					}
				}
			}, 1000);
		}
	}

	public void closeMenu()
	{
		menu.showContent(true);
	}

	/**
	 * Besides drawing rows, the adapter holds the upload state. binded is true from
	 * onServiceConnected until onFinish or a lost connection, and uploadShowcase starts nothing
	 * while it is true.
	 */
	private class ShowcasesAdapter extends BaseAdapter
	{
		private UploadingService uploadService;

		private ShowcaseObject showcase;

		private int positionOfUpload;

		private boolean binded;

		AllSessionsActivity activity = AllSessionsActivity.this;

		@Override
		public int getCount()
		{
			// A null or empty list still counts as one row so getView can draw the empty-state
			// message. For example, 0 showcases gives a count of 1, and 3 showcases give 3.
			return (showcases != null && showcases.size() != 0) ? showcases.size() : 1;
		}

		@Override
		public Object getItem(int position)
		{
			return (showcases != null) ? showcases.get(position) : null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// When there are no showcases, the else branch always inflates a fresh empty view and
			// ignores convertView.
			if (showcases != null && showcases.size() != 0 && showcases.size() >= position)
			{
				ViewHolder holder;
				// A recycled row already carries its ViewHolder as a tag, so the five child views
				// are looked up only once per inflated row.
				if (convertView == null)
				{
					convertView = getLayoutInflater()
							.inflate(R.layout.showcase_item, parent, false);

					holder = new ViewHolder();

					holder.title = (TextView) convertView.findViewById(R.id.dsi_title);
					holder.date = (TextView) convertView.findViewById(R.id.dsi_date);
					holder.length = (TextView) convertView.findViewById(R.id.dsi_length);
					holder.uploaded = (ImageView) convertView.findViewById(R.id.dis_uploaded);
					holder.settings = (ImageView) convertView.findViewById(R.id.dis_upload);

					convertView.setTag(holder);
				}
				else
				{
					holder = (ViewHolder) convertView.getTag();
				}

				ShowcaseEntity showcase = (ShowcaseEntity) getItem(position);

				holder.title.setText(showcase.getTitle());
				holder.length.setText(Util.durationToString(showcase.getDuration()));
				// Everything from the first ';' onward is dropped, so a saved time of "X;Y" shows
				// as "X".
				holder.date.setText(showcase.getSavedTime().replaceAll(";.*", ""));

				holder.uploaded.setVisibility(showcase.isUploaded() ? View.VISIBLE : View.GONE);
				// The listener is replaced each time the row is bound, so a recycled view always
				// opens the dialog for its current position.
				holder.settings.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						showContextDialog(position);
					}
				});

			}
			else
			{
				convertView = getLayoutInflater().inflate(R.layout.empty_view, parent, false);
				((TextView) convertView.findViewById(R.id.title_empty_message))
						.setText(R.string.no_sessions_yet);

				((TextView) convertView.findViewById(R.id.empty_message))
						.setText(R.string.no_show_yet_goto);
			}

			return convertView;
		}

		private void showContextDialog(final int position)
		{

			final Dialog dialog = new TransparentDialog(AllSessionsActivity.this);
			dialog.setContentView(R.layout.showcase_context_dialog);

			View.OnClickListener click = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					switch (v.getId())
					{

						case R.id.remove:
							removeShowcase(position);
							break;
						case R.id.publish:
							uploadShowcase(position);
							break;
						case R.id.rename:
							updateTitle(position);
							break;
					}
					// Cancel matches no case and only closes the dialog. Every other choice also
					// closes it after starting its action.
					dialog.dismiss();
				}
			};

			ShowcaseEntity entity = (ShowcaseEntity) getItem(position);

			// The recording path is OUTPUT_DIR + seminarId + "/" + localId, ending in .mp4 when
			// AAC is supported and .3gp otherwise. removeShowcaseData builds the same path.
			String filePath = Constants.OUTPUT_DIR + entity.getSeminarId() + "/"
					+ entity.getLocalId() + (Constants.AAC_SUPPORTED ? ".mp4" : ".3gp");
			File file = new File(filePath);
			// The size is whole kilobytes rounded down, so 2047 bytes shows as 1Kb. File.length()
			// returns 0 for a missing file, which shows as 0Kb.
			int file_size = Integer.parseInt(String.valueOf(file.length() / 1024));

			TextView publish = (TextView) dialog.findViewById(R.id.publish);
			publish.setText(activity.getString(R.string.publish) + " (" + file_size + "Kb)");
			publish.setOnClickListener(click);

			dialog.findViewById(R.id.remove).setOnClickListener(click);
			dialog.findViewById(R.id.rename).setOnClickListener(click);
			dialog.findViewById(R.id.cancel).setOnClickListener(click);
			dialog.show();
		}

		private void updateTitle(final int position)
		{
			ShowcaseEntity entity = (ShowcaseEntity) getItem(position);
			final EditText textView = new EditText(activity);
			textView.setText(entity.getTitle());

			// The edit box starts with the current title and gets 24 px of spacing on its left and
			// right. Only OK applies the typed text.
			new AlertDialog.Builder(activity)
					.setTitle(getResources().getString(R.string.rename) + ":")
					.setView(textView, 24, 0, 24, 0)
					.setPositiveButton(getResources().getString(R.string.ok),
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
									updateShowcaseTitle(textView.getText().toString(), position);
								}
							})
					.setNegativeButton(getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
									// Do nothing.
								}
							}).show();
		}

		/**
		 * The title is changed on the in-memory entity and the row is redrawn before the database
		 * row is updated.
		 */
		private void updateShowcaseTitle(String newTitle, int position)
		{
			ShowcaseEntity entity = (ShowcaseEntity) getItem(position);
			sendEvent(Category.USER_FILES, "rename_presentcast");

			entity.setTitle(newTitle);
			notifyDataSetChanged();
			DBHelper.getInstance(activity).updateShowcaseEntity(entity);
		}

		/**
		 * Upload runs only if the device is online, no service is bound from this adapter, no
		 * upload is running in the service (the shared static flag) and the showcase has a
		 * timestamp. Each failing check ends with a toast, a notice or nothing.
		 */
		private void uploadShowcase(final int position)
		{
			sendEvent(Category.USER_FILES, "upload_presentcast");
			final ShowcaseEntity entity = (ShowcaseEntity) getItem(position);
			if (InternetUtil.getInstance(activity).isOnline())
			{
				if (!binded)
				{
					if (UploadingService.uploading.get())
					{
						Toast.makeText(activity, activity.getString(R.string.uploading_pr),
								Toast.LENGTH_SHORT).show();
					}
					else
					{

						if (TextUtils.isEmpty(entity.getTimestamp()))
						{
							AlertDialog.Builder ad = new AlertDialog.Builder(activity);
							ad.setTitle(getString(R.string.notice))
									.setMessage(getString(R.string.no_clicks))
									.setPositiveButton(getString(R.string.ok),
											new DialogInterface.OnClickListener()
											{
												public void onClick(DialogInterface dialog,
														int which)
												{
													dialog.dismiss();
												}
											}).show();
						}
						else
						{
							showcase = ShowcaseEntity.createShowcaseObject(entity);
							positionOfUpload = position;
							// The flag is set before binding, so a second request made while the
							// connection is still pending sees an upload in progress.
							UploadingService.uploading.set(true);
							bindService(new Intent(AllSessionsActivity.this,
									UploadingService.class), mConnection, Context.BIND_AUTO_CREATE);
						}
					}

				}
			}
			else
			{
				new MessageBox(activity).showNoInternetAlert();
			}
		}

		/**
		 * onServiceConnected starts the upload for the stored showcase and registers a callback.
		 * That callback redraws the list on success, closes the progress dialog and unbinds.
		 */
		private ServiceConnection mConnection = new ServiceConnection()
		{
			private int position;

			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				AllSessionsActivity.this.showProgressDialog(true);
				// The row is copied when the connection is made, so the callback marks the row
				// chosen for this upload.
				position = positionOfUpload;
				uploadService = ((UploadingService.LocalBinder) service).getService();
				uploadService.initialize(showcase);

				uploadService.upload();

				uploadService.addCallback(new IUploadCallback()
				{

					@Override
					public void onFinish(boolean success)
					{
						if (success)
						{
							((ShowcaseEntity) getItem(position)).setUploaded(true);
							notifyDataSetChanged();
						}
						AllSessionsActivity.this.showProgressDialog(false);
						unbindService(mConnection);
						binded = false;
					}
				});

				binded = true;
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				// Android calls this only when the connection is lost unexpectedly, not after
				// unbindService, so onFinish clears binded itself.
				uploadService = null;
				binded = false;
			}
		};

		private void removeShowcase(final int position)
		{
			final Dialog dialog = new TransparentDialog(activity);
			dialog.setContentView(R.layout.remove_showcase_confirm_dialog);

			View.OnClickListener click = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					switch (v.getId())
					{

						case R.id.remove:
							removeShowcaseData(position);
							break;
					}
					dialog.dismiss();
				}
			};

			dialog.findViewById(R.id.remove).setOnClickListener(click);
			dialog.findViewById(R.id.cancel).setOnClickListener(click);

			dialog.show();
		}

		/**
		 * Steps run in this order: delete the database row, remove the list entry and redraw,
		 * lower the current seminar's showcase count if a seminar is set, then delete the
		 * recording file if it exists.
		 */
		private void removeShowcaseData(int position)
		{
			ShowcaseEntity entity = (ShowcaseEntity) getItem(position);
			sendEvent(Category.USER_FILES, "remove_presentcast");
			DBHelper.getInstance(activity).deleteShowcaseById(entity.getLocalId());
			showcases.remove(position);
			notifyDataSetChanged();

			if (VarConst._Seminar != null)
			{
				VarConst._Seminar.decShowcasesCount();
			}

			String audioFilePath = Constants.OUTPUT_DIR + entity.getSeminarId() + "/"
					+ entity.getLocalId() + (Constants.AAC_SUPPORTED ? ".mp4" : ".3gp");
			File outFile = new File(audioFilePath);
			if (outFile.exists())
			{
				outFile.delete();
			}
		}

		private class ViewHolder
		{
			TextView title;

			TextView date;

			TextView length;

			ImageView uploaded;

			ImageView settings;

		}
	}

	/**
	 * Posting to the UI thread lets this be called from any thread. It shows the indicator on top
	 * and hides both the list and the ll_empty panel.
	 */
	@Override
	protected void showLoadingIndicator()
	{
		runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				View v = findViewById(R.id.loading_indicator);
				if (v != null)
				{
					v.setVisibility(View.VISIBLE);
					v.bringToFront();
				}

				v = findViewById(R.id.sessions_list);
				if (v != null)
				{
					v.setVisibility(View.GONE);
				}

				v = findViewById(R.id.ll_empty);
				if (v != null)
				{
					v.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * This reverses showLoadingIndicator for the list only: the list becomes visible while the
	 * indicator and ll_empty stay hidden.
	 */
	@Override
	protected void hideLoadingIndicator()
	{
		runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				View v = findViewById(R.id.loading_indicator);
				if (v != null)
				{
					v.setVisibility(View.GONE);

				}

				v = findViewById(R.id.sessions_list);
				if (v != null)
				{
					v.setVisibility(View.VISIBLE);
				}

				v = findViewById(R.id.ll_empty);
				if (v != null)
				{
					v.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public void updateFontsOnView()
	{
	}

}
