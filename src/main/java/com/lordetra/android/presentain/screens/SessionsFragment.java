/*
 * Lists the current user's recorded showcases from the database, each row showing title, date,
 * duration and an uploaded mark, with a per-row popup to publish, rename, delete or share.
 * onActivityCreated shows the loading state and loadData queries the showcases, computes their
 * audio sizes into a parallel list and installs the adapter. Publishing merges multi-part audio
 * with MergeShowcaseAudioTask when needed, then binds UploadingService, whose connection starts
 * the upload and marks the row uploaded on success. The showcases list and showcaseAudioSizes must
 * stay index-aligned, because the publish label reads the size at the row's position.
 */
package com.lordetra.android.presentain.screens;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lordetra.android.presentain.TransparentDialog;
import com.lordetra.android.presentain.constants.VarConst;
import com.lordetra.android.presentain.db.DBHelper;
import com.lordetra.android.presentain.entities.ShowcaseEntity;
import com.lordetra.android.presentain.helpers.FileUtils;
import com.lordetra.android.presentain.helpers.IUploadCallback;
import com.lordetra.android.presentain.helpers.InternetUtil;
import com.lordetra.android.presentain.helpers.PreferenceHelper;
import com.lordetra.android.presentain.helpers.Util;
import com.lordetra.android.presentain.helpers.analytics.AnalyticsHelper;
import com.lordetra.android.presentain.objects.ShowcaseObject;
import com.lordetra.android.presentain.services.UploadingService;
import com.lordetra.android.presentain.tasks.MergeShowcaseAudioTask;
import com.lordetra.android.presentain.widgets.MessageBox;
import com.lordetra.android.presentainapp.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mbanje.kurt.fabbutton.FabButton;

public class SessionsFragment extends BaseFragment {
    private ListView listView;
    private View loadingIndicator;
    private View emptyView;

    private FabButton indeterminate;
    private TransparentDialog progressDialog;
    /**
     * Null until loadData runs; the adapter treats null and empty alike and shows a single
     * placeholder row.
     */
    private List<ShowcaseEntity> showcases;
    /**
     * Holds one audio size in bytes per showcase, in the same order as showcases, so both lists
     * are indexed by the same row position.
     */
    private List<Long> showcaseAudioSizes = new ArrayList<>();

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View sessionsView = inflater.inflate(R.layout.fragment_sessions, container, false);
        listView = (ListView) sessionsView.findViewById(R.id.sessions_list);
        loadingIndicator = sessionsView.findViewById(R.id.loading_indicator);
        emptyView = sessionsView.findViewById(R.id.ll_empty);

        return sessionsView;
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        // loadData needs the views found in onCreateView, so it runs here rather than earlier.
        super.onActivityCreated(savedInstanceState);

        getActivity().setTitle(R.string.sessions);

        // loadData is synchronous and hides the indicator at its end, so the loading state lasts
        // only as long as the query and size calculation.
        showLoadingIndicator();
        loadData();
    }

    private void loadShowcaseAudioSizes() {
        // Cleared first so a reload does not append a second set of sizes behind the old ones and
        // break the index alignment with showcases.
        showcaseAudioSizes.clear();

        if (showcases != null) {
            for (ShowcaseEntity se : showcases) {
                // One entry is added per showcase even when its size is zero, which keeps the
                // positions of both lists matched.
                final long size = FileUtils.calculateShowcaseAudioSize(se.getSeminarId(), se.getLocalId());
                showcaseAudioSizes.add(size);
            }
        }
    }

    private void loadData() {
        // Replaces the list wholesale; loadShowcaseAudioSizes must follow so the sizes match the
        // new list.
        showcases = DBHelper.getInstance(getActivity()).getShowcasesByUsername(PreferenceHelper.getCurrentDBUserName());
        loadShowcaseAudioSizes();

        final ShowcasesAdapter adapter = new ShowcasesAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // With no showcases the adapter still reports one row, the placeholder, and a
                // click on it is ignored here.
                if (showcases.size() != 0) {
                    final ShowcaseEntity entity = (ShowcaseEntity) parent.getAdapter().getItem(position);

                    // A showcase without a timestamp has no recorded clicks, so a notice is shown
                    // instead of opening playback.
                    if (!TextUtils.isEmpty(entity.getTimestamp())) {
                        final Intent intent = new Intent(getActivity(), ShowRecordedPresentationActivity.class);
                        intent.putExtra("com.lordetra.android.presentain.extra_showcase", ShowcaseEntity.createShowcaseObject(entity));
                        startActivity(intent);
                    } else {
                        AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
                        ad.setTitle(getString(R.string.notice))
                                .setMessage(getString(R.string.no_clicks))
                                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                }
            }
        });

        hideLoadingIndicator();
    }

    private void showProgressDialog(final boolean isVisible) {
        if (isVisible) {
            // A new dialog is created on every show; the field keeps only the latest one for the
            // later dismissal.
            progressDialog = new TransparentDialog(getActivity());
            progressDialog.setContentView(R.layout.progress_layout);
            indeterminate = (FabButton) progressDialog.findViewById(R.id.indeterminate);
            if (indeterminate != null) {
                indeterminate.resetIcon();
                indeterminate.showProgress(true);
            }
            progressDialog.show();
        } else {
            // The progress button is told that progress completed, and the dialog is dismissed
            // 1000 ms later by the delayed Runnable.
            if (indeterminate != null) {
                indeterminate.onProgressCompleted();
            }

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Guards against a hide request arriving before any dialog was ever created.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            }, 1000);
        }
    }

    /**
     * Each view is null-checked because this can run before onCreateView has assigned them.
     */
    protected void showLoadingIndicator() {
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.VISIBLE);
            loadingIndicator.bringToFront();
        }
        if (listView != null) {
            listView.setVisibility(View.GONE);
        }
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
    }

    protected void hideLoadingIndicator() {
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.GONE);
        }
        if (listView != null) {
            listView.setVisibility(View.VISIBLE);
        }
        if (emptyView != null) {
            // The empty view stays hidden even with no data, because the adapter's placeholder row
            // shows the empty message inside the list.
            emptyView.setVisibility(View.GONE);
        }
    }

    private class ShowcasesAdapter extends BaseAdapter {
        /**
         * True while the adapter holds a live binding to UploadingService; uploadShowcase refuses
         * to bind again while it is set.
         */
        private boolean binded;
        private UploadingService uploadService;

        public int getCount() {
            // Returns 1 for a null or empty list so getView can render the placeholder row; for
            // example 0 showcases gives a count of 1, 3 showcases gives 3.
            return (showcases != null && showcases.size() != 0) ? showcases.size() : 1;
        }

        public Object getItem(int i) {
            return showcases != null ? showcases.get(i) : null;
        }

        public long getItemId(int i) {
            // Every row reports id 0; clicks and popup actions go by position instead.
            return 0;
        }

        public View getView(final int position, View view, ViewGroup viewGroup) {
            View v = view;
            if (showcases != null && showcases.size() != 0 && showcases.size() >= position) {
                ViewHolder holder;
                // A recycled row already carries its ViewHolder in its tag, so the child lookups
                // run only when a row is inflated.
                if (view == null) {
                    v = getActivity().getLayoutInflater().inflate(R.layout.showcase_item, viewGroup, false);
                    holder = new ViewHolder();
                    holder.title = (TextView) v.findViewById(R.id.dsi_title);
                    holder.date = (TextView) v.findViewById(R.id.dsi_date);
                    holder.length = (TextView) v.findViewById(R.id.dsi_length);
                    holder.uploaded = (ImageView) v.findViewById(R.id.dis_uploaded);
                    holder.settings = (ImageView) v.findViewById(R.id.dis_upload);
                    v.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }

                // The row's views are refilled on every call because recycled rows still show the
                // previous showcase's values.
                final ShowcaseEntity showcase = (ShowcaseEntity) getItem(position);
                holder.title.setText(showcase.getTitle());
                holder.length.setText(Util.durationToString(showcase.getDuration()));
                String dateString = showcase.getSavedTime();
                if (dateString != null) {
                    // Drops everything from the first semicolon onward, so a saved time of
                    // "abc;def" shows as "abc"; a string without a semicolon is unchanged.
                    dateString = dateString.replaceAll(";.*", "");
                }
                holder.date.setText(dateString);
                holder.uploaded.setVisibility(showcase.isUploaded() ? View.VISIBLE : View.GONE);
                // A fresh listener is set each time so a recycled row's button acts on its current
                // position, not the one it was first built for.
                holder.settings.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View viewItem) {
                        showContextPopup(viewItem, position);
                    }
                });
            } else {
                // Placeholder row for an empty or null list; it is inflated anew each time rather
                // than recycled through the holder.
                v = getActivity().getLayoutInflater().inflate(R.layout.empty_view, viewGroup, false);
                ((TextView) v.findViewById(R.id.title_empty_message)).setText(R.string.no_sessions_yet);
                ((TextView) v.findViewById(R.id.empty_message)).setText(R.string.no_show_yet_goto);
            }

            return v;
        }

        private void showContextPopup(final View v, final int position) {
            final PopupMenu popup = new PopupMenu(getActivity(), v);
            final MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.sessions_list_item_popup, popup.getMenu());

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(final MenuItem item) {
                    // Only the four known menu ids report handled; any other id returns false so
                    // the menu falls back to default handling.
                    boolean handled = true;
                    switch (item.getItemId()) {
                        case R.id.menu_publish:
                            AnalyticsHelper.trackEvent(getActivity(), AnalyticsHelper.Events.UploadSlidecast);
                            mergeShowcaseAudioAndUpload(position);
                            break;
                        case R.id.menu_rename:
                            updateTitle(position);
                            break;
                        case R.id.menu_delete:
                            confirmDeleteShowcase(position);
                            break;
                        case R.id.menu_share:
                            shareLink(position);
                            break;
                        default:
                            handled = false;
                            break;
                    }
                    return handled;
                }
            });

            // The publish entry's label is built per row so it shows that showcase's audio size.
            popup.getMenu().findItem(R.id.menu_publish).setTitle(showcaseItemTextPublish(position));

            popup.show();
        }

        private String showcaseItemTextPublish(final int position) {
            // Integer division truncates toward zero, so 1536 bytes shows as 1Kb and anything
            // under 1024 bytes shows as 0Kb.
            final long sizeKb = showcaseAudioSizes.get(position) / 1024;
            return getString(R.string.publish) + " (" + sizeKb + "Kb)";
        }

        private void updateTitle(final int position) {
            // The dialog is prefilled with the current title; any text entered, including an empty
            // string, is passed on unchanged.
            final ShowcaseEntity entity = (ShowcaseEntity) getItem(position);

            final EditText textView = new EditText(getActivity());
            textView.setText(entity.getTitle());

            new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.rename) + ":")
                    .setView(textView, 24, 0, 24, 0)
                    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            updateShowcaseTitle(textView.getText().toString(), position);
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .show();
        }

        private void updateShowcaseTitle(final String newTitle, final int position) {
            final ShowcaseEntity entity = (ShowcaseEntity) getItem(position);
            // The entity is changed in place, so the list refreshes from memory before the change
            // is written to the database.
            entity.setTitle(newTitle);

            notifyDataSetChanged();
            DBHelper.getInstance(getActivity()).updateShowcaseEntity(entity);
        }

        private void mergeShowcaseAudioAndUpload(final int position) {
            // The entity is captured rather than the position so the merge callback can find its
            // current row.
            final ShowcaseEntity se = showcases.get(position);
            List<String> files = FileUtils.getAudioPathsForShowcase(se.getSeminarId(), se.getLocalId());

            //merge files and upload
            if (files.size() > 1) {
                final MergeShowcaseAudioTask task = new MergeShowcaseAudioTask(files, getActivity(), new MergeShowcaseAudioTask.MergeShowcaseAudioCallback() {
                    @Override
                    public void onMergeShowcaseAudioComplete() {
                        // Rows removed meanwhile move this showcase up; a removed one is not uploaded.
                        final int index = showcases.indexOf(se);
                        if (index >= 0) {
                            uploadShowcase(index);
                        }
                    }
                });
                task.execute();
            } else {
                uploadShowcase(position);
            }
        }

        private void uploadShowcase(final int position) {
            final ShowcaseEntity entity = (ShowcaseEntity) getItem(position);
            // Checks run in order: connectivity, then an existing binding, then the service's
            // global uploading flag, then whether the showcase has any clicks.
            if (InternetUtil.getInstance(getActivity()).isOnline()) {
                if (!binded) {
                    if (UploadingService.uploading.get()) {
                        Toast.makeText(getActivity(), getString(R.string.uploading_pr), Toast.LENGTH_SHORT).show();
                    } else {
                        if (TextUtils.isEmpty(entity.getTimestamp())) {
                            AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
                            ad.setTitle(getString(R.string.notice))
                                    .setMessage(getString(R.string.no_clicks))
                                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        } else {
                            // showcase and positionOfUpload are set before bindService because
                            // onServiceConnected reads them once the binding is made.
                            showcase = ShowcaseEntity.createShowcaseObject(entity);
                            positionOfUpload = position;
                            // Set before binding so any other upload request arriving meanwhile
                            // gets the in-progress toast instead of starting a second upload.
                            UploadingService.uploading.set(true);
                            getActivity().bindService(new Intent(getActivity(), UploadingService.class), mConnection, Context.BIND_AUTO_CREATE);
                        }
                    }
                }
            } else {
                final MessageBox messageBox = new MessageBox(getActivity());
                messageBox.showNoInternetAlert();
            }
        }

        private void confirmDeleteShowcase(final int position) {
            final AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
            ad.setTitle(getString(R.string.delete))
                    .setMessage(getString(R.string.confirm_delete_session))
                    .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            removeShowcaseData(position);
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), null)
                    .show();
        }

        private void removeShowcaseData(final int position) {
            // The entity is read before the list removal, since its ids are still needed for the
            // database delete and the audio file paths.
            final ShowcaseEntity entity = (ShowcaseEntity) getItem(position);

            DBHelper.getInstance(getActivity()).deleteShowcaseById(entity.getLocalId());
            showcases.remove(position);
            // Removes the matching size so later rows keep their own size at their shifted
            // positions.
            if (position < showcaseAudioSizes.size()) {
                showcaseAudioSizes.remove(position);
            }
            notifyDataSetChanged();
            // The open seminar's showcase count is lowered only when a seminar is currently set.
            if (VarConst._Seminar != null) {
                VarConst._Seminar.decShowcasesCount();
            }

            // Every audio part of the recording is deleted, each only if it exists.
            for (String audioFilePath : FileUtils.getAudioPathsForShowcase(entity.getSeminarId(), entity.getLocalId())) {
                final File outFile = new File(audioFilePath);
                if (outFile.exists()) {
                    outFile.delete();
                }
            }
        }

        private void shareLink(final int position) {
            // Shares a link built from the server showcase id as plain text through the system
            // share chooser, with a fixed subject line.
            final ShowcaseEntity entity = (ShowcaseEntity) getItem(position);
            final Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, "https://slides.example/showcases/" + entity.getShowcaseId());
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out this session!");
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
        }

        /**
         * Upload request handed from uploadShowcase to mConnection, together with the row position
         * it came from.
         */
        private ShowcaseObject showcase;
        private int positionOfUpload;

        private ServiceConnection mConnection = new ServiceConnection() {
            // The row entity is captured when the connection is made, so onFinish updates it
            // without reading the position again.
            private ShowcaseEntity entity;

            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                showProgressDialog(true);
                // The row's showcase is taken at connection time. The completion callback then
                // updates the showcase that was uploaded, even if positionOfUpload is changed by a
                // later request or rows are removed meanwhile.
                entity = (ShowcaseEntity) getItem(positionOfUpload);

                // We've bound to UploadingService, cast the IBinder and get the service instance
                final UploadingService.LocalBinder ulBinder = (UploadingService.LocalBinder) service;
                uploadService = ulBinder.getService();
                // initialize must run before upload, since it hands the service the showcase to
                // send.
                uploadService.initialize(showcase);
                // binded becomes true only after the callback is registered. onFinish clears it
                // and unbinds while the screen is still attached, and onServiceDisconnected also
                // clears it so a new upload can bind again.
                uploadService.upload();
                uploadService.addCallback(new IUploadCallback() {
                    @Override
                    public void onFinish(final boolean success) {
                        // A failed upload leaves the uploaded mark unchanged but still closes the
                        // progress dialog and releases the binding.
                        if (success) {
                            entity.setUploaded(true);
                            notifyDataSetChanged();
                        }
                        showProgressDialog(false);
                        if (getActivity() != null) {
                            getActivity().unbindService(mConnection);
                        }
                        binded = false;
                    }
                });
                binded = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                // Android calls this when the service is lost unexpectedly, so the stale service
                // reference is dropped here as well.
                uploadService = null;
                binded = false;
            }
        };

        /**
         * Caches a row's child views in the row's tag so getView skips repeated findViewById
         * lookups on recycled rows.
         */
        private class ViewHolder {
            TextView title;
            TextView date;
            TextView length;
            ImageView uploaded;
            ImageView settings;
        }
    }
}
