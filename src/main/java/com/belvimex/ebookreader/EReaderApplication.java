package com.belvimex.ebookreader;

import android.app.Application;
import android.content.Context;

/**
 * The application named in the manifest. Keeps the application context for code that has no
 * context of its own, such as the database's schema script reader.
 */
public class EReaderApplication extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
