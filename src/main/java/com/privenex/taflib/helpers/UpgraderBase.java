/*
 * Drives the upgrade of one in-app product through the Play Billing client, and does all billing
 * work on a private background handler thread. The constructor starts that thread and posts the
 * creation and connection of the client. When setup finishes with OK, the purchase history is
 * queried, and the first record decides whether the saved pro state is switched on or off,
 * followed by an activity restart. upgrade() launches the billing flow, and onPurchasesUpdated
 * handles its outcome. Subclasses supply persistence through getSavedProState and updateProState.
 * mIsSetup and mInitialized gate every posted task, so work still queued after release() or a
 * disconnect returns early.
 */
package com.privenex.taflib.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.privenex.taflib.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class UpgraderBase  implements BillingClientStateListener, PurchaseHistoryResponseListener,
        PurchasesUpdatedListener {

    static String TAG = UpgraderBase.class.getSimpleName();
    boolean mInitialized = false;
    /**
     * Both the worker thread and its handler are set in startBackgroundThread and nulled in
     * stopBackgroundThread, so callers check mAsyncHandler for null before posting.
     */
    protected volatile HandlerThread mThread;
     protected volatile Handler mAsyncHandler;
    /**
     * Held weakly so this object does not keep the activity alive; every UI step checks get() for
     * null and skips its work once the activity is gone.
     */
    WeakReference<Activity> mActivityPtr;
    /**
     * The application context is used for resource strings because it outlives the activity.
     */
    Context mContext;
    String mProductId;
    boolean mPurchaseStarted = false;
    /**
     * If this is false when setup finishes, mInitialized never becomes true, which also leaves
     * upgrade() inert.
     */
    boolean mEnabled = true;
    /**
     * Set on the worker only after mBillingClient is assigned, so any code that passes this check
     * sees a built client; it is cleared first in release().
     */
    boolean mIsSetup = false;
    private BillingClient mBillingClient;

    public UpgraderBase(final Activity activity, String label, String productId) {
        mActivityPtr = new WeakReference<>(activity);
        mContext = activity.getApplicationContext();
        mProductId = productId;
        startBackgroundThread();

        // The client is built on the worker thread, so mBillingClient stays null until this task
        // runs; the connection result arrives later in onBillingSetupFinished.
        mAsyncHandler.post(new Runnable() {
            @Override
            public void run() {
                mBillingClient = BillingClient.newBuilder(activity)
                        .setListener(UpgraderBase.this)
                        .build();

                mIsSetup = true;

                mBillingClient.startConnection(UpgraderBase.this);
            }
        });
    }


    /**
     * Acts only once: it ends the connection (any exception is logged), then clears mInitialized
     * and stops the thread. A second call is a no-op.
     */
    public void release() {
        if(mIsSetup) {
            mIsSetup = false;
            try {
                if(mBillingClient != null) {
                    mBillingClient.endConnection();
                }

            } catch (Exception e) {
                LogHelper.logx(e);
            }

            mInitialized = false;
            stopBackgroundThread();
        }
    }

    /**
     * Returns false in both branches, so the caller always treats the activity result as not
     * handled here.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if(!mIsSetup) {
            return false;
        }
       return false;
    }


    public boolean isReady() {
        return mInitialized;
    }

    public void upgrade() {

        // The state is checked both before posting and inside the task, because release() or a
        // disconnect may happen in between.
        if(mIsSetup && mInitialized && mAsyncHandler != null) {
            mAsyncHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mIsSetup ||!mInitialized || !isReady()) {
                        return;
                    }

                    Activity activity = mActivityPtr.get();
                    if (activity != null) {
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                .setSku(mProductId)
                                .setType(BillingClient.SkuType.INAPP)
                                .build();
                        // OK means the flow is shown and its result comes later through
                        // onPurchasesUpdated. ITEM_ALREADY_OWNED marks pro at once. Other codes
                        // are only logged.
                        int responseCode = mBillingClient.launchBillingFlow(activity, flowParams);
                        LogHelper.log(TAG,"upgrade responseCode " + responseCode);

                        if(responseCode == BillingClient.BillingResponse.OK) {
                            mPurchaseStarted = true;
                        } else if (responseCode == BillingClient.BillingResponse
                                .ITEM_ALREADY_OWNED) {
                            updateProState(true);
                            alert(R.string.pro_upgradeAgainMessage);
                        }
                    }

                }
            });
        }
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    /**
     * Persistence hook. The base always reports "not pro", and updateProState does nothing, so
     * subclasses override both.
     */
    protected boolean getSavedProState() {
        return false;
    }

    protected void updateProState(boolean proState) {

    }


    /**
     * A non-OK code leaves mInitialized false, so upgrade() and the purchase callbacks stay inert.
     */
    @Override
    public void onBillingSetupFinished(int billingResponseCode) {
        LogHelper.log(TAG, "onBillingSetupFinished ");
        LogHelper.log(TAG, "billingResponseCode " + billingResponseCode);
        if(!mIsSetup || !mEnabled || mAsyncHandler == null) {
            return;
        }

        if (billingResponseCode == BillingClient.BillingResponse.OK) {
            mInitialized = true;
            mAsyncHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mIsSetup ||!mInitialized) {
                        return;
                    }

                    try {
                        mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP,
                                UpgraderBase.this);
                    } catch (Exception e){
                        LogHelper.logx(e);
                    }

                }
            });
        }

    }

    /**
     * Only mInitialized is cleared; work stays gated until onBillingSetupFinished sets it again.
     */
    @Override
    public void onBillingServiceDisconnected() {
        LogHelper.log(TAG, "onBillingServiceDisconnected");
        mInitialized = false;
    }

    /**
     * Delivers the outcome of the billing flow.
     */
    @Override
    public void onPurchasesUpdated(final int responseCode,
                                   @Nullable final List<Purchase> purchases) {

        LogHelper.log(TAG, "onPurchasesUpdated ");
        LogHelper.log(TAG, "responseCode " + responseCode);

        if(!mIsSetup || !mInitialized || mAsyncHandler == null) {
            return;
        }

        mAsyncHandler.post(new Runnable() {
            @Override
            public void run() {
                // Cleared before the guard so the flag resets even when the task bails out.
                mPurchaseStarted = false;

                if (!mIsSetup ||!mInitialized) {
                    return;
                }

                if (responseCode == BillingClient.BillingResponse.OK) {
                    handlePurchases(purchases);
                } else if (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
                    updateProState(true);
                    alertAndRestart(R.string.pro_upgradeAgainMessage);

                } else {
                    alert(R.string.pro_failedPurchaseMessage);
                }
            }
        });
    }

    /**
     * A non-OK history response is ignored, so the saved pro state is left untouched.
     */
    @Override
    public void onPurchaseHistoryResponse(int responseCode, final List<Purchase> purchasesList) {
        LogHelper.log(TAG, "onPurchaseHistoryResponse ");
        LogHelper.log(TAG, "responseCode " + responseCode);

        if(!mIsSetup || !mInitialized || !mEnabled || mAsyncHandler == null) {
            return;
        }

        if (responseCode == BillingClient.BillingResponse.OK) {
            mAsyncHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mIsSetup ||!mInitialized) {
                        return;
                    }

                    handlePurchases(purchasesList);
                }
            });

        }
    }

    /**
     * Runs on the worker thread. Example: the first purchase has the SKU mProductId and the saved
     * state is false, so the state becomes true and the activity restarts; if the saved state is
     * already true, nothing happens. A null or empty list with a saved state of true revokes pro
     * and restarts. A first purchase with another SKU changes nothing.
     */
    private void handlePurchases(List<Purchase> purchasesList) {
        LogHelper.log(TAG, "handlePurchases  ");
        if (!mIsSetup ||!mInitialized || !mEnabled || mAsyncHandler == null) {
            return;
        }

        if (purchasesList != null) {
            LogHelper.log(TAG, "purchasesList.size  " + purchasesList.size());
        }



        if (purchasesList != null && purchasesList.size() > 0) {
            // only the first purchase is checked
            Purchase purchase = purchasesList.get(0);
            if (mProductId.equals(purchase.getSku())) {
                if(!getSavedProState()) {
                    updateProState(true);
                    restartActivity();

                }
            }
        } else if(getSavedProState()){
            // we have pro, but no longer purchased.
            updateProState(false);
            restartActivity();
        }
    }


    /**
     * Runs synchronously in the constructor so that mAsyncHandler exists before the constructor
     * posts to it; on failure the exception is logged and the handler stays null.
     */
    private void startBackgroundThread() {
        try {
            mThread = new HandlerThread("");
            mThread.start();
            mAsyncHandler = new Handler(mThread.getLooper());
        } catch (Exception x){
            LogHelper.logx(x);
        }

    }

    private void stopBackgroundThread() {
        try {
            if (mThread  != null) {
                // quitSafely (API 18+) still runs messages that are already due; quit drops every
                // pending message. The fields are then nulled so later guards see no handler.
                if (Build.VERSION.SDK_INT >= 18)
                    mThread.quitSafely();
                else
                    mThread.quit();
                mThread = null;
            }

            if (mAsyncHandler != null) {
                mAsyncHandler = null;
            }
        } catch (Exception x){
            LogHelper.logx(x);
        }
    }


    /**
     * Appends the code in brackets, for example "message [7]".
     */
    private void alert(int resId, int responseCode){
        Activity activity = mActivityPtr.get();
        if(activity != null) {
            MsgHelper.alert(activity, ResHelper.getResString(mContext, resId) +" ["+responseCode+"]");
        }
    }
    private void alert(int resId){
        Activity activity = mActivityPtr.get();
        if(activity != null) {
            MsgHelper.alert(activity, ResHelper.getResString(mContext, resId));
        }
    }

    /**
     * Hands MsgHelper a Runnable that restarts the activity, so the restart follows the alert
     * rather than replacing it.
     */
    private void alertAndRestart(int resId){
        Activity activity = mActivityPtr.get();
        if(activity != null) {
            MsgHelper.alert(activity, ResHelper.getResString(mContext, resId), new Runnable() {
                @Override
                public void run() {
                    restartActivity();
                }
            });
        }
    }

    protected void restartActivity(){
        Activity activity = mActivityPtr.get();
        if(activity != null) {
            AppHelper.restartClearActivityOutside(activity);
        }
    }

}
