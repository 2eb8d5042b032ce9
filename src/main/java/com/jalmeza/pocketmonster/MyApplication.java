/*
 * Sets up TalkingDataGA analytics when the app process starts, before any activity is created.
 */
package com.jalmeza.pocketmonster;

import android.app.Application;

import com.tendcloud.tenddata.TalkingDataGA;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Passing this Application as the context ties analytics to the process.
        TalkingDataGA.init(this, "YOUR_TALKINGDATA_APP_ID", "Google");

    }
}
