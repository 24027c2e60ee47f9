/*
 * Keeps approved ads grouped by provider key, the registered providers whose priorities order
 * them, and a flat sorted list that a round-robin cursor walks. Callers add ads with addAd,
 * rebuild the flat list with sortAds, then take ads with getNextAd or getNextAds. Every method
 * except providerSelector is synchronized on the pool.
 */
package com.privenex.tafad.ads;

import com.privenex.tafad.providers.AdProvider;
import com.privenex.tafad.providers.AdProviderSelector;
import com.privenex.taflib.helpers.LogHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdsPool {
    public static String TAG = AdsPool.class.getSimpleName();

    /**
     * Provider key to that provider's ads; addAd keeps keys unique within one group.
     */
    private Map<String, List<AdResource>> mGroupedAds;
    private Map<String, AdProvider> mProviders;
    private List<AdResource> mSortedAds;
    private Random mRandom;
    /**
     * Index of the last ad handed out; starting at -1 makes the first call return index 0. It is
     * not reset when the sorted list is rebuilt.
     */
    private int mCursor;
    private AdProviderSelector mProviderSelector;

    public AdsPool() {

        mGroupedAds = new ConcurrentHashMap<>();
        mProviders = new ConcurrentHashMap<>();
        mSortedAds = new CopyOnWriteArrayList<>();
        mRandom = new Random();
        mRandom.setSeed(System.currentTimeMillis());
        mCursor = -1;
        mProviderSelector = new AdProviderSelector();
    }

    public synchronized void addProvider(AdProvider adProvider) {
        mProviders.put(adProvider.getKey(), adProvider);
    }

    public AdProviderSelector providerSelector(){
        return mProviderSelector;
    }

    /**
     * Clears providers and groups only; the sorted list and cursor keep their contents until the
     * next sort.
     */
    public synchronized void reset() {
        mProviders.clear();
        mGroupedAds.clear();
    }


    /**
     * A new flat list built in the map's iteration order, not in priority order.
     */
    public synchronized List<AdResource> getAds() {
        List<AdResource> ads = new ArrayList<>();
        for (List<AdResource> list : mGroupedAds.values()) {
            ads.addAll(list);
        }

        return ads;
    }


    public synchronized List<AdResource> getSortedAds() {
        return mSortedAds;
    }

    /**
     * Advances and wraps the cursor: with three ads and the cursor at 2, it becomes 3, wraps to 0,
     * and the first ad is returned. Wrapping also covers a list that shrank below the cursor.
     * Returns null when the list is empty.
     */
    public synchronized AdResource getNextAd() {
        AdResource nextAd = null;
        if (mSortedAds.size() == 0) {
            return nextAd;
        }

        mCursor++;
        if (mCursor >= mSortedAds.size()) {
            mCursor = 0;
        }

        nextAd = mSortedAds.get(mCursor);

        return nextAd;
    }

    public synchronized List<AdResource> getNextAds(int size) {
        List<AdResource> ads = new CopyOnWriteArrayList<>();
        if (mSortedAds.size() == 0) {
            return ads;
        }

        // Capping at the list size keeps one call from returning an ad twice: asking for 5 of 3
        // ads with the cursor at -1 yields indexes 0, 1 and 2. The shared cursor continues where
        // earlier calls stopped.
        if (size > mSortedAds.size()) {
            size = mSortedAds.size();
        }

        for (int i = 0; i < size; i++) {
            AdResource nextAd = getNextAd();
            if(nextAd != null){
                ads.add(nextAd);
            }
        }

        return ads;
    }


    /**
     * Creates the group on first use and ignores an ad whose key the group already has; the same
     * key under two provider keys is kept twice.
     */
    public synchronized void addAd(AdResource adResource) {
        if (!mGroupedAds.containsKey(adResource.getProviderKey())) {
            mGroupedAds.put(adResource.getProviderKey(), new ArrayList<AdResource>());
        }
        for (AdResource ad : mGroupedAds.get(adResource.getProviderKey())) {
            if (adResource.getKey().equals(ad.getKey())) {
                return;
            }
        }
        mGroupedAds.get(adResource.getProviderKey()).add(adResource);
    }

    public synchronized void sortAds() {
        simpleSort();
    }


    /**
     * Rebuilds the sorted list from the groups in ascending provider priority. Groups whose
     * provider key is not registered are left out.
     */
    public synchronized void simpleSort() {
        LogHelper.log(TAG, "simpleSort  ");
        // The list is cleared and refilled in place, so lists already returned by getSortedAds
        // show the new order.
        mSortedAds.clear();
        List<AdProvider> providers = new ArrayList<>(mProviders.values());
        Collections.sort(providers, new Comparator<AdProvider>() {
            @Override
            public int compare(AdProvider p1, AdProvider p2) {
                return p1.getPriority() > p2.getPriority() ? 1 : -1;
            }
        });

        List<AdResource> group;
        for (AdProvider provider : providers) {
            group = mGroupedAds.get(provider.getKey());
            if (group != null) {
                mSortedAds.addAll(group);
            }

        }
    }


        /**
         * Draws weighted by priority into a new sorted list. Each provider gets priority*100/total
         * slots, for example priorities 1 and 3 give 25 and 75. Groups with no slot, unregistered
         * or whose share rounds to zero, are left out. This draw removes ads and groups from
         * mGroupedAds as it places them.
         */
        public synchronized void randomSort() {
        LogHelper.log(TAG, "randomSort  ");
        mSortedAds.clear();
        List<AdProvider> sortedProviders = new ArrayList<>(mProviders.values());

        Collections.sort(sortedProviders, new Comparator<AdProvider>() {
            @Override
            public int compare(AdProvider p1, AdProvider p2) {
                return p1.getPriority() > p2.getPriority() ? 1 : -1;
            }
        });


        List<String> providerKeys = new CopyOnWriteArrayList<>();

        int totalPriority = 0;
        for (AdProvider provider : sortedProviders) {
            totalPriority = totalPriority + provider.getPriority();
        }

        // Only the ads of groups that have slots can be drawn.
        int size = 0;
        for (AdProvider provider : sortedProviders) {
            // Integer division: priorities 1, 1 and 1 give 33 slots each, 99 in all, while
            // priority 1 against a total of 200 gives 0 slots.
            int providerPercentage = provider.getPriority() * 100 / totalPriority;
            for (int i = 0; i < providerPercentage; i++) {
                providerKeys.add(provider.getKey());
            }
            if (providerPercentage > 0 && mGroupedAds.containsKey(provider.getKey())) {
                size = size + mGroupedAds.get(provider.getKey()).size();
            }
        }

        // keep drawing until every ad that has a slot has been placed
        while (size > 0) {
            // Drawing a uniform slot makes a provider's chance proportional to its slot count; a
            // slot whose group is gone is simply redrawn.
            int index = mRandom.nextInt(providerKeys.size());
            String providerKey = providerKeys.get(index);
            List<AdResource> group = mGroupedAds.get(providerKey);
            if (group == null) {
                continue;
            }
            // The ad is also picked uniformly within its group and removed, so it is placed once.
            index = mRandom.nextInt(group.size());
            mSortedAds.add(group.get(index));
            group.remove(index);
            size--;

            // CopyOnWriteArrayList allows removal during the loop below, so an emptied group loses
            // every one of its slots and later draws only reach groups with ads left.
            if (group.size() == 0) {
                mGroupedAds.remove(providerKey);
                // all items has been used
                // remove the provider from the keys list
                for (String key : providerKeys) {
                    if (key.equals(providerKey)) {
                        providerKeys.remove(key);
                    }
                }
            }


        }



    }

}
