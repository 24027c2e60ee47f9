/*
 * Base for an ad source that keeps a list of loaded ads and tells registered listeners when the
 * ads arrive. A caller builds it from an activity, then calls setup to create a main-thread
 * handler and a background HandlerThread, then calls loadAds. A subclass fetches the ads, fills
 * mAdList and calls notifyAdsLoaded, which posts the listener callbacks onto the background
 * thread. release clears the listeners and stops that thread, and notifications are dropped until
 * setup runs again. Several behaviour methods here, such as loadAds, renderView and
 * notifyAdImpression, are empty hooks for subclasses.
 */
package com.privenex.tafad.providers;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.privenex.tafad.TafadUtil;
import com.privenex.tafad.ads.AdResource;
import com.privenex.tafad.ads.meta.AdMeta;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.types.WeakArrayList;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AdProvider {

    public static String TAG = AdProvider.class.getSimpleName();

    public static String PARAM_APP_ID = "appId";


    protected WeakArrayList<AdProviderListener> mListeners;

    /**
     * How many ads a subclass should fetch in one load; the default is 10, and
     * setRequestedAdsCount changes it.
     */
    protected int mRequestedAdsCount = 10;
    protected boolean mIsSetup;
    protected boolean mTestEnabled;

    /**
     * Cleared by release, and by notifyAdsLoaded when the provider is not set up.
     */
    protected boolean mIsLoading = false;
    protected boolean mAdsLoaded;
    protected List<String> mAllowedCategories;


    protected List<AdResource> mAdList;

    protected String mKey;
    protected Context mContext;
    /**
     * Only a weak reference to the activity is kept, while mContext holds the application context,
     * so the provider does not keep the activity alive.
     */
    protected WeakReference<Activity> mActivityPtr;

    protected Handler mUiHandler;
    protected Handler mBackgroundHandler;
    protected HandlerThread mBackgroundThread;

    protected AdMeta mAdMeta;

    protected int mPriority;

    /**
     * Chooses the field generateAdKey hashes: the target URL for PACKAGENAME, the icon URL
     * otherwise.
     */
    public interface IdType {
        int PACKAGENAME = 1;
        int ICON = 2;
    }

    public interface RenderMode {
        int NONE = 1;
        int CUSTOM = 2;
    }


    /**
     * Keeps the application context for long use and only a weak pointer to the activity; setup
     * must still be called before notifications are delivered.
     */
    public AdProvider(final Activity activity, String key, Map<String, String> settings) {
        mActivityPtr = new WeakReference<>(activity);
        mContext = activity.getApplicationContext();
        mKey = key;
        init();
    }

    /**
     * Puts the provider in a fresh, not-set-up state and gets its metadata from createAdMeta.
     * Because this runs inside the constructor, a subclass override of createAdMeta runs before
     * the subclass's own fields are initialised.
     */
    private void init() {
        mListeners = new WeakArrayList<>();
        mAdList = new ArrayList<AdResource>();
        mAllowedCategories = new ArrayList<>();
        mIsSetup = false;
        mTestEnabled = false;
        mAdsLoaded = false;
        mPriority=1;
        mAdMeta = createAdMeta();
    }


    /**
     * Must run before loading, because notifyAdsLoaded needs both mIsSetup and the background
     * handler made here; calling it again restarts the background thread.
     */
    public void setup(){
        mUiHandler = new Handler(Looper.getMainLooper());
        startBackgroundThread();
        mIsSetup = true;
    }

    /**
     * Clears the listeners before stopping the thread, so callbacks still queued on it find nobody
     * to notify.
     */
    public void release() {

        mListeners.clear();
        stopBackgroundThread();
        mIsLoading = false;
        mIsSetup = false;
        mTestEnabled = false;
    }

    public boolean isSetup() {
        return mIsSetup;
    }


    public void renderView(AdResource ad, AdViewHolder vh) {

    }

    /**
     * Releases what the provider bound to the given ad view holder.
     */
    public void releaseView(AdViewHolder vh) {

    }

    /**
     * Modes :
     *      None : the provider only returns data to be displayed your way
     *      Custom : the provider renders the ad into the views of an AdViewHolder
     * @return RenderMode
     */
    public int getRenderMode() {
        // The base provider only hands back data; a provider that renders ads itself returns
        // CUSTOM.
        return RenderMode.NONE;
    }

    /**
     * Amount of ads Module needs to fetch
     *
     * @param maxCount
     */
    public void setRequestedAdsCount(int maxCount) {
        mRequestedAdsCount = maxCount;
    }


    public void enableTest(boolean enabled) {
        mTestEnabled = enabled;
    }

    public int getIdType() {
        return IdType.PACKAGENAME;
    }

    public AdMeta getAdMeta() {
        return mAdMeta;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public String getKey() {
        return mKey;
    }

    public void setPriority(int priority) {
        mPriority = priority;
    }

    public int getPriority() {
        return mPriority;
    }
    public void loadAds(final String category) {

    }

     /**
     *
     * Called when a user clicked an ad item
     *
     */
    public void notifyAdClick(AdResource ad){

        // A click before setup or after release is ignored.
        if (!mIsSetup) return;
    }


    /**
     *
     * Called when the ad was seen by the user.
     *
     */
    public void notifyAdImpression(AdResource ad){

    }

    public void addListener(AdProviderListener listener){
         mListeners.addUnique(listener);
    }

    public void removeListener(AdProviderListener listener){
        mListeners.remove(listener);
    }


    public boolean areAdsLoaded(){
        return mAdsLoaded;
    }
    /**
     * Returns the live list, not a copy, so callers see any later changes the provider makes to
     * it.
     */
    public List<AdResource> getAds() {
        return mAdList;
    }


    public boolean supportsAppAds() {
        return false;
    }

    protected AdMeta createAdMeta() {
        return new AdMeta();
    }

    /**
     * The key is the md5 of "1", the provider key, the id type, the ad type and then either the
     * target URL or the icon URL. For example, with provider key "x", PACKAGENAME (1), ad type t
     * and URL "u", the text hashed is "1x1tu".
     */
    protected String generateAdKey(AdResource ad) {

        String eq = "1" + ad.getProviderKey();
        if (getIdType() == IdType.PACKAGENAME) {
            eq = eq + getIdType() + ad.getType() + ad.getTargetUrl();
            eq = TafadUtil.md5(eq);
        } else {
            eq = eq + getIdType() + ad.getType() + ad.getIconUrl();
            eq = TafadUtil.md5(eq);

        }

        return eq;
    }

    /**
     * Prefixes the package name with the Play Store details address.
     */
    protected String createUrlFromPackage(String packageName) {
        return "http://play.google.com/store/apps/details?id=" + packageName;
    }

    /**
     * Returns null once the activity has been collected, so callers must check.
     */
    protected Activity getActivity() {
        return mActivityPtr.get();
    }

    /**
    * Called by the ad implementation class when the ads data
     * is available and parsed.
    * */
    protected void notifyAdsLoaded() {
        // Before setup, or after release, there is no background handler, so the load is only
        // marked finished and no listener is told.
        if (!mIsSetup){
            mIsLoading = false;
            return;
        }

        LogHelper.log(TAG, "notifyAdsLoaded");
        // Listener callbacks run on the background thread, not the UI thread, so a listener that
        // touches views must post to the main thread itself.
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                for(AdProvider.AdProviderListener listener : mListeners){
                    listener.onAdsLoaded(AdProvider.this);
                }
            }
        });

    }



    private void startBackgroundThread() {

        // Stops any earlier thread first, so calling setup twice does not leave a second thread
        // running.
        if (mBackgroundThread != null)
            stopBackgroundThread();

        mBackgroundThread = new HandlerThread("Module Thread");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    /**
     * The handler check makes this do nothing before setup or after an earlier stop. On API 18 and
     * up, quitSafely lets messages already due run before the looper exits; older versions use
     * quit, which drops pending messages.
     */
    private void stopBackgroundThread() {
        if (mBackgroundHandler != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mBackgroundThread.quitSafely();
            } else {
                mBackgroundThread.quit();
            }

            try {
                mBackgroundThread = null;
                mBackgroundHandler = null;
            } catch (Exception e) {
                LogHelper.logx(e);
            }
        }


    }

    /**
     * Plain holder for the views that a CUSTOM-render provider fills in renderView and frees in
     * releaseView.
     */
    public static class AdViewHolder {
        public TextView headlineView;
        public TextView bodyView;
        public ImageView iconView;
        public View starRatingView;
        public View storeView;
        public View callToActionView;
        public View adView;
    }

    /**
     * Called once for each delivered notifyAdsLoaded, on the background thread, and passed the
     * provider that loaded the ads.
     */
    public interface AdProviderListener {
        public void onAdsLoaded(AdProvider AdProvider);
    }
}
