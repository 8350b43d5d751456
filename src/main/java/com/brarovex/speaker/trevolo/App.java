/*
 * Application that keeps a static application Context and binds SpeakerService when the process
 * starts, exposing the binder to the rest of the app.
 */
package com.brarovex.speaker.trevolo;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

/*应用程序环境
*/
public class App extends Application {
    private static final String TAG = App.class.getSimpleName();
    private SpeakerService.SpeakerBinder mSpeakerBinder;
    /**
     * The binder arrives asynchronously, so getSpeakerBinder returns null until onServiceConnected
     * runs and again after the service disconnects.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mSpeakerBinder = (SpeakerService.SpeakerBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mSpeakerBinder = null;
        }
    };

    /**
     * Set in onCreate, so getContext returns null before the Application is created.
     */
    private static Context mContext;

    public static Context getContext() {
        return mContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        bindSpeakerService();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        unbindSpeakerService();
        Log.d(TAG, "onTerminate: 进程结束");
    }

    private void bindSpeakerService() {
        Intent intent = new Intent(this, SpeakerService.class);
        // BIND_AUTO_CREATE starts the service if it is not already running.
        bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
    }

    private void unbindSpeakerService() {
        // Uses the same connection object that was bound in onCreate.
        unbindService(mServiceConnection);
    }

    public SpeakerService.SpeakerBinder getSpeakerBinder() {
        return mSpeakerBinder;
    }

}
