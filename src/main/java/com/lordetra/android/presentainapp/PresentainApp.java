/*
 * Sets up process-wide services when the application starts, then hands them out through getters.
 * onCreate installs the security provider, starts Intercom, points the AQuery cache at external
 * storage, opens the database, initialises the preference and tutorial helpers and, on Android N
 * and later, registers a connectivity receiver. Only then does it publish the static instance and
 * bind the Faye service. The Faye service reference is filled in asynchronously by the connection
 * callback, so callers of getAppFayeService must handle null.
 */
package com.lordetra.android.presentainapp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.multidex.MultiDexApplication;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.lordetra.android.presentain.db.PresentainActiveRecordBase;
import com.lordetra.android.presentain.entities.SeminarEntity;
import com.lordetra.android.presentain.entities.ShowcaseEntity;
import com.lordetra.android.presentain.faye.AppFayeMonitor;
import com.lordetra.android.presentain.helpers.IntercomHelper;
import com.lordetra.android.presentain.helpers.PreferenceHelper;
import com.lordetra.android.presentain.helpers.TutorialHelper;
import com.lordetra.android.presentain.receivers.ConnectionReceiver;

import java.io.File;

import org.kroz.activerecord.ActiveRecordBase;
import org.kroz.activerecord.ActiveRecordException;
import org.kroz.activerecord.Database;
import org.kroz.activerecord.DatabaseBuilder;

public class PresentainApp extends MultiDexApplication {

    public static float APP_VER = 1.4f;

    private ActiveRecordBase mDatabase;

    /**
     * Assigned near the end of onCreate, so getInstance returns null to code running during the
     * earlier startup steps.
     */
    private static PresentainApp instance;

    private AppFayeMonitor mAppFayeService;
    /**
     * Holds the result of bindService so that unbinding is attempted only after a successful bind.
     */
    private boolean mAppFayeServiceBound = false;

    private ConnectionReceiver mConnectivityReceiver;

    public static PresentainApp getInstance() {
        return instance;
    }

    private AQuery aq;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Failures from Google Play services are only logged, and startup continues without
            // the updated provider.
            ProviderInstaller.installIfNeeded(getApplicationContext());
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
        IntercomHelper.initIntercom(this);
        File externalStorage = Environment.getExternalStorageDirectory();
        // Hidden folder on external storage used by AQuery as its cache directory.
        File cacheDir = new File(externalStorage, ".presentain");
        AQUtility.setCacheDir(cacheDir);
        initDatabase();
        PreferenceHelper.init(this);
        TutorialHelper.init(this);

        // From Android N onward, CONNECTIVITY_ACTION is delivered only to receivers registered at
        // runtime. The receiver is therefore registered on the application, where it lives as long
        // as the process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mConnectivityReceiver = new ConnectionReceiver();
            registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        aq = new AQuery(getApplicationContext());
        instance = this;
        // bind faye service
        bindAppFayeService();
    }

    private void bindAppFayeService() {
        // BIND_AUTO_CREATE creates the service if needed. The service object itself arrives later
        // through onServiceConnected.
        mAppFayeServiceBound = bindService(new Intent(this, AppFayeMonitor.class),
                mAppFayeServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindAppFayeService() {
        // Unbinding a connection that is not bound throws IllegalArgumentException, so the flag
        // guards the call.
        if (mAppFayeServiceBound) {
            unbindService(mAppFayeServiceConnection);
            mAppFayeServiceBound = false;
        }
    }

    /**
     * Faye service connection to interact with faye service's instance
     */
    private ServiceConnection mAppFayeServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The cast requires the service to return its LocalBinder, which works only for a
            // service running in the same process.
            mAppFayeService = ((AppFayeMonitor.LocalBinder) service)
                    .getService();
            mAppFayeService.setContext(getApplicationContext());
            mAppFayeService.setLoggingEnabled(false);

        }

        public void onServiceDisconnected(ComponentName className) {
            // Cleared so that getAppFayeService returns null until the service reconnects.
            mAppFayeService = null;
        }
    };

    /**
     * Gets the faye service associated with the app
     *
     * @return Returns the faye service or null if no service exists
     */
    public AppFayeMonitor getAppFayeService() {
        return mAppFayeService;
    }

    private void initDatabase() {
        DatabaseBuilder builder = new DatabaseBuilder("presentain.db");
        // Entity classes are registered on the builder before the database is opened.
        builder.addClass(SeminarEntity.class);
        builder.addClass(ShowcaseEntity.class);
        Database.setBuilder(builder);
        try {
            mDatabase = PresentainActiveRecordBase.open(this, "presentain.db", 1007);
        } catch (ActiveRecordException e) {
            // Only logged, so mDatabase stays null and getDatabase returns null afterwards.
            e.printStackTrace();
        }
    }

    public synchronized ActiveRecordBase getDatabase() {
        return mDatabase;
    }

    public AQuery getAQ(){
        return aq;
    }

}
