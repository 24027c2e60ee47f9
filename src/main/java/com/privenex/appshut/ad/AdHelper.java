/*
 * Connects the ad client library to the main screen's views. When the ads feature is off, every
 * field stays null and no callback ever arrives. Otherwise the client is built with a factory that
 * knows a single provider, and the viewer is bound to the activity's ad views. This object then
 * listens to the client: once the client is ready it asks for ads. Each batch of ready ads is
 * moved to the main thread, where one ad is requested and shown if none is on screen yet.
 */
package com.privenex.appshut.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privenex.appshut.R;
import com.privenex.appshut.utils.FeatureUtil;
import com.privenex.tafad.ads.AdResource;
import com.privenex.tafad.client.AdsClient;
import com.privenex.tafad.client.AdsProviderFactory;
import com.privenex.tafad.client.AdsViewer;
import com.privenex.tafad.providers.AdProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Owns the main screen's ads: loads the providers, then their ads, and shows the next approved ad
 * in the screen's ad container. It lives as long as its activity.
 */
public class AdHelper implements AdsClient.Listener {
    public static String TAG = AdHelper.class.getSimpleName();
    public static String API_KEY = "appshut";

    AdsClient mAdsClient;
    AdsViewer mAdsViewer;
    /**
     * Client callbacks may arrive on another thread; this handler moves them to the main thread,
     * and release clears whatever it still holds.
     */
    private Handler mUiHandler = new Handler(Looper.getMainLooper());

    public AdHelper(Activity activity) {
        if (!FeatureUtil.hasAds())
            return;

        // The client and viewer keep the application context, which outlives the activity; the
        // activity itself goes only to setup, the factory and the view lookups.
        mAdsClient = new AdsClient(activity.getApplicationContext(), API_KEY, new ProviderFactory(activity));
        mAdsClient.setup(activity);
        mAdsViewer = new AdsViewer(activity.getApplicationContext(), mAdsClient);
        mAdsViewer.setAdContainer((ViewGroup) activity.findViewById(R.id.ad_container));
        mAdsViewer.setAdView(activity.findViewById(R.id.ad_view));
        mAdsViewer.setIconView((ImageView) activity.findViewById(R.id.ad_icon));
        mAdsViewer.setTitleView((TextView) activity.findViewById(R.id.ad_title));
        mAdsViewer.setActionButton(activity.findViewById(R.id.ad_action));

        // The listener is added before loadProviders, so onClientReady cannot fire before anyone
        // listens.
        mAdsClient.addListener(this);
        mAdsClient.loadProviders();
    }

    public void release() {
        if (mAdsClient != null) {
            // Drops any pending show, so no ad is put into released views after the activity is
            // gone.
            mUiHandler.removeCallbacksAndMessages(null);
            mAdsViewer.release();
            mAdsClient.release();
        }
    }

    @Override
    public void onClientReady() {
        // Ads are requested only after the client reports it is ready, and with no extra
        // parameters.
        mAdsClient.loadAds(new HashMap<String, String>());
    }

    /**
     * Called off the UI thread, also when no ad is approved yet.
     */
    @Override
    public void onAdsReady(List<AdResource> ads) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                // When the client is no longer initialised, or an ad is already showing, this
                // batch is skipped; a later onAdsReady can still show one.
                if (mAdsClient.isInitialized() && !mAdsViewer.isShowing()) {
                    AdResource ad = mAdsClient.requestAd();
                    if (ad != null) {
                        mAdsViewer.showAd(ad);
                        mAdsViewer.show();
                    }
                }
            }
        });
    }

    static class ProviderFactory implements AdsProviderFactory {
        private Activity mActivity;

        ProviderFactory(Activity activity) {
            mActivity = activity;
        }

        @Override
        public AdProvider createAdProvider(String key) {
            // Any other key gives null, which AdsProviderFactory allows.
            return StandInAdProvider.KEY.equals(key) ? new StandInAdProvider(mActivity) : null;
        }

        @Override
        public List<AdProvider> createAdProviders() {
            List<AdProvider> providers = new ArrayList<>();
            // The list always holds exactly one provider.
            providers.add(createAdProvider(StandInAdProvider.KEY));
            return providers;
        }
    }
}
