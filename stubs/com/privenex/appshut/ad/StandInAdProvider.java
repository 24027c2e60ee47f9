/*
 * Stand-in for an ad network provider, which is not rebuilt here. It loads a few ads of its own,
 * each with its title, icon, target URL, this provider's key and the key from generateAdKey, and
 * keeps the keys of the ads it is told were clicked or seen.
 */
package com.privenex.appshut.ad;

import android.app.Activity;

import com.privenex.tafad.ads.AdResource;
import com.privenex.tafad.providers.AdProvider;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInAdProvider extends AdProvider {
    public static String KEY = "standIn";
    static int ADS_COUNT = 3;

    public List<String> mClickedAds = new CopyOnWriteArrayList<>();
    public List<String> mSeenAds = new CopyOnWriteArrayList<>();

    public StandInAdProvider(Activity activity) {
        super(activity, KEY, null);
    }

    @Override
    public void loadAds(String category) {
        mAdList.clear();
        for (int i = 1; i <= ADS_COUNT; i++) {
            AdResource ad = new AdResource();
            ad.setProviderKey(getKey());
            ad.setTitle("Stand-in ad " + i);
            ad.setCallToAction("Open");
            ad.setTargetUrl(createUrlFromPackage("com.privenex.standin.app" + i));
            ad.setIconUrl("android.resource://" + mContext.getPackageName() + "/" + android.R.drawable.sym_def_app_icon);
            ad.setKey(generateAdKey(ad));
            mAdList.add(ad);
        }
        mAdsLoaded = true;
        notifyAdsLoaded();
    }

    @Override
    public void notifyAdClick(AdResource ad) {
        mClickedAds.add(ad.getKey());
    }

    @Override
    public void notifyAdImpression(AdResource ad) {
        mSeenAds.add(ad.getKey());
    }
}
