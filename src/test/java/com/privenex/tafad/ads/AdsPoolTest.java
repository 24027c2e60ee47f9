/*
 * Tests of AdsPool ordering. A random sort must end and keep only ads whose provider was added,
 * and sorting again after reset must not list an ad twice. The random sort runs on a daemon thread
 * that is waited on for five seconds, so a sort that never ends fails the test instead of hanging
 * the run.
 */
package com.privenex.tafad.ads;

import android.app.Activity;

import com.privenex.appshut.AppTestCase;
import com.privenex.tafad.providers.AdProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class AdsPoolTest extends AppTestCase {
    Activity mActivity = Robolectric.buildActivity(Activity.class).get();

    /**
     * Keys are the provider key plus a 1-based index, so a count of 2 for provider "a" gives a1
     * and a2.
     */
    static void addAds(AdsPool pool, String providerKey, int count) {
        for (int i = 1; i <= count; i++) {
            AdResource ad = new AdResource();
            ad.setProviderKey(providerKey);
            ad.setKey(providerKey + i);
            pool.addAd(ad);
        }
    }

    static List<String> keys(List<AdResource> ads) {
        List<String> keys = new ArrayList<>();
        for (AdResource ad : ads) {
            keys.add(ad.getKey());
        }
        return keys;
    }

    @Test
    public void aRandomSortPlacesTheAdsThatHaveASlotAndEnds() throws Exception {
        final AdsPool noProviders = new AdsPool();
        addAds(noProviders, "b", 1);
        final AdsPool pool = new AdsPool();
        pool.addProvider(new AdProvider(mActivity, "a", null));
        pool.addProvider(new AdProvider(mActivity, "c", null));
        addAds(pool, "a", 2);
        addAds(pool, "b", 2);

        // A one-slot array carries any throwable from the sort thread back to the test thread,
        // which reads it after join.
        final Throwable[] error = new Throwable[1];
        Thread sort = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    noProviders.randomSort();
                    pool.randomSort();
                } catch (Throwable e) {
                    error[0] = e;
                }
            }
        });
        sort.setDaemon(true);
        sort.start();
        sort.join(5000);

        assertFalse("still drawing", sort.isAlive());
        assertNull(error[0]);
        // No pool has provider b, so the first pool sorts to nothing and the second keeps only a1
        // and a2. Provider c has no ads and adds nothing. The second result is sorted because its
        // order is random.
        assertEquals(new ArrayList<String>(), keys(noProviders.getSortedAds()));
        List<String> sorted = keys(pool.getSortedAds());
        sorted.sort(null);
        assertEquals(Arrays.asList("a1", "a2"), sorted);
    }

    @Test
    public void sortingAgainAfterAResetListsEachAdOnce() {
        AdsPool pool = new AdsPool();
        pool.addProvider(new AdProvider(mActivity, "a", null));
        addAds(pool, "a", 2);
        pool.sortAds();

        // After reset the same provider and ads are added again. The result must be a1 and a2 once
        // each, in that order, not four entries.
        pool.reset();
        pool.addProvider(new AdProvider(mActivity, "a", null));
        addAds(pool, "a", 2);
        pool.sortAds();

        assertEquals(Arrays.asList("a1", "a2"), keys(pool.getSortedAds()));
    }
}
