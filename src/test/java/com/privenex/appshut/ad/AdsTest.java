/*
 * Tests how MainActivity shows ads only when the server has approved them, and how an ad provider
 * behaves outside its active period. The first test runs three activity instances in turn, and
 * they share sPromoServer and the approvals stored on the device. Each instance is destroyed
 * before the next one is built, so only one is live at a time. The second test calls a provider
 * directly before setup and after release.
 */
package com.privenex.appshut.ad;

import android.view.View;
import android.widget.TextView;

import com.privenex.appshut.App;
import com.privenex.appshut.AppTestCase;
import com.privenex.appshut.MainActivity;
import com.privenex.appshut.R;
import com.privenex.promoserver.PromoServer;
import com.privenex.tafad.ads.ApprovalDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdsTest extends AppTestCase {

    @Test
    public void onlyAdsTheServerApprovedAreShownAndTheProviderHearsOfThem() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Ready once the server holds a status for each of the ADS_COUNT ads the provider
                // offered.
                return sPromoServer.getStatuses().size() == StandInAdProvider.ADS_COUNT;
            }
        });
        settle();
        // At least one status is still pending, so no ad may be shown.
        assertTrue(sPromoServer.getStatuses().values().contains(PromoServer.STATUS_PENDING));
        assertEquals(View.GONE, main.get().findViewById(R.id.ad_container).getVisibility());
        main.pause().stop().destroy();

        // Approval happens on the server only; a new activity is needed for the app to fetch the
        // new statuses.
        sPromoServer.approveAll();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        final View container = main.get().findViewById(R.id.ad_container);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return container.getVisibility() == View.VISIBLE;
            }
        });
        // The first approved ad is the one bound into the container.
        assertEquals("Stand-in ad 1", ((TextView) main.get().findViewById(R.id.ad_title)).getText().toString());
        main.get().findViewById(R.id.ad_action).performClick();
        // The provider instance is reached through the activity's ad manager under its KEY, so the
        // lists checked are the ones the app actually filled.
        final StandInAdProvider provider = (StandInAdProvider) main.get().adHelper().mAdsClient.manager()
                .getProvider(StandInAdProvider.KEY);
        assertEquals(1, provider.mSeenAds.size());
        // The one ad that was seen is the same one that was clicked.
        assertEquals(provider.mSeenAds, provider.mClickedAds);
        // The ad key reported to the provider is one the server knows.
        assertTrue(sPromoServer.getStatuses().containsKey(provider.mSeenAds.get(0)));
        main.pause().stop().destroy();

        // Unreachable, the server approves nothing: the stored approvals fall back to pending.
        sPromoServer.stop();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        final ApprovalDao approvals = new ApprovalDao(App.getContext());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return approvals.findByKey(provider.mSeenAds.get(0)).getStatus() == PromoServer.STATUS_PENDING;
            }
        });
        settle();
        assertEquals(View.GONE, main.get().findViewById(R.id.ad_container).getVisibility());
        // An unreachable server hides the ad but must not finish the activity.
        assertFalse(main.get().isFinishing());
    }

    @Test
    public void aProviderThatReportsBeforeSetupOrAfterReleaseIsIgnored() {
        StandInAdProvider provider = new StandInAdProvider(Robolectric.setupActivity(MainActivity.class));
        // Called before setup, so the report must be ignored.
        provider.loadAds(null);

        provider.setup();
        provider.release();
        // Called after release, so the report must again be ignored and must not bring the
        // provider back to its set-up state.
        provider.loadAds(null);

        assertFalse(provider.isSetup());
    }
}
