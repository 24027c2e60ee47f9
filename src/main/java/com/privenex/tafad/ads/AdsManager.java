/*
 * Coordinates ad loading across registered providers, optional approval through a server and a
 * local repository, and delivery through a shared pool. setup(adServer) starts the background
 * thread and sets the setup flag. loadAds then asks each provider for ads, and once every
 * registered provider has answered through mAdProviderListener, the combined list goes to
 * onAdsApproved either directly or through validateAds and processApprovals. onAdsApproved fills
 * and re-sorts the pool and notifies listeners on the background thread. Almost every entry point
 * returns early while the setup flag is false, which lets release silence late provider and server
 * callbacks.
 */
package com.privenex.tafad.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.privenex.tafad.providers.AdProvider;
import com.privenex.tafad.server.AdServer;
import com.privenex.tafad.server.SettingsRessource;
import com.privenex.tafad.settings.AdProviderResource;
import com.privenex.tafad.settings.SettingsManager;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.types.WeakArrayList;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdsManager {

    public static String TAG = AdsManager.class.getSimpleName();

    public static int ERROR_PROVIDERS_LOADING_FAILED = 1;
    public static int ERROR_ADS_VALIDATION_FAILED = 2;
    static int STATE_IDLE = 0;
    static int STATE_READY = 1;
    static int STATE_LOADING_PROVIDERS = 2;
    static int STATE_LOADING_ADS = 3;
    static int STATE_VALIDATING_ADS = 4;

    /**
     * Thread and handlers are static, so all instances share them; setup on any instance stops the
     * current thread and starts a new one, and release on any instance stops it.
     */
    protected static HandlerThread mBackgroundThread;
    protected static Handler mBackgroundHandler;
    protected static Handler mUiHandler;
    /**
     * Receives each provider's load result. Ads are kept both in a flat list and grouped by
     * provider key; since the group map is keyed, a provider that reports twice still counts once
     * toward completion.
     */
    AdProvider.AdProviderListener mAdProviderListener  = new AdProvider.AdProviderListener() {
        @Override
        public void onAdsLoaded(AdProvider provider) {
            if (!mIsSetup.get()) {
                return;
            }
            LogHelper.log(TAG, "onAdsLoaded");
            // A provider that reports again replaces its ads in the flat list too.
            for (AdResource ad : mLoadedAds) {
                if (provider.getKey().equals(ad.getProviderKey())) {
                    mLoadedAds.remove(ad);
                }
            }
            mLoadedAds.addAll(provider.getAds());
            mGroupedLoadedAds.put(provider.getKey(), provider.getAds());
            // Completion means one group per registered provider: with three providers, the first
            // two reports give sizes 1 and 2 and nothing happens, and the third gives 3, so the
            // whole flat list is approved or validated. A provider reporting an empty list still
            // counts.
            if (mGroupedLoadedAds.size() == mAdProviders.size()) {
                List<AdResource> ads = getLoadedAds();
                if (mIgnoreValidation) {
                    onAdsApproved(ads);
                }
                else {
                    validateAds(ads);
                }
            }

        }
    };
    protected WeakArrayList<Listener> mListeners;
    private Context mContext;
    private AdServer mAdServer;
    private Map<String, AdProvider> mAdProviders;
    private AtomicBoolean mIsSetup = new AtomicBoolean(false);
    private int mState;
    private boolean mIgnoreValidation;
    private Repo mRepo;
    private SettingsManager mSettingsManager;
    protected WeakReference<Activity> mActivityPtr;
    private List<AdResource> mLoadedAds;
    private AdsPool mAdsPool;
    private Map<String, List<AdResource>> mGroupedLoadedAds;


    /**
     * Keeps only a weak reference to the activity and uses the application context for settings
     * and repo; the manager does nothing useful until setup succeeds.
     */
    public AdsManager(Activity activity) {

        mActivityPtr = new WeakReference<Activity>(activity);
        mContext = activity.getApplicationContext();
        mListeners = new WeakArrayList<>();
        mAdProviders = new ConcurrentHashMap<>();
        mGroupedLoadedAds = new ConcurrentHashMap<>();
        mLoadedAds = new CopyOnWriteArrayList<>();
        mAdsPool = new AdsPool();
        mSettingsManager = new SettingsManager(mContext);
        mRepo = new Repo(mContext);
        mIsSetup = new AtomicBoolean(false);
        mIgnoreValidation = false;
        mState = STATE_IDLE;
    }


    /**
     * Registers the provider with both this manager and the pool, which needs it for priority
     * sorting, sets it up if needed and attaches the shared listener. A provider with an already
     * used key replaces the earlier one in both maps.
     */
    public void addAdProvider(AdProvider adProvider) {
        mAdProviders.put(adProvider.getKey(), adProvider);
        mAdsPool.addProvider(adProvider);
        if (!adProvider.isSetup()) {
            adProvider.setup();
        }
        adProvider.addListener(mAdProviderListener);
    }

    /**
     * Detaches the listener and drops the provider from this manager, which lowers the provider
     * count onAdsLoaded waits for; the pool keeps its registration until release resets it.
     */
    public void removeAdProvider(AdProvider adProvider) {
        adProvider.removeListener(mAdProviderListener);
        mAdProviders.remove(adProvider.getKey());
    }

    public void setIgnoreValidation(boolean toggle) {
        mIgnoreValidation = toggle;
    }

    /**
     * Tasks are dropped without notice before setup, after release, or when no background handler
     * exists.
     */
    public synchronized void post(Runnable task) {
        if (!mIsSetup.get()) {
            return;
        }
        if (mBackgroundHandler != null) {
            mBackgroundHandler.post(task);
        }
    }

    /**
     * The thread and UI handler are created before the server call, so if server setup throws, the
     * error is only logged, the flag stays false and every gated method keeps returning early.
     */
    public synchronized void setup(AdServer adServer) {

        startBackgroundThread();
        mUiHandler = new Handler(Looper.getMainLooper());

        try {
            mAdServer = adServer;
            mAdServer.setup();
            updateState(STATE_READY);
            mIsSetup.set(true);

        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }


    public synchronized void release() {

        // The flag is cleared first so that provider and server callbacks still in flight return
        // early instead of touching the cleared collections.
        mIsSetup.set(false);
        updateState(STATE_IDLE);

        try {

            // Listeners go first, so notifications already queued on the background thread iterate
            // an empty list.
            mListeners.clear();

            for(AdProvider provider : mAdProviders.values()){
                provider.release();
            }

            if (mAdServer != null) {
                mAdServer.release();
            }
            mAdServer = null;
            mAdProviders.clear();

            mAdsPool.reset();
            mGroupedLoadedAds.clear();  
            mLoadedAds.clear();

        } catch (Exception e) {
            LogHelper.logx(e);
        }

        stopBackgroundThread();
    }

    public void setSettingsCacheTimeout(long timeout){
        mSettingsManager.setSettingsCacheTime(timeout);
    }

    public void setAdsCacheTimeout(long timeout){
        mSettingsManager.setAdsCacheTimeout(timeout);
    }


    /**
     * Posts onEnabledProvidersReceived with a null list to listeners and returns to READY right
     * away, without contacting the server.
     */
    public synchronized void loadProviders() {

        try {
            if (!mIsSetup.get()) {
                return;
            }

            updateState(STATE_LOADING_PROVIDERS);
            notifyOnEnabledProvidersReceived(null);

            updateState(STATE_READY);

        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }


    /**
     * The pool's live sorted list, so its contents change when later loads re-sort.
     */
    public List<AdResource> getApprovedAds() {
        return mAdsPool.getSortedAds();
    }


    public List<AdResource> getLoadedAds() {
        return mLoadedAds;
    }
    /**
     * Returns the stored per-provider list itself, or a new empty list for a key that has not
     * reported in the current load.
     */
    public List<AdResource> getLoadedAds(String providerKey){
        return mGroupedLoadedAds.containsKey(providerKey)
                ? mGroupedLoadedAds.get(providerKey)
                : new CopyOnWriteArrayList<>();
    }

    public AdProvider getProvider(String key){
        return mAdProviders.get(key);
    }
    public List<AdProvider> getProviders() {
        return new CopyOnWriteArrayList<>(mAdProviders.values());
    }
    public int getProvidersCount() {
        return mAdProviders.size();
    }

    public void addListener(Listener listener) {
        mListeners.addUnique(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }


    /**
     * Each provider receives the entry for its own key from the map, or null when the map has
     * none. The pool is not cleared here, so ads approved in earlier loads stay available and new
     * ones are merged by key. With no providers, listeners are told ads are ready at once, since
     * no provider callback would complete the load.
     */
    public synchronized void loadAds(Map<String, String> mapAppKeysByProvider) {

        try {
            if (!mIsSetup.get()) {
                return;
            }

            updateState(STATE_LOADING_ADS);
            LogHelper.log(TAG, "loadAds ");
            if (mAdProviders.size() == 0) {
                updateState(STATE_READY);
                notifyAdsReady();
            }
            mGroupedLoadedAds.clear();
            mLoadedAds.clear();
            for (AdProvider adProvider : mAdProviders.values()) {
                LogHelper.log(TAG, "loadAds from provider " + adProvider.getKey());
                adProvider.loadAds(mapAppKeysByProvider.get(adProvider.getKey()));
            }


        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }

    public boolean areAdsAvailable(){
        return mAdsPool.getSortedAds().size() > 0;
    }

    public AdServer getServer(){
        return mAdServer;
    }

    public AdResource getNextAd(){
        return mAdsPool.getNextAd();
    }

    public List<AdResource> getNextAds(int count){
        return mAdsPool.getNextAds(count);
    }

    /**
     * Searches the pool's grouped ads in order and returns the first whose key matches, or null.
     */
    public AdResource findAd(String key){
        AdResource ad = null;
        for (AdResource adResource : mAdsPool.getAds()) {
            if (adResource.getKey().equals(key)) {
                ad = adResource;
                break;
            }
        }
        return ad;
    }


    private void processSettings(final SettingsRessource settings){

    }

    private void updateState(int newState){
        mState = newState;
    }

    private Activity getActivity(){
        return mActivityPtr.get();
    }


    /**
     * Asks the repo which ads still need approval. An empty selection means every ad is approved
     * locally. A partial one delivers the approved ads at once and again after the server replies,
     * which works because the pool ignores keys it already holds per provider. On server failure
     * every selected key gets a synthesized approval with value 1 before the error is reported.
     */
    private synchronized void validateAds(final List<AdResource> ads) {
        try {
            if (!mIsSetup.get()) {
                return;
            }

            final List<AdSelectionResource> selection = mRepo.getSelectionForApproval(ads);
            // all ads are approved
            if (selection.size() == 0) {
                onAdsApproved(mRepo.getApprovedAds(ads));
            }
            else {
                // processing approved ones
                if (selection.size() < ads.size()) {
                    onAdsApproved(mRepo.getApprovedAds(ads));
                }
                // processing un approved ones
                mAdServer.validateAds(selection, new AdServer.ServerCallback<List<ApprovalResource>>() {
                    @Override
                    public void onResult(boolean success, List<ApprovalResource> result) {

                        // The server reply can arrive after release, so the flag is checked again
                        // here.
                        if (!mIsSetup.get()) {
                            return;
                        }

                        if (success) {
                            processApprovals(ads, selection, result);
                        }
                        else {
                            List<ApprovalResource> approvalResources = new CopyOnWriteArrayList<>();
                            for (int i = 0; i < selection.size(); i++) {
                                ApprovalResource approvalResource = new ApprovalResource(selection.get(i).getKey(),
                                        1);
                                approvalResources.add(approvalResource);
                            }
                            processApprovals(ads, selection, approvalResources);
                            notifyError(ERROR_ADS_VALIDATION_FAILED);

                        }
                    }
                });
            }

        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }

    /**
     * Applies server approvals to the repo, then delivers whatever the repo now reports as
     * approved. Selected ads with no approval carrying their key are registered with the server
     * without a callback: with selection A, B, C and approvals for A and C, only B is registered.
     * After a server failure every selected key has an approval, so nothing is registered.
     */
    private synchronized void processApprovals( final List<AdResource> ads,  List<AdSelectionResource> selection,  List<ApprovalResource> approvals   ) {


        try {
            if (!mIsSetup.get()) {
                return;
            }

            LogHelper.log(TAG, "processApprovals " + approvals.size());

            List<AdResource> adsToRegister = new CopyOnWriteArrayList<>();
            // Key lookup for the selected ads; if two ads share a key, the later one wins.
            Map<String, AdResource> mapAds = new ConcurrentHashMap<>();
            for(AdResource adResource : ads){
                mapAds.put(adResource.getKey(), adResource);
            }

            boolean foundIt;
            for(AdSelectionResource adSelectionResource : selection){
                foundIt = false;
                for(ApprovalResource approvalResource : approvals){
                    if(approvalResource.getKey().equals(adSelectionResource.getKey())){
                        foundIt = true;
                        break;
                    }
                }
                if(!foundIt){
                    adsToRegister.add(mapAds.get(adSelectionResource.getKey()));
                }
            }



            mRepo.updateApprovals(approvals);
            onAdsApproved(mRepo.getApprovedAds(ads));

            if(adsToRegister.size() > 0){
                mAdServer.registerAds(adsToRegister, null);
            }



        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }


    /**
     * Adds each ad to the pool, which skips keys its provider group already holds, then rebuilds
     * the sorted order and notifies listeners.
     */
    private void onAdsApproved(List<AdResource> approvedAds){
        LogHelper.log(TAG, "onAdsApproved  " + approvedAds.size());
        try{
            for(AdResource adResource : approvedAds) {
                mAdsPool.addAd(adResource);
            }
            mAdsPool.sortAds();

            notifyAdsReady();
            updateState(STATE_READY);
        }catch (Exception e){
            LogHelper.logx(e);
        }
    }


    /**
     * Listeners run on the background thread, not the UI thread, and receive the pool's live
     * sorted list. Nothing is sent before setup or after release.
     */
    protected synchronized void notifyAdsReady(){
        LogHelper.log(TAG, "notifyAdsReady");
        if (!mIsSetup.get()) {
            return;
        }
        if (mBackgroundHandler != null) {
            mBackgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : mListeners) {
                        listener.onAdsReady(mAdsPool.getSortedAds());
                    }
                }
            });
        }
    }
    /**
     * The state returns to READY only when the flag is set, since the early return skips that
     * step.
     */
    protected synchronized void notifyError(final int code) {
        if (!mIsSetup.get()) {
            return;
        }
        if (mBackgroundHandler != null) {
            mBackgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : mListeners) {
                        listener.onError(code);
                    }
                }
            });
        }

        updateState(STATE_READY);
    }
    protected synchronized void notifyOnEnabledProvidersReceived(final List<AdProviderResource> providers) {
        LogHelper.log(TAG, "notifyOnEnabledProvidersReceived");
        if (!mIsSetup.get()) {
            return;
        }
        if (mBackgroundHandler != null) {
            mBackgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : mListeners) {
                        listener.onEnabledProvidersReceived(providers);
                    }
                }
            });
        }
    }

    /**
     * Any existing thread, possibly started by another instance, is stopped before a new one named
     * Module Thread starts.
     */
    private synchronized void startBackgroundThread() {
        if (mBackgroundThread != null) {
            stopBackgroundThread();
        }

        mBackgroundThread = new HandlerThread("Module Thread");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    /**
     * On API 18 and later quitSafely lets messages already due run before the looper stops;
     * earlier versions use quit, which drops pending ones. Nothing happens when the handler is
     * already null.
     */
    private synchronized void stopBackgroundThread() {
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
     * All three callbacks arrive on the background thread.
     */
    public interface Listener {
        void onError(int code);
        void onAdsReady(List<AdResource> ads);
        void onEnabledProvidersReceived(List<AdProviderResource> providers);
    }
}
