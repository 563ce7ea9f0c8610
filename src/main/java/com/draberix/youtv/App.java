/*
 * Holds the process-wide services: a Retrofit client built on first use and the one ApiService
 * made from it, an Otto bus, an analytics tracker, and settings kept in the default
 * SharedPreferences. onCreate must run first, since it sets the static instance and the
 * preferences that every getter and static helper reads. The stored auth token ties the parts
 * together: withToken reads it for each outgoing request, isLoggedIn tests it, and setAuthToken
 * and clearLogin change it and then post a LoginStateChangeEvent on the bus. The many alias
 * getters all return the same shared objects.
 */
package com.draberix.youtv;

import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.draberix.youtv.download.LoginStateChangeEvent;
import com.draberix.youtv.models.Quality;
import com.draberix.youtv.services.ApiService;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.otto.Bus;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The application: one Retrofit client for the service's API, one event bus, one analytics
 * tracker, and the stored log-in and download settings. The API's address is the setting
 * "api_base_url" in the default preferences, with R.string.api_base_url as its default; the
 * genre pictures' host is the setting "image_base_url", with R.string.image_base_url.
 */
public class App extends BaseApplication {
    public static final String PREF_BASE_URL = "api_base_url";
    public static final String PREF_IMAGE_BASE_URL = "image_base_url";
    private static final String PREF_AUTH_TOKEN = "auth_token";
    private static final String PREF_AUTO_DOWNLOAD = "auto_download";
    private static final String PREF_PREFERRED_QUALITY = "preferred_quality";
    /**
     * Installer package that getStore compares with; any other installer, including none, counts
     * as google.
     */
    private static final String AMAZON_INSTALLER = "com.amazon.venezia";

    /**
     * Set in onCreate; the static helpers dereference it, so calling them before onCreate throws
     * NullPointerException.
     */
    private static App instance;

    /**
     * One bus for the whole process; Otto's Bus built with no arguments insists on the main
     * thread, so setAuthToken and clearLogin must be called from it.
     */
    private final Bus bus = new Bus();
    private SharedPreferences prefs;
    /**
     * Its base URL is read from the preferences once, when it is built, so a later change of
     * api_base_url takes effect only in a new process.
     */
    private Retrofit retrofit;
    private ApiService apiService;
    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * Built on first use. Every request carries the token stored when it was enqueued or executed,
     * when there is one: the log-out call, enqueued just before the token is cleared, still has it.
     */
    public synchronized Retrofit getRetrofit() {
        // The method is synchronized, so two threads asking at once still share one client.
        if (retrofit == null) {
            Handler mainThread = new Handler(Looper.getMainLooper());
            OkHttpClient client = new OkHttpClient();
            // The naming policy maps JSON keys such as first_name to fields such as firstName, and
            // dates are parsed with a numeric zone offset such as +0100.
            Gson gson = new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                    .create();
            retrofit = new Retrofit.Builder()
                    .baseUrl(prefs.getString(PREF_BASE_URL, getString(R.string.api_base_url)))
                    // Retrofit asks for the OkHttp call on enqueue or execute, on the caller's thread.
                    .callFactory(request -> client.newCall(withToken(request)))
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    // Answers reach the callbacks on the main thread, as Retrofit does on Android.
                    .callbackExecutor(mainThread::post)
                    .build();
        }
        return retrofit;
    }

    /**
     * Called by the call factory once per call, so a log-in or log-out applies without rebuilding
     * the client. With token abc the copy gains the header Authorization: Token abc, and with no
     * token the request passes unchanged.
     */
    private Request withToken(Request request) {
        String token = prefs.getString(PREF_AUTH_TOKEN, null);
        return token == null ? request : request.newBuilder().header("Authorization", "Token " + token).build();
    }

    /**
     * getRetrofit locks the same object, and Java monitors are reentrant, so the nested call can't
     * deadlock.
     */
    public synchronized ApiService getApiService() {
        if (apiService == null) {
            apiService = getRetrofit().create(ApiService.class);
        }
        return apiService;
    }

    /**
     * getApi, getAuthApi, getUserApi, getFiltersApi and getBroadcastService all return this same
     * ApiService instance.
     */
    public ApiService getApi() {
        return getApiService();
    }

    public ApiService getAuthApi() {
        return getApiService();
    }

    public ApiService getUserApi() {
        return getApiService();
    }

    public ApiService getFiltersApi() {
        return getApiService();
    }

    public ApiService getBroadcastService() {
        return getApiService();
    }

    public Bus getBus() {
        return bus;
    }

    public Bus getEventBus() {
        return bus;
    }

    /**
     * Created once, with the tracking id from the resources.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
        }
        return tracker;
    }

    public Tracker getDefaultTracker() {
        return getTracker();
    }

    @Override
    public boolean isLoggedIn() {
        // Being logged in only means that some token is stored; its value is not checked.
        return prefs.getString(PREF_AUTH_TOKEN, null) != null;
    }

    public boolean isSignedIn() {
        return isLoggedIn();
    }

    /**
     * Stores the token of a log-in and tells the bus that the log-in state changed.
     */
    public void setAuthToken(String token) {
        // apply writes to disk later but updates the in-memory values at once, so isLoggedIn and
        // the next request already see the token when the event is posted.
        prefs.edit().putString(PREF_AUTH_TOKEN, token).apply();
        bus.post(new LoginStateChangeEvent());
    }

    public void clearLogin() {
        // After the key is removed, getString falls back to null, which both isLoggedIn and
        // withToken read as logged out.
        prefs.edit().remove(PREF_AUTH_TOKEN).apply();
        bus.post(new LoginStateChangeEvent());
    }

    public boolean isAutoDownloadEnabled() {
        // Off until it is set; isArchiveDownloadEnabled and isDownloadEnabled read this same flag.
        return prefs.getBoolean(PREF_AUTO_DOWNLOAD, false);
    }

    public boolean isArchiveDownloadEnabled() {
        return isAutoDownloadEnabled();
    }

    public boolean isDownloadEnabled() {
        return isAutoDownloadEnabled();
    }

    public void setAutoDownloadEnabled(boolean enabled) {
        prefs.edit().putBoolean(PREF_AUTO_DOWNLOAD, enabled).apply();
    }

    public Quality getPreferredQuality() {
        // Returns HD when nothing is stored; a stored name that is no Quality constant makes
        // valueOf throw IllegalArgumentException.
        return Quality.valueOf(prefs.getString(PREF_PREFERRED_QUALITY, Quality.HD.name()));
    }

    public void setPreferredQuality(Quality quality) {
        // Stores the enum's name, which getPreferredQuality turns back with valueOf, so renaming a
        // constant leaves older stored values unreadable.
        prefs.edit().putString(PREF_PREFERRED_QUALITY, quality.name()).apply();
    }

    /**
     * Downloads go to the shared storage, so they are offered only while it is mounted.
     */
    public boolean canDownload() {
        // Checked at each call, so the answer follows the storage as it is mounted or unmounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The device's Android id. (Context.getDeviceId, an instance method since API 34, takes the
     * plain name.)
     */
    public static String getDeviceIdentifier() {
        return Settings.Secure.getString(instance.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The host the genre pictures come from, ending in "/".
     */
    public static String getImageBaseUrl() {
        // Read at every call, so a changed setting applies at once, unlike the API's base URL.
        return instance.prefs.getString(PREF_IMAGE_BASE_URL, instance.getString(R.string.image_base_url));
    }

    /**
     * "amazon" when the Amazon app store installed the app, else "google".
     */
    public static String getStore() {
        // The installer name is null when no store installed the app, so equals fails and the
        // answer is google.
        String installer = instance.getPackageManager().getInstallerPackageName(instance.getPackageName());
        return AMAZON_INSTALLER.equals(installer) ? "amazon" : "google";
    }

    /**
     * The store the app came from, sent with a new account.
     */
    public static String getReferrer() {
        return getStore();
    }
}
