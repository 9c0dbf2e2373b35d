/*
 * Sets up process-wide state at app start: the date-time, run-once and scheduled-job libraries,
 * vector drawable support, the list of offered translations, a shared app-focus provider and, on
 * Android 8.0 and later, a high-importance notification channel for reminders. It also sends the
 * base context and configuration changes through LocaleHelper so the chosen language is applied.
 */
package com.talvefen.liferpgmissions;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;

import com.evernote.android.job.JobManager;
import com.ixtalio.rxappfocus.AppFocusProvider;

import java.util.ArrayList;
import java.util.Locale;

import jonathanfinerty.once.Once;

import net.danlew.android.joda.JodaTimeAndroid;

public class LifeRPG extends MultiDexApplication {
    /**
     * Id the reminder channel is created with below; notifications posted to this channel must use
     * the same id.
     */
    public static final String CHANNEL_ID_REMINDERS = "CHANNEL_ID_REMINDERS";
    /**
     * Static and set in onCreate, so it is null until the application has been created.
     */
    public static AppFocusProvider mAppFocusProvider;
    /**
     * Locales offered as translations, filled in onCreate, which runs once per app process.
     */
    public static ArrayList<Locale> mAvailableTranslations = new ArrayList<>();
    private Locale mLocale = null;

    @Override
    public void onCreate() {
        super.onCreate();

        JodaTimeAndroid.init(this);
        Once.initialise(this);
        // Creates the job manager and registers ScheduledJobCreator as its source of jobs.
        JobManager.create(this).addJobCreator(new ScheduledJobCreator());

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        mAvailableTranslations.add(new Locale("en", "US")); // English
        mAvailableTranslations.add(new Locale("ru")); // Russian
        mAvailableTranslations.add(new Locale("es")); // Spanish
        mAvailableTranslations.add(new Locale("ko")); // Korean
        mAvailableTranslations.add(new Locale("pt", "BR")); // Portuguese
        mAvailableTranslations.add(new Locale("pl")); // Polish
        mAvailableTranslations.add(new Locale("it")); // Italian
        mAvailableTranslations.add(new Locale("zh", "CN")); // Chinese
        mAvailableTranslations.add(new Locale("fi")); // Finnish
        mAvailableTranslations.add(new Locale("fr")); // French
        mAvailableTranslations.add(new Locale("cs")); // Czech

        mAppFocusProvider = new AppFocusProvider(this);

        // When running on Android O or higher, need to create a notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.mission_reminders_notification_channel_title);
            String description = getString(R.string.mission_reminders_notification_channel_description);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(LifeRPG.CHANNEL_ID_REMINDERS, name, importance);
            channel.setDescription(description);
            channel.enableLights(true);
            channel.enableVibration(true);

            NotificationManager notificationManager = (NotificationManager) getSystemService
                    (Context.NOTIFICATION_SERVICE);
            // getSystemService can return null, in which case no channel is created.
            if (notificationManager != null)
                notificationManager.createNotificationChannel(channel);
        }
    }

    // Applies the saved locale to the base context
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Re-applies the locale that LocaleHelper reports after every configuration change, such
        // as rotation.
        LocaleHelper.setLocale(this, LocaleHelper.getLocale(this));
    }
}
