/*
 * Tests of Repo's use of stored ad approvals: which ads must be asked about again, which may be
 * given out, and whether ApprovalDao's reads close their cursors. Each test starts with four ads
 * keyed by the state they stand for. Three of them get approval records with statuses 1, 2 and 3
 * through updateApprovals, and the "unknown" ad gets none.
 */
package com.privenex.tafad.ads;

import com.privenex.appshut.App;
import com.privenex.appshut.AppTestCase;
import com.privenex.tafad.settings.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RepoTest extends AppTestCase {
    Repo mRepo;
    List<AdResource> mAds = new ArrayList<>();

    @Before
    public void setUp() {
        mRepo = new Repo(App.getContext());
        for (String key : new String[]{"unknown", "pending", "approved", "refused"}) {
            AdResource ad = new AdResource();
            ad.setKey(key);
            mAds.add(ad);
        }
        mRepo.updateApprovals(Arrays.asList(new ApprovalResource("pending", 1),
                new ApprovalResource("approved", 2), new ApprovalResource("refused", 3)));
    }

    static List<String> keys(List<AdSelectionResource> selection) {
        List<String> keys = new ArrayList<>();
        for (AdSelectionResource resource : selection) {
            keys.add(resource.getKey());
        }
        return keys;
    }

    @Test
    public void unknownPendingAndExpiredApprovalsAreAskedAgain() {
        // With an hour-long cache timeout, the fresh approved and refused records stand, so only
        // the unrecorded and pending ads are asked about. A timeout of -1 treats every record as
        // expired, so all four are asked about, in input order.
        SettingsManager.i(App.getContext()).setAdsCacheTimeout(60 * 60 * 1000);
        assertEquals(Arrays.asList("unknown", "pending"), keys(mRepo.getSelectionForApproval(mAds)));

        SettingsManager.i(App.getContext()).setAdsCacheTimeout(-1);
        assertEquals(Arrays.asList("unknown", "pending", "approved", "refused"),
                keys(mRepo.getSelectionForApproval(mAds)));
    }

    @Test
    public void onlyApprovedAdsAreGivenOut() {
        // Only the ad whose record has status 2 is given out.
        List<AdResource> approved = mRepo.getApprovedAds(mAds);

        assertEquals(1, approved.size());
        assertEquals("approved", approved.get(0).getKey());
    }

    @Test
    public void readingTheApprovalsLeavesNoCursorOpen() {
        ApprovalDao approvals = new ApprovalDao(App.getContext());
        // The reset first drops close-guard errors left by earlier code, so only cursors opened by
        // the reads below are counted. Every query form, including both getWhere overloads, must
        // close what it opens.
        ShadowCloseGuard.reset();

        approvals.find(approvals.findByKey("approved").getId());
        approvals.getAll();
        approvals.getApproved(Arrays.asList("approved", "refused"));
        approvals.getWhere("status", "=", "2");
        approvals.getWhere(Collections.singletonList(new String[]{"key", "=", "pending"}));

        assertEquals(new ArrayList<Throwable>(), ShadowCloseGuard.getErrors());
    }
}
