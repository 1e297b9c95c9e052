/*
 * Creates the app-wide singletons once per process in onCreate and exposes them statically, so
 * activities and fragments reach the preferences, the database and the BackOffice client without a
 * Context. It also starts the Twitter, Facebook and App Center SDKs.
 */
package pt.aldalor.encontrorenal2020;

import android.app.Application;
import android.content.SharedPreferences;

import com.facebook.FacebookSdk;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.twitter.sdk.android.core.TwitterCore;

import pt.aldalor.backend.database.DatabaseHelper;
import pt.aldalor.backend.services.BackOffice;

/**
 * The application: holds the app's preferences, its local database and the BackOffice client,
 * reached through App.instance (Kotlin) or App.getInstance() / App.Companion.getInstance() (Java).
 */
public class App extends Application {

    /**
     * Null until onCreate runs; every App.instance access elsewhere assumes the process has
     * already started.
     */
    public static App instance;

    public SharedPreferences preferences;
    public DatabaseHelper database;
    public BackOffice backOffice;

    public static App getInstance() {
        return instance;
    }

    public static final class Companion {
        public static App getInstance() {
            return instance;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the helpers are built, so code run from their constructors already finds
        // App.instance.
        instance = this;
        preferences = getSharedPreferences("APP_PREFERENCES", MODE_PRIVATE);
        database = new DatabaseHelper(this);
        backOffice = new BackOffice();
        TwitterCore.setBaseUrl(BuildConfig.TWITTER_API_URL);

        // The application id is set before sdkInitialize, so the SDK starts with it.
        FacebookSdk.setApplicationId(getString(R.string.facebook_app_id));
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppCenter.start(this, getString(R.string.appcenter_secret), Analytics.class);
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public DatabaseHelper getDatabase() {
        return database;
    }

    public BackOffice getBackOffice() {
        return backOffice;
    }
}
