/*
 * Front door for the promo server: it owns one HttpClient and the three controllers built on it,
 * and gates their calls on a setup flag. setup must run before registerAds or validateAds, which
 * are dropped while the flag is false and otherwise post the controller call onto a background
 * HandlerThread. Every result callback re-checks the flag under the instance lock, so answers
 * arriving after release are discarded without calling the caller. The handlers and thread are
 * static, so they are shared by all instances and replaced by whichever instance calls setup last.
 */
package com.privenex.tafad.server;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.privenex.tafad.ads.AdResource;
import com.privenex.tafad.ads.AdSelectionResource;
import com.privenex.tafad.ads.ApprovalResource;
import com.privenex.taflib.helpers.LogHelper;

import java.util.List;

public class AdServer {
    public static String TAG = AdServer.class.getSimpleName();
    public static String API_URL = "https://www.promo-server.example/api/v1";
    /**
     * Within this class it is only cleared in release; results are not posted through it, so
     * callers receive them on the HTTP client's callback thread.
     */
    protected static Handler mUiHandler;
    protected static HandlerThread mBackgroundThread;
    protected static Handler mBackgroundHandler;
    /**
     * Guarded by this instance's monitor and read by every result callback to decide whether to
     * deliver.
     */
    protected Boolean mIsSetup;
    protected Context mContext;
    private SettingsController  mSettingsController;
    private AdController mAdsController;
    private ApprovalsController mApprovalsController;
    private HttpClient mHttpClient;

    public AdServer(Context context, String apiKey){
        mContext = context;
        mIsSetup = new Boolean(false);
        mHttpClient = new HttpClient(mContext, apiKey);
        mSettingsController = new SettingsController(mContext, mHttpClient);
        mApprovalsController = new ApprovalsController(mContext, mHttpClient);
        mAdsController = new AdController(mContext, mHttpClient);
    }



    public synchronized void setup() {
        synchronized (this) {
            mUiHandler = new Handler(Looper.getMainLooper());
            // A second setup stops the existing thread first inside startBackgroundThread, so only
            // one background thread is kept.
            startBackgroundThread();
            mIsSetup = true;
        }
    }

    public synchronized void release() {
        synchronized (this) {
            mIsSetup = false;
            // release needs an earlier setup, since mUiHandler is null until then; null here
            // removes every callback and message posted through this handler.
            mUiHandler.removeCallbacksAndMessages(null);
            stopBackgroundThread();

        }
    }

    public synchronized void registerAds(List<AdResource> ads, final ServerCallback<List<String>> cb){
        // ads must be non-null, since its size is logged before any check.
        LogHelper.log(TAG,"validateAds ads " + ads.size());


        synchronized (this){
            if(!mIsSetup){
                LogHelper.log(TAG, "not setup");
                return;
            }
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                // Runs on the background thread, but addAds only enqueues the request, so the
                // thread is free again right away.
                mAdsController.addAds(ads, new HttpClient.RequestCallback<List<String>>() {
                    @Override
                    public void onResult(boolean ok, List<String> data) {
                        synchronized (AdServer.this) {
                            if (!mIsSetup) {
                                LogHelper.log(TAG, "not setup");
                                return;
                            }
                        }
                        if(cb!=null){
                            cb.onResult(ok, data);
                        }
                    }
                });
            }
        };
        mBackgroundHandler.post(runnable);
    }


    public synchronized void validateAds(List<AdSelectionResource> ads, final ServerCallback<List<ApprovalResource>> cb){
        LogHelper.log(TAG,"validateAds ads " + ads.size());


        synchronized (this){
            if(!mIsSetup){
                LogHelper.log(TAG, "not setup");
                return;
            }
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                mApprovalsController.getApprovals(ads, new HttpClient.RequestCallback<List<ApprovalResource>>() {
                    @Override
                    public void onResult(boolean ok, List<ApprovalResource> data) {
                        synchronized (AdServer.this) {
                            if (!mIsSetup) {
                                LogHelper.log(TAG, "not setup");
                                return;
                            }
                        }
                        if(cb!=null){
                            cb.onResult(ok, data);
                        }
                    }
                });
            }
        };
        mBackgroundHandler.post(runnable);
    }

    /**
     * Unlike the two methods above, the request is started directly on the caller's thread and is
     * not gated on setup; only delivery of the result checks the flag.
     */
    public void getSettings(final ServerCallback<SettingsRessource> cb){
        mSettingsController.getSettings(new HttpClient.RequestCallback<SettingsRessource>() {
            @Override
            public void onResult(boolean ok, SettingsRessource resource) {
                synchronized (AdServer.this) {
                    if (!mIsSetup) {
                        LogHelper.log(TAG, "not setup");
                        return;
                    }
                }
                LogHelper.log(TAG, "getEnabledProviders getSettings ");
                LogHelper.log(TAG,"result  " + ok);
                if(ok){
                    // resource is only dereferenced when ok, because SettingsController passes
                    // null on every failure.
                    LogHelper.log(TAG, "data " + resource.toString());
                }

                if(cb!=null){
                    cb.onResult(ok, resource);
                }
            }
        });
    }


    private void startBackgroundThread() {
        if (mBackgroundThread != null) {
            stopBackgroundThread();
        }
        mBackgroundThread = new HandlerThread("Module Thread");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        if (mBackgroundHandler != null) {

            // quitSafely, available from API 18, lets messages already due run before the looper
            // stops; older versions fall back to quit, which discards everything pending.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mBackgroundThread.quitSafely();
            } else {
                mBackgroundThread.quit();
            }
            try {
                mBackgroundThread = null;
                mBackgroundHandler = null;
            }catch (Exception e){
                LogHelper.logx(e);
            }
        }
    }


    public interface ServerCallback<T>{
        public void onResult(boolean status, T data);
    }
}
