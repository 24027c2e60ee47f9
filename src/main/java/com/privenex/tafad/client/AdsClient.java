/*
 * Front end for the ad library: setup builds an AdsManager and an AdServer and subscribes to the
 * manager. The client then relays readiness and loaded ads to its own listeners. When the manager
 * reports the enabled providers, they are created through AdsProviderFactory, and only then does
 * the client count as ready. Load requests and notifications are handed to the manager with post,
 * so their effects arrive after the call returns. setup must run before any method that touches
 * mAdManager, since that field is null until then.
 */
package com.privenex.tafad.client;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.privenex.tafad.TafadUtil;
import com.privenex.tafad.ads.AdResource;
import com.privenex.tafad.ads.AdsManager;
import com.privenex.tafad.providers.AdProvider;
import com.privenex.tafad.server.AdServer;
import com.privenex.tafad.settings.AdProviderResource;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.types.WeakArrayList;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public  class AdsClient {

    public  static String TAG = AdsClient.class.getSimpleName();

    private Context mContext;
    private WeakReference<Activity> mActivityPtr;
    private AdsProviderFactory mAdProviderFactory;
    private String mApiKey;
    private boolean mIsReady;
    private boolean mIsSetup;
    private Handler mUiHandler;
    protected WeakArrayList<Listener> mListeners;

    /**
     * onClientReady fires after providers are registered. onAdsReady carries the list the manager
     * reported.
     */
    public interface Listener {
        void onClientReady();
        void onAdsReady(List<AdResource> ads);
    }

    AdsManager mAdManager;
    AdsManager.Listener mAdManagerListener = new AdsManager.Listener(){
        @Override
        public void onAdsReady(List<AdResource> ads) {
            // The approved list is only logged here, and listeners get the full ads list.
            // notifyAdsReady posts again, so listeners run two posts after this callback.
            List<AdResource> approvedAds = mAdManager.getApprovedAds();

            for(AdResource ad:approvedAds){
                LogHelper.log(TAG, "approved ad  " + ad.toString());
            }
            mAdManager.post( new Runnable(){
                @Override
                public void run() {
                    notifyAdsReady(ads);
                }
            });

        }
        @Override
        public void onEnabledProvidersReceived(List<AdProviderResource> providers) {
            // Provider creation runs inside a post on the manager. A null list registers
            // everything from the factory's createAdProviders. Otherwise each key is mapped, and
            // keys for which the factory returns null are skipped.
            mAdManager.post( new Runnable(){
                @Override
                public void run() {
                    List<AdProvider> adProviders = new ArrayList<>();
                    if(providers != null) {
                        for (AdProviderResource adProviderResource : providers) {
                            AdProvider adProvider = mAdProviderFactory.createAdProvider(adProviderResource.getKey());
                            if (adProvider != null) {
                                adProviders.add(adProvider);
                            }
                        }
                    }else {
                        adProviders.addAll(mAdProviderFactory.createAdProviders());
                    }
                    for (AdProvider adProvider : adProviders) {
                        mAdManager.addAdProvider(adProvider);
                    }
                    // This is the only place mIsReady becomes true, after the providers are added.
                    // isReady stays false until the provider list arrives.
                    mIsReady = true;
                    notifyClientReady();
                }
            });

        }

        @Override
        public void onError(int error) {
            LogHelper.log(TAG, "onError " + error);

        }

    };

    public AdsClient(Context context, String apikey, AdsProviderFactory adsProviderFactory){
        mContext = context;
        mApiKey = apikey;
        mListeners = new WeakArrayList<>();
        mIsReady = false;
        mIsSetup = false;
        // Bound to the main looper. release removes every callback and message pending on it.
        mUiHandler = new Handler(Looper.getMainLooper());
        mAdProviderFactory = adsProviderFactory;

    }
    public void setup(Activity activity){

        // Only a weak reference to the activity is kept, so the client does not keep it alive.
        mActivityPtr = new WeakReference<>(activity);
        mAdManager = new AdsManager(activity);


        activity.getApplicationContext();
        AdServer adServer = new AdServer(activity, mApiKey);

        // The listener is registered before mAdManager.setup, so a callback raised from setup
        // still reaches this client.
        mAdManager.addListener(mAdManagerListener);
        mAdManager.setup(adServer);

        mIsSetup = true;
    }

    public boolean isInitialized(){
        return mIsSetup;
    }
    /**
     * Does nothing unless set up. It clears listeners and both flags. mAdManager keeps its
     * reference, but areAdsAvailable and the notify methods short-circuit because mIsSetup is
     * false.
     */
    public void release(){

        if(mIsSetup) {
            mIsSetup = false;
            mActivityPtr = null;
            mUiHandler.removeCallbacksAndMessages(null);
            mListeners.clear();
            mIsReady = false;
            if (mAdManager != null) {
                mAdManager.release();
            }
        }
    }
    public AdProvider getProvider(AdResource adResource) {
        return mAdManager.getProvider(adResource.getProviderKey());
    }

    public boolean isReady() {
        return mIsReady;
    }
    public boolean isOnline(){
        return TafadUtil.isOnline(mContext);
    }

    public boolean areAdsAvailable() {
        return mIsSetup && mAdManager.areAdsAvailable();
    }
    /**
     * Unknown keys are ignored. A found ad is reported to the provider registered under its
     * provider key.
     */
    public void notifyAdImpression(String key) {
        if(mIsSetup) {
            AdResource ad = mAdManager.findAd(key);
            if (ad != null) {
                AdProvider adProvider = mAdManager.getProvider(ad.getProviderKey());
                adProvider.notifyAdImpression(ad);

            }
        }
    }
    public void notifyAdClick(String adKey) {
        if(mIsSetup) {
            AdResource ad = mAdManager.findAd(adKey);
            if (ad != null) {
                AdProvider adProvider = mAdManager.getProvider(ad.getProviderKey());
                adProvider.notifyAdClick(ad);
            }
        }
    }


    public AdsManager manager(){
        return mAdManager;
    }

    /**
     * Returns false when offline, without queuing anything. true only means the request was posted
     * to the manager, not that it finished.
     */
    public boolean loadProviders() {
        if(!TafadUtil.isOnline(mContext)) {
            LogHelper.log(TAG, "loadAds Not connected to Internet");
            return false;

        }
        mAdManager.post(new Runnable(){
            @Override
            public void run() {
                mAdManager.loadProviders();
            }
        });

        return true;
    }
    /**
     * Uses the same offline check. The posted runnable captures the placements map by reference,
     * so the caller should not change it afterwards.
     */
    public boolean loadAds(Map<String, String> placements) {
        if(!TafadUtil.isOnline(mContext)) {
            LogHelper.log(TAG, "loadAds Not connected to Internet");
            return false;

        }
        mAdManager.post(new Runnable(){
            @Override
            public void run() {
                mAdManager.loadAds(placements);
            }
        });

        return true;
    }

    public void setIgnoreValidation(boolean value){
        mAdManager.setIgnoreValidation(value);
    }

    public AdResource requestAd() {
        return mAdManager.getNextAd();
    }

    public List<AdResource> requestAds(int count){
        return  mAdManager.getNextAds(count);
    }

    public void addListener(Listener listener) {
        mListeners.addUnique(listener);
    }
    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }


    /**
     * Listeners are iterated inside a post, so one added before the runnable runs is also
     * notified.
     */
    protected void notifyClientReady(){
        LogHelper.log(TAG, "notifyClientReady");
        mAdManager.post(new Runnable(){
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onClientReady();
                }
            }
        });
    }
    protected void notifyAdsReady(List<AdResource> ads){
        LogHelper.log(TAG, "notifyAdsReady");
        mAdManager.post(new Runnable(){
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onAdsReady(ads);
                }
            }
        });
    }

}
