/*
 * A list row for one saved showcase. initShowcase binds a ShowcaseEntity to the title, date and
 * duration views. It makes a row tap open the playback screen and the upload icon open a dialog
 * offering remove, publish and rename. Publishing merges multiple audio files first, then binds
 * UploadingService; once connected, the service is initialized and started, and the widget's
 * IUploadCallback later records success, closes the progress dialog and unbinds. initShowcase must
 * run before any click handler or updateUploadImage, since they read the activity, entity and
 * callback fields it sets, and uploads share the static UploadingService.uploading flag.
 */
package com.lordetra.android.presentain.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lordetra.android.presentain.TransparentDialog;
import com.lordetra.android.presentain.constants.VarConst;
import com.lordetra.android.presentain.db.DBHelper;
import com.lordetra.android.presentain.entities.ShowcaseEntity;
import com.lordetra.android.presentain.helpers.FileUtils;
import com.lordetra.android.presentain.helpers.IUploadCallback;
import com.lordetra.android.presentain.helpers.InternetUtil;
import com.lordetra.android.presentain.helpers.TutorialHelper;
import com.lordetra.android.presentain.helpers.analytics.AnalyticsHelper;
import com.lordetra.android.presentain.objects.ShowcaseObject;
import com.lordetra.android.presentain.screens.DetailedSeminarActivity;
import com.lordetra.android.presentain.screens.ShowRecordedPresentationActivity;
import com.lordetra.android.presentain.services.UploadingService;
import com.lordetra.android.presentain.tasks.MergeShowcaseAudioTask;
import com.lordetra.android.presentainapp.R;

import java.io.File;
import java.util.List;

import mbanje.kurt.fabbutton.FabButton;

public class ShowcaseWidget extends RelativeLayout {

    private Activity activity;
    private RelativeLayout rlMain;
    private TextView title, date, length;
    private ImageView upload, uploaded;
    private ShowcaseEntity entity;
    private IUploadCallback callback;
    private TransparentDialog progressDialog;
    private FabButton indeterminate;
    /**
     * Set only in onServiceConnected and cleared to null in onServiceDisconnected.
     */
    private UploadingService uploadService;
    /**
     * Built in uploadShowcase just before binding, because onServiceConnected reads it to
     * initialize the service.
     */
    private ShowcaseObject showcase;
    private boolean bound;
    /**
     * Computed once in initShowcase and shown in the publish label; it is not recomputed after a
     * merge or file deletion.
     */
    private long audioSize;

    public ShowcaseWidget(Context context) {
        super(context);
        initView(context);
    }

    public ShowcaseWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ShowcaseWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }


    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        // Returns the widget itself wrapped as menu info, so a context-menu handler can reach this
        // ShowcaseWidget through targetView.
        return new ShowcaseWidgetContextMenu(this);
    }


    private void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's views become children of this RelativeLayout and
        // the findViewById calls below can find them.
        inflater.inflate(R.layout.detailed_showcase_item, this, true);
        rlMain = (RelativeLayout)findViewById(R.id.dsi_rl_main);
        title = (TextView)findViewById(R.id.dsi_title);
        date = (TextView)findViewById(R.id.dsi_date);
        length = (TextView)findViewById(R.id.dsi_length);
        upload = (ImageView)findViewById(R.id.dis_upload);
        uploaded = (ImageView)findViewById(R.id.dis_uploaded);
    }

    public void initShowcase(final Activity activity, final ShowcaseEntity entity) {
        this.activity = activity;
        this.entity = entity;
        audioSize = FileUtils.calculateShowcaseAudioSize(entity.getSeminarId(), entity.getLocalId());

        title.setText(entity.getTitle());
        String dateString = entity.getSavedTime();
        if(dateString != null){
            // Drops everything from the first semicolon onward, e.g. "abc;xyz" becomes "abc"; a
            // null saved time is passed to setText unchanged.
            dateString = dateString.replaceAll(";.*","");
        }
        date.setText(dateString);

        length.setText(durationToString(entity.getDuration()));
        final Context context = getContext();
        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty or null timestamp means no clicks were recorded, so the row shows a
                // notice instead of starting playback.
                if(!TextUtils.isEmpty(entity.getTimestamp())) {
                    // While the presentcast-view tutorial is active and unfinished, playback is
                    // handed to the tutorial's completion runnable, so completing that step
                    // launches the video; otherwise playback starts at once.
                    if(TutorialHelper.curTutorial != null && TutorialHelper.curTutorial instanceof DetailedSeminarActivity.PresentcastViewTutorial && !TutorialHelper.curTutorial.isComplete()){
                        TutorialHelper.curTutorial.setCompleteRunnable(new Runnable() {
                            @Override
                            public void run() {
                                startVideoActivity(context,entity);
                            }
                        });
                        TutorialHelper.curTutorial.complete();
                    } else startVideoActivity(context,entity);
                }else {
                    AlertDialog.Builder ad = new AlertDialog.Builder(activity);
                    ad.setTitle(activity.getString(R.string.notice)).setMessage(activity.getString(R.string.no_clicks)).setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                            .show();
                }
            }
        };

        rlMain.setOnClickListener(clickListener);
        updateUploadImage();
        upload.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showContextDialog();
            }
        });

        // Registered on the service in onServiceConnected. The entity and the uploaded icon change
        // only on success, but the progress dialog is closed, bound is cleared and the service is
        // unbound on either outcome.
        callback = new IUploadCallback() {
            @Override
            public void onFinish(boolean succeed) {
                if (succeed) {
                    entity.setUploaded(true);
                    uploaded.setVisibility(VISIBLE);
                }
                showProgressDialog(false);
                bound = false;
                context.unbindService(mConnection);
            }
        };
    }

    private void showContextDialog(){
        final Dialog dialog = new TransparentDialog(activity);
        dialog.setContentView(R.layout.showcase_context_dialog);
        OnClickListener click = new OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.remove:
                        removeShowcase();
                        break;
                    case R.id.publish:
                        AnalyticsHelper.trackEvent(activity, AnalyticsHelper.Events.UploadSlidecast);
                        mergeShowcaseAudioAndUpload();
                        break;
                    case R.id.rename:
                        updateTitle();
                        break;
                }
                dialog.dismiss();
            }
        };

        // Integer division truncates, e.g. 1536 bytes shows as 1 Kb and anything under 1024 bytes
        // as 0 Kb.
        long fileSizeKb = audioSize / 1024;

        TextView publish = (TextView)dialog.findViewById(R.id.publish);
        publish.setText(activity.getString(R.string.publish) + " (" + fileSizeKb + "Kb)");

        publish.setOnClickListener(click);
        dialog.findViewById(R.id.remove).setOnClickListener(click);
        dialog.findViewById(R.id.rename).setOnClickListener(click);
        // Cancel shares the listener; no switch case matches its id, so the tap only dismisses the
        // dialog.
        dialog.findViewById(R.id.cancel).setOnClickListener(click);
        dialog.show();
    }

    private void startVideoActivity(Context context, ShowcaseEntity entity) {
        Intent intent = new Intent(context, ShowRecordedPresentationActivity.class);

        // The playback screen receives a ShowcaseObject built from the entity under this extra
        // key, not the entity itself.
        intent.putExtra("com.lordetra.android.presentain.extra_showcase", ShowcaseEntity.createShowcaseObject(entity));

        context.startActivity(intent);
    }

    public void updateUploadImage() {
        // Reads the entity's flag, so it needs initShowcase to have run first; the upload callback
        // also shows the icon directly on success.
        uploaded.setVisibility(entity.isUploaded() ? View.VISIBLE : View.GONE);
    }

    private void updateShowcaseTitle(String title) {
        entity.setTitle(title);
        this.title.setText(title);
        // The view and the entity are updated before the database write, and any typed text is
        // accepted, including an empty string.
        DBHelper.getInstance(getContext()).updateShowcaseEntity(entity);
    }

    private void removeShowcaseData() {
        // Deletes the database row, then decrements the loaded seminar's count if there is one,
        // then deletes each audio file that exists; delete results are ignored.
        DBHelper.getInstance(getContext()).deleteShowcaseById(entity.getLocalId());
        if (VarConst._Seminar != null) {
            VarConst._Seminar.decShowcasesCount();
        }
        for (String audioFilePath : FileUtils.getAudioPathsForShowcase(entity.getSeminarId(), entity.getLocalId())) {
            File audioFile = new File(audioFilePath);
            if (audioFile.exists()) {
                audioFile.delete();
            }
        }
    }

    private void updateTitle() {
        final EditText titleInput = new EditText(getContext());
        titleInput.setText(entity.getTitle());
        new AlertDialog.Builder(getContext())
                .setTitle(getResources().getString(R.string.rename) + ":")
                .setView(titleInput,24,0,24,0)
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        updateShowcaseTitle(titleInput.getText().toString());
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();
    }

    private void mergeShowcaseAudioAndUpload(){
        List<String> files = FileUtils.getAudioPathsForShowcase(entity.getSeminarId(),entity.getLocalId());
        // With more than one audio segment, the merge runs asynchronously and uploadShowcase runs
        // from its completion callback; with one or none, upload starts directly.
        if(files.size() > 1) {
            MergeShowcaseAudioTask task = new MergeShowcaseAudioTask(files, activity, new MergeShowcaseAudioTask.MergeShowcaseAudioCallback() {
                @Override
                public void onMergeShowcaseAudioComplete() {
                    uploadShowcase();
                }
            });
            task.execute();
        }else uploadShowcase();
    }

    private void uploadShowcase() {

        if(InternetUtil.getInstance(activity).isOnline()) {
            // bound stops this widget from binding again while its own connection is live.
            // UploadingService.uploading is static and shared, so it blocks a second upload from
            // any widget.
            if(!bound)
                if(UploadingService.uploading.get()) {
                    Toast.makeText(activity, activity.getString(R.string.uploading_pr), Toast.LENGTH_SHORT).show();
                } else {
                    if(TextUtils.isEmpty(entity.getTimestamp()))
                    {
                        AlertDialog.Builder ad = new AlertDialog.Builder(activity);
                        ad.setTitle(activity.getString(R.string.notice)).setMessage(activity.getString(R.string.no_clicks)).setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                                .show();
                    } else {
                        showcase = ShowcaseEntity.createShowcaseObject(entity);
                        // The flag is set before bindService, so a second publish tap made while
                        // the connection is still being established is already rejected.
                        UploadingService.uploading.set(true);

                        activity.bindService(new Intent(activity, UploadingService.class), mConnection, Context.BIND_AUTO_CREATE);
                    }

                }
        } else {
            new MessageBox(activity).showNoInternetAlert();
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service is initialized with the showcase before upload() is called. The
            // callback is registered afterwards, and bound is set last.
            showProgressDialog(true);
            // Bound to the local service: cast the IBinder and get the UploadingService instance
            UploadingService.LocalBinder localBinder = (UploadingService.LocalBinder) binder;
            uploadService = localBinder.getService();

            uploadService.initialize(showcase);
            uploadService.upload();

            uploadService.addCallback(callback);
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Android calls this only when the connection is lost unexpectedly, not after
            // unbindService. The normal path clears bound in the upload callback.
            uploadService = null;
            bound = false;
        }

    };

    private void removeShowcase(){
        final Dialog dialog = new TransparentDialog(activity);
        dialog.setContentView(R.layout.remove_showcase_confirm_dialog);
        OnClickListener click = new OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.remove:
                        removeShowcaseData();
                        // The broadcast is sent only after the data is removed; the widget does
                        // not remove itself from its parent.
                        getContext().sendBroadcast(new Intent().setAction("com.lordetra.android.presentain.SHOWCASE_REMOVED"));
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
     * Passing true creates a fresh dialog each time, replacing the field. Passing false marks the
     * FabButton complete and dismisses the dialog one second later, so the completed state stays
     * visible until then.
     */
    private void showProgressDialog(boolean isVisible){
        if(isVisible){
            progressDialog = new TransparentDialog(activity);
            progressDialog.setContentView(R.layout.progress_layout);
            indeterminate = (FabButton)progressDialog.findViewById(R.id.indeterminate);
            if(indeterminate != null){
                indeterminate.resetIcon();
                indeterminate.showProgress(true);
            }
            progressDialog.show();
        }else {
            if(indeterminate != null)
                indeterminate.onProgressCompleted();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(progressDialog != null)
                        progressDialog.dismiss();
                }
            },1000);

        }
    }

    /**
     * The duration is in milliseconds, e.g. 3725000 gives 1 h, 2 min, 5 s, which is "01:02:05".
     * Hours wrap at 24, so 25 hours shows as "01".
     */
    private String durationToString(long duration){
        long second = (duration / 1000) % 60;
        long minute = (duration / (1000 * 60)) % 60;
        long hour = (duration / (1000 * 60 * 60)) % 24;

        return String.format("%02d:%02d:%02d", hour, minute, second);
    }

    /**
     * Carries the widget that was long-pressed to whatever handles the context menu.
     */
    public static class ShowcaseWidgetContextMenu implements ContextMenu.ContextMenuInfo{
        public ShowcaseWidget targetView;

        public ShowcaseWidgetContextMenu(ShowcaseWidget targetView)
        {
            this.targetView = targetView;
        }

    }

    /**
     * Triggers the same click listener as a tap, including the tutorial deferral and the no-clicks
     * notice.
     */
    public void playVideo(){
        rlMain.performClick();
    }

}
