/*
 * Decides which ads still need an approval answer, stores the answers and filters ads down to
 * approved ones, all backed by ApprovalDao. Rows written by updateApprovals are what the other two
 * methods read. The ads cache timeout from SettingsManager decides how long a stored answer is
 * trusted.
 */
package com.privenex.tafad.ads;

import android.content.Context;

import com.privenex.tafad.settings.SettingsManager;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Repo {

    public static String TAG = Repo.class.getSimpleName();

    private ApprovalDao mApprovalDao;
    private Context mContext;
    private SettingsManager mSettingsManager;

    public Repo(Context context){
        mContext = context;
        mApprovalDao = new ApprovalDao(context);
        mSettingsManager = SettingsManager.i(mContext);


    }

    public List<AdSelectionResource> getSelectionForApproval(List<AdResource> ads){
        // Iteration runs over a copy, so changes the caller makes to its list do not affect this
        // loop.
        List<AdResource> selectedAds = new CopyOnWriteArrayList<>(ads);
        List<AdSelectionResource> result = new CopyOnWriteArrayList<>();
        List<String> keys = new CopyOnWriteArrayList<>();

        for(AdResource ad:selectedAds){
            keys.add(ad.getKey());
        }
        // Take a timeout of 3,600,000 and a current time of 10,000,000: minTimeMillis is
        // 6,400,000. An approval updated at 6,000,000 is asked for again. One updated at 7,000,000
        // is skipped unless its status is 1.
        long minTimeMillis = System.currentTimeMillis() - mSettingsManager.getAdsCacheTimeout();
        for(AdResource ad:selectedAds){
            ApprovalResource approvalResource = mApprovalDao.findByKey(ad.getKey());
            if(approvalResource == null){
                result.add(new AdSelectionResource(ad.getKey()));
            }else{
                // Ask again when the cached approval expired or is still pending
                if(approvalResource.getUpdatedAt().getTimeInMillis() < minTimeMillis
                        || approvalResource.getStatus() == 1){
                    result.add(new AdSelectionResource(approvalResource.getKey()));
                }
            }

        }

        return result;
    }

    /**
     * Upserts by key: an existing row gets the new status, and a missing one is created. updatedAt
     * is set to the local current time, not taken from the incoming approval, so the cache timeout
     * counts from when the answer was stored.
     */
    public void updateApprovals(List<ApprovalResource> approvals) {

        mApprovalDao.getAll();

        for(ApprovalResource approvalResource: approvals){
            boolean create = false;
            ApprovalResource resource = mApprovalDao.findByKey(approvalResource.getKey());

            if(resource == null){
                resource = new ApprovalResource();
                resource.setKey(approvalResource.getKey());
                create = true;
            }
            resource.setStatus(approvalResource.getStatus());
            resource.setUpdatedAt(System.currentTimeMillis());
            if(create){
                mApprovalDao.add(resource);
            }else{
                mApprovalDao.update(resource);
            }
        }

        mApprovalDao.getAll();
    }
    public List<AdResource> getApprovedAds(List<AdResource> ads) {
        List<AdResource> adsCopy = new CopyOnWriteArrayList<>(ads);
        List<AdResource> approvedAds = new CopyOnWriteArrayList<>();

        List<String> keys = new CopyOnWriteArrayList<>();

        for(AdResource ad:adsCopy){
            keys.add(ad.getKey());
        }
        // A single query returns only the approved rows for these keys.
        List<ApprovalResource> approvals = mApprovalDao.getApproved(keys);

        // Output keeps the input order. Each matched approval is removed from the list, so two ads
        // with the same key are both kept only if two approved rows carry that key.
        for(AdResource ad:adsCopy){
            Iterator<ApprovalResource> it = approvals.iterator();
            while(it.hasNext()){
                ApprovalResource approvalResource = it.next();
                if(approvalResource.getKey().equals(ad.getKey())){
                    it.remove();
                    approvedAds.add(ad);
                    break;
                }
            }
        }

        return approvedAds;
    }
}
