/*
 * Lists, per profile, the showcases saved in the local database and lets the user open or delete
 * them. A GetDataTask runs refresh in the background: collectUserFiles asks PresentainApi for the
 * profiles, loads each profile's showcase entities and merges them into a map keyed by display
 * name. updateUi then hands the resulting list to the UI thread, which sets a new adapter and
 * toggles the loading and empty views. The task runs at creation, on each DONE_UPLOADING broadcast
 * received while the screen is resumed, and after a deletion. Deleting removes a user's seminar
 * folders and database rows, but not those of the current database user.
 */
package com.lordetra.android.presentain.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lordetra.android.presentain.activities.BaseListActivity;
import com.lordetra.android.presentain.adapters.Category;
import com.lordetra.android.presentain.adapters.EasyListAdapter;
import com.lordetra.android.presentain.constants.Constants;
import com.lordetra.android.presentain.constants.VarConst;
import com.lordetra.android.presentain.db.DBHelper;
import com.lordetra.android.presentain.entities.SeminarEntity;
import com.lordetra.android.presentain.entities.ShowcaseEntity;
import com.lordetra.android.presentain.helpers.PreferenceHelper;
import com.lordetra.android.presentain.helpers.PresentainApi;
import com.lordetra.android.presentain.objects.Profile;
import com.lordetra.android.presentain.objects.ProfilesCollection;
import com.lordetra.android.presentainapp.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class UsersFilesActivity extends BaseListActivity implements AdapterView.OnItemClickListener {

    /**
     * Rows shown by the adapter; only ever replaced as a whole on the UI thread in updateUi, never
     * edited in place.
     */
    private ArrayList<UserFilesHolder> usersList;
    UserFilesCollection collection;
    EasyListAdapter adapter;

    /**
     * Reloads the list on each DONE_UPLOADING broadcast; since it is registered only between
     * onResume and onPause, it fires only while the screen is in the foreground.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            new GetDataTask().execute();

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.users_files);

        setDisplayHomeAsUpEnabled(true);

        // Resets VarConst._Seminar and VarConst._Showcase to null before the list loads.
        VarConst._Seminar = null;
        VarConst._Showcase = null;

        new GetDataTask().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter("com.lordetra.android.presentain.DONE_UPLOADING");
        // Registered here and unregistered in onPause, so the two calls always pair up;
        // unregisterReceiver throws for a receiver that is not registered.
        registerReceiver(mReceiver, intentFilter);
    }

    @Override
    protected String getScreenName() {
        return "User files";
    }

    @Override
    public void updateFontsOnView() {
    }

    @Override
    public void onPause() {
        super.onPause();

        unregisterReceiver(mReceiver);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.list_context_menu, menu);

        // The shared context menu layout also holds rename and upload, which are hidden here;
        // delete is handled in onContextItemSelected.
        menu.findItem(R.id.cm_rename).setVisible(false);
        menu.findItem(R.id.cm_upload).setVisible(false);

        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        boolean isResultSet;
        // The menu position indexes usersList directly, which matches because the adapter's
        // getItem reads the same list.
        int index = info.position;

        switch (item.getItemId()) {
            case R.id.cm_delete:
                isResultSet = true;
                UserFilesHolder userFiles = usersList.get(index);
                deleteFilesChecker(userFiles.dbUserName);
                break;
            default:
                isResultSet = super.onContextItemSelected(item);
        }

        return isResultSet;
    }

    // PRIVATE HELPERS
    private void refresh() {
        // Runs on GetDataTask's worker thread: the network and database calls happen in
        // collectUserFiles, and updateUi posts the view changes to the UI thread.
        collectUserFiles();
        updateUi();
    }

    private void collectUserFiles() {
        // A fresh collection on every pass, so rows of deleted users do not remain.
        collection = new UserFilesCollection();

        ProfilesCollection profilesCollection = PresentainApi.getProfiles();
        // Null when the profiles request fails (offline, say); the list is empty then.
        if (profilesCollection == null) {
            return;
        }
        for (Profile profile : profilesCollection.getProfiles()) {
            String dbUserName;
            List<ShowcaseEntity> list;

            // For the profile whose owner type is "User", showcases are read under the current
            // database user name, which also becomes the row's dbUserName; other profiles use
            // their own name for both. The displayed username is the profile name in both
            // branches.
            if (profile.getOwnerType().equals("User")) {
                dbUserName = PreferenceHelper.getCurrentDBUserName();
                list = PresentainApi.getShowcaseEntitiesFromDB(this, dbUserName);
            } else {
                dbUserName = profile.getName();
                list = PresentainApi.getShowcaseEntitiesFromDB(this, profile.getName());
            }

            // Profiles with no saved showcases get no row. The last entry's saved time becomes the
            // row's last update; three entities, for example, give a count of 3 and the third
            // one's time.
            if (list != null && list.size() > 0) {
                collection.add(new UserFilesHolder(dbUserName, profile.getName(),
                        list.get(list.size() - 1).getSavedTime(), list.size()));
            }
        }
    }

    private void updateUi() {
        // This call and the runnable below are both posted with runOnUiThread from the worker
        // thread, so they run on the UI thread in that order: indicator first, then the new list.
        showLoadingIndicator();

        // The adapter reads usersList, so the list is replaced on the UI thread only.
        final ArrayList<UserFilesHolder> items = collection.getItems();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                usersList = items;
                // A new adapter is set on every refresh, and it becomes the adapter field that
                // onItemClick reads.
                getListView().setAdapter(getAdapter());
                getListView().setOnItemClickListener(UsersFilesActivity.this);
                registerForContextMenu(getListView());

                hideLoadingIndicator();

                // hideLoadingIndicator has just hidden the empty view, so it reappears only when
                // there are no rows.
                if (usersList == null || usersList.size() == 0)
                    showEmptyView();
                else
                    hideEmptyView();
            }
        });
    }

    /**
     * Builds an adapter whose count and items are read from usersList each time they are asked
     * for, not copied.
     */
    protected ListAdapter getAdapter() {
        //store the adapter for callback onItemClick()
        adapter = new EasyListAdapter(this) {

            @Override
            public UserFilesHolder getItem(int position) {
                return usersList.get(position);
            }

            @Override
            public int getCount() {
                return usersList.size();
            }

            @Override
            protected View inflateItem(int position, View convertView, ViewGroup parent) {
                UserFilesHolder userFilesData = usersList.get(position);

                // A new row view is inflated for every position, and convertView is not reused;
                // the per-row delete icon is hidden, with deletion offered through the context
                // menu instead.
                View view = getLayoutInflater().inflate(R.layout.list_item_seminar, null);

                SeminarViewHolder holder = new SeminarViewHolder();

                holder.username = (TextView) view.findViewById(R.id.uf_username);
                holder.showcases = (TextView) view.findViewById(R.id.uf_showcases);
                holder.last_update = (TextView) view.findViewById(R.id.uf_last_update);
                holder.delete = (ImageView) view.findViewById(R.id.delete);

                holder.username.setText(userFilesData.username);
                holder.showcases.setText(String.valueOf(userFilesData.showcasesCount));
                holder.last_update.setText(getString(R.string.last_update) + " " + userFilesData.last_update);

                holder.delete.setVisibility(View.GONE);

                return view;
            }

            class SeminarViewHolder {
                TextView showcases;
                TextView username;
                TextView last_update;
                ImageView delete;
            }

        };

        return adapter;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

        // The row's dbUserName, not the shown name, is passed on, since that is the name its
        // showcases were loaded under.
        UserFilesHolder user = (UserFilesHolder) adapter.getItem(position);

        Intent intent = new Intent(UsersFilesActivity.this, AllSessionsActivity.class);
        intent.putExtra("username_files", user.dbUserName);

        startActivity(intent);
    }

    /**
     * Each view is looked up and null-checked, so this and the other visibility helpers skip any
     * id missing from the layout.
     */
    private void hideLoadingIndicator() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View v;

                v = findViewById(R.id.loading_indicator);
                if (v != null)
                    v.setVisibility(View.GONE);

                v = findViewById(R.id.pull_refresh_list);
                if (v != null)
                    v.setVisibility(View.VISIBLE);

                v = findViewById(R.id.empty_view);
                if (v != null)
                    v.setVisibility(View.GONE);
            }
        });
    }

    public void showLoadingIndicator() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View v;

                v = findViewById(R.id.loading_indicator);
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                    // bringToFront keeps the indicator drawn above its sibling views.
                    v.bringToFront();
                }

                v = findViewById(R.id.pull_refresh_list);
                if (v != null)
                    v.setVisibility(View.GONE);

                v = findViewById(R.id.empty_view);
                if (v != null)
                    v.setVisibility(View.GONE);
            }
        });
    }

    private void showEmptyView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View v;

                v = findViewById(R.id.loading_indicator);
                if (v != null)
                    v.setVisibility(View.GONE);

                v = findViewById(R.id.empty_view);
                if (v != null)
                    v.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideEmptyView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View v;

                v = findViewById(R.id.loading_indicator);
                if (v != null)
                    v.setVisibility(View.GONE);

                v = findViewById(R.id.empty_view);
                if (v != null)
                    v.setVisibility(View.GONE);
            }
        });
    }

    // Class for collecting files of user in case if there are several shows for 1 user.
    private class UserFilesCollection {
        /**
         * Keyed by the display username, so profiles sharing a name collapse into one row.
         */
        HashMap<String, UserFilesHolder> map = new HashMap<>();

        public UserFilesCollection() {

        }

        public void add(UserFilesHolder uFHolder) {
            // A second holder with the same display name is merged into the stored one: counts add
            // up, the later timestamp wins, and the first holder's dbUserName is kept. For
            // example, 2 showcases merged with 3 give a row of 5.
            if (map.containsKey(uFHolder.username)) {
                UserFilesHolder currentHolder = map.get(uFHolder.username);

                // The pattern is day, short month name, year, a semicolon, then the time; this
                // constructor uses the default locale for the month names.
                SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy; HH:mm:ss");
                try {
                    Date prev_date = formatter.parse(currentHolder.last_update);

                    if (uFHolder.last_update != null) {
                        Date date = formatter.parse(uFHolder.last_update);

                        if (date != null && date.after(prev_date))
                            currentHolder.last_update = uFHolder.last_update;
                    }
                } catch (ParseException e) {
                    // save record without filling last update.
                }

                currentHolder.showcasesCount += uFHolder.showcasesCount;
            } else {
                // The first holder for a name is stored only with a positive count.
                // collectUserFiles always passes at least 1.
                if (uFHolder.showcasesCount > 0)
                    map.put(uFHolder.username, uFHolder);
            }
        }

        public ArrayList<UserFilesHolder> getItems() {
            // Copies the values into a new list; HashMap keeps no order, so rows come out in no
            // fixed order.
            return new ArrayList<>(map.values());
        }
    }

    // Summary of one user's saved files: names, last update and number of showcases
    private class UserFilesHolder {
        String dbUserName;
        String username;
        String last_update;
        int showcasesCount;

        public UserFilesHolder(String dbUserName, String username, String last_update, int showcasesCount) {
            this.dbUserName = dbUserName;
            this.username = username;
            this.last_update = last_update;
            this.showcasesCount = showcasesCount;
        }
    }

    private void deleteFilesChecker(final String username) {
        sendEvent(Category.USER_FILES, "remove_user");
        // The current user's row carries the current database user name as its dbUserName, so that
        // row is refused with a toast and only other users reach the confirm dialog.
        if (PreferenceHelper.getCurrentDBUserName().equals(username)) {
            Toast.makeText(UsersFilesActivity.this, getString(R.string.ufa_del_cur_user), Toast.LENGTH_SHORT).show();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.delete_title)
                    .setMessage(getString(R.string.delete_main_text) + "\n" + username)
                    .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            deleteUserFiles(username);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }
    }

    private void deleteUserFiles(String username) {
        // Seminars are fetched before anything is deleted, because their ids are needed to find
        // each folder and its showcase rows; the seminar rows themselves go last, after the loop.
        List<SeminarEntity> seminars = DBHelper.getInstance(this).getSeminarsByUsername(username);

        for (SeminarEntity seminar : seminars) {
            // The path is built by plain concatenation, so OUTPUT_DIR must end with a separator
            // for this to point inside it.
            File file = new File(Constants.OUTPUT_DIR + seminar.getSeminarId());
            if (file.exists()) {
                UsersFilesActivity.this.deleteDir(file);
            }

            // Delete the seminar's showcases from DB
            DBHelper.getInstance(this).deleteShowcaseBySeminarId(seminar.getSeminarId());
        }

        // Delete the user's seminars from DB
        DBHelper.getInstance(this).deleteSeminarByUsername(username);

        // Empties the cached VarConst seminar collection so it no longer holds the deleted
        // seminars.
        if (VarConst._dbSemECollection != null) {
            VarConst._dbSemECollection.clear();
        }

        // Called from the dialog on the UI thread; the reload itself runs in the background task.
        new GetDataTask().execute(); // refresh list
    }

    /**
     * Deletes children depth-first because File.delete fails on a non-empty directory. Child
     * failures are ignored, and the return value reflects only the top directory's delete.
     */
    private boolean deleteDir(File dirPath) {
        String[] list = dirPath.list();
        for (int i = 0; i < list.length; i++) {
            File file = new File(dirPath, list[i]);
            if (file.isDirectory()) {
                deleteDir(file);
            }
            file.delete();
        }
        return dirPath.delete();
    }

    /**
     * All work is in doInBackground; refresh posts its own UI updates, so onPostExecute adds
     * nothing.
     */
    private class GetDataTask extends AsyncTask<Void, Void, Void> {


        @Override
        protected Void doInBackground(Void... params) {
            refresh();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

        }
    }
}
