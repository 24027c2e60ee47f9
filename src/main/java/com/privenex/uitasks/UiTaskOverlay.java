/*
 * Shows a full-screen, non-focusable window that draws over other apps, meant to be subclassed:
 * setupView supplies the view, and the on* hooks react to loading, progress and updates. Window
 * parameters are rebuilt by initWinManager and updateFlags from the current mMode and mDimScreen.
 * show() and hide() add and remove the view through WindowManager, and showOnUI/hideOnUI post
 * those calls to the main thread. Pre-show and pre-hide listeners are called synchronously; the
 * other notifications are posted on mUiHandler, which setupView creates, so they need show() to
 * have run first. A separate Layout switch between DEFAULT and ERROR records which package caused
 * the error.
 */
package com.privenex.uitasks;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.privenex.taflib.Gtaf;
import com.privenex.taflib.helpers.AppHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.ViewHelper;

import java.util.ArrayList;

public class UiTaskOverlay {

    protected Context mContext;

    public static String TAG = UiTaskOverlay.class.getSimpleName();

    public enum Mode {
        PROGRESS,
        SLEEP,
        ERROR,
    }

    public enum Layout {
        DEFAULT,
        ERROR,

    }
    /**
     * Created by setupView on the thread that calls show; until then it is null and postOnUi
     * silently drops tasks.
     */
    protected Handler mUiHandler;
    protected CancelListener mCancelListener;
    protected boolean mIsVisible = false;
    protected WindowManager mWinManager;
    protected WindowManager.LayoutParams mOverlayLayoutParams;

    protected View mView;
    /**
     * Set in show and cleared in hide; progress updates are delivered only while it is true.
     */
    protected boolean mRunning = false;

    /**
     * System UI visibility flags (immersive sticky, fullscreen, hidden navigation) applied to the
     * view in show.
     */
    protected int uiOptions;
    protected boolean mDimScreen = false;
    protected UiTaskOverlay.Mode mMode;
    protected ArrayList<Listener> mListeners;

    /**
     * Package passed to the first enableErrorMode call; enableDefaultMode leaves it set.
     */
    String mAppLockPackage;
    Layout mLayout;

    public UiTaskOverlay(){
        if(Gtaf.isDebug()) LogHelper.log(TAG, "UiTaskOverlay ");
        mContext = UiTaskLib.getContext();
        mAppLockPackage = "";
        mListeners = new ArrayList<>();
        mDimScreen = false;
        mMode = Mode.PROGRESS;
        mLayout = Layout.DEFAULT;
        initWinManager();
    }

    /**
     * Builds a new params object each time, and runs from the constructor and again on every show,
     * so changes made to the old params object are lost. API 26+ needs TYPE_APPLICATION_OVERLAY;
     * older releases use TYPE_SYSTEM_ALERT, and both require the draw-over-apps permission.
     */
    protected void initWinManager(){
        mOverlayLayoutParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            mOverlayLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else
            mOverlayLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

        mOverlayLayoutParams.format = PixelFormat.RGBA_8888;
        mOverlayLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        mOverlayLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        // Flags are derived from the current mode and dim state, so setMode or dim called before
        // show still take effect here.
        updateFlags();
        mWinManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        mOverlayLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        mOverlayLayoutParams.x = 0;
        mOverlayLayoutParams.y = 0;

        uiOptions = 0;
        uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; // hide navigation bar
        uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;


        mWinManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

        // This also runs from the constructor, so a subclass override executes before the
        // subclass's own field initializers have run.
        onWinManagerInitialized();
    }

    /**
     * Resets the flags to the base set every time. PROGRESS adds keep-screen-on and
     * show-when-locked, SLEEP and ERROR get only the base set, and dimming adds FLAG_DIM_BEHIND.
     * Only the params object changes; a visible window picks up the change after updateOverlay.
     */
    void updateFlags(){
        if(Gtaf.isDebug()) LogHelper.log(TAG, " updateFlags ");
        mOverlayLayoutParams.flags =0;
        mOverlayLayoutParams.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        mOverlayLayoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        mOverlayLayoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        mOverlayLayoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;


        if(mMode == Mode.PROGRESS){
            mOverlayLayoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            mOverlayLayoutParams.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        }
        if(mDimScreen) mOverlayLayoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
    }

    protected void onWinManagerInitialized() {
        ;
    }

    /**
     * Subclasses return the overlay view and should call super so mUiHandler exists. With this
     * base version, show fails on the null view, catches the exception and reports the failure to
     * listeners.
     */
    protected View setupView(){
        mUiHandler = new Handler();
        return null;
    }


    public void postOnUi(Runnable task){
        if(mUiHandler != null) mUiHandler.post(task);
    }

    public interface CancelListener {
        void onCancelled();
    }
    public void setOnCancelListener(CancelListener listener){
        LogHelper.log(TAG, "setOnCancelListener  "+listener);
        mCancelListener = listener;
    }

    public boolean isErrorLayout() {
        return mLayout == Layout.ERROR;
    }
    public String getAppLockPackage() {
        return mAppLockPackage;
    }

    /**
     * The synchronized modifier covers only the posting; the layout change itself runs later on
     * the UI handler.
     */
    public synchronized void enableErrorModeOnUi(final String errorSourceApp){
        postOnUi(new Runnable() {
            @Override
            public void run() {
                enableErrorMode(errorSourceApp);
            }
        });
    }
    public synchronized void enableErrorMode(String errorSourceApp) {
        // While already in ERROR, a later call keeps the first package.
        if(mLayout != Layout.ERROR) {
            mLayout = Layout.ERROR;
            mAppLockPackage = errorSourceApp;
        }
    }

    public synchronized void enableDefaultModeOnUi(){
        postOnUi(new Runnable() {
            @Override
            public void run() {
                enableDefaultMode();
            }
        });
     }

    public synchronized void enableDefaultMode() {
        if(mLayout != Layout.DEFAULT) {
            mLayout = Layout.DEFAULT;
        }
    }

    /**
     * Like undim and setMode, this changes only the params; call updateOverlay or
     * updateOverlayOnUi to apply it to a shown window.
     */
    public void dim() {
        mDimScreen = true;
        updateFlags();
    }
    public void undim() {
        mDimScreen = false;
        updateFlags();
    }

    public boolean isProgressMode(){
        return mMode == Mode.PROGRESS;
    }
    public boolean isSleepMode(){
        return mMode == Mode.SLEEP;
    }

    public void setMode(Mode mode){
        mMode = mode;
        updateFlags();
    }

    protected void onUpdateOverlay(){;};

    public synchronized void updateOverlay(){
        // Skipped unless the view is both marked visible and still attached to a window.
        if(mIsVisible && mView.getParent() != null) {
            mWinManager.updateViewLayout(mView, mOverlayLayoutParams);
            onUpdateOverlay();
        }
    }




    public synchronized void updateOverlayOnUi(){
        postOnUi(new Runnable() {
            @Override
            public void run() {
                updateOverlay();
            }
        });
    }

    public synchronized boolean isShown(){
        return mIsVisible;
    }


    public void updateProgress(final float progress){

        postOnUi(new Runnable() {
            @Override
            public void run() {
                // The mRunning check happens when the runnable runs, so an update queued just
                // before hide is dropped.
                if(mRunning){
                    onProgressUpdated(progress);
                }
            }
        });
    }

    protected void onProgressUpdated(final float progress){};

    protected void onViewLoaded(){
        // Called once per shown view, from its first global layout pass.
        if(Gtaf.isDebug()) LogHelper.log(TAG, "onViewLoaded");
        notifyOnShownListeners();
    }
    protected void onViewUnloaded(){
        if(Gtaf.isDebug()) LogHelper.log(TAG, "onViewUnloaded");
        notifyOnHiddenListeners();
    }


    public void showOnUI(){

        AppHelper.postOnUi(mContext,
                new Runnable() {
                    @Override
                    public void run() {
                        show();
                    }
                });
    }
    /**
     * The order matters: mark running, build the view, register a one-shot layout listener,
     * rebuild the params, notify pre-show, then add the window. mIsVisible is set only after
     * addView succeeds, so a failed show can be retried, though mRunning stays true.
     */
    public synchronized void show(){

        if(Gtaf.isDebug()) LogHelper.log(TAG, "show "+mIsVisible);
        if(mIsVisible) return;
        try {
            mRunning = true;
            mView = setupView();
            mView.setSystemUiVisibility(uiOptions);
            mView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener is removed first so that later layout passes do not fire
                    // onViewLoaded again.
                    ViewHelper.removeOnGlobalLayoutListener(mView, this);
                    onViewLoaded();
                }
            });

            mOverlayLayoutParams.x = 0;
            mOverlayLayoutParams.y =0;
            initWinManager();

            notifyOnPreShowListeners();

            if(mView.getParent() == null) {
                mWinManager.addView(mView, mOverlayLayoutParams);
            }
            mIsVisible = true;
        }catch (Exception e){
            if(Gtaf.isDebug()) LogHelper.logx(e);
            notifyOnShowFailedListeners();
        }
    }

    public void hideOnUI(){
        AppHelper.postOnUi(mContext,
                new Runnable() {
                    @Override
                    public void run() {
                        hide();
                    }
                });
    }

    /**
     * mRunning is cleared even if the overlay is not shown, which stops pending progress updates;
     * pre-hide listeners run before the view is removed.
     */
    public synchronized void hide(){
        if(Gtaf.isDebug()) LogHelper.log(TAG, "hide");

        try {
            mRunning = false;
            if(Gtaf.isDebug()) LogHelper.log(TAG, "hide "+mIsVisible);
            if (mIsVisible){
                notifyOnPreHideListeners();

                // The parent check avoids calling removeView on a view that is no longer attached.
                if(mView.getParent() != null) mWinManager.removeView(mView);
                mIsVisible = false;
            }
        }catch (Exception e){
            if(Gtaf.isDebug()) LogHelper.logx(e);
        }
    }


    /**
     * Delivered through mUiHandler, so nothing is sent if no view has been set up yet.
     */
    protected void notifyCancelledListeners() {
        postOnUi(new Runnable() {
            @Override
            public void run() {
                LogHelper.log(TAG, "mCancelListener  "+mCancelListener);
                if (mCancelListener != null) mCancelListener.onCancelled();
            }
        });
    }

    public void addListener(UiTaskOverlay.Listener listener){
        mListeners.add(listener);
    }
    public void removeListener(UiTaskOverlay.Listener listener){
        mListeners.remove(listener);
    }
    public void removeAllListeners(){
        mListeners.clear();
    }

    public interface Listener{
        void onPreShow();
        void onShown();
        void onPreHide();
        void onHidden();
        void onShowFailed();
        void onCloseClicked();
    }

    public void notifyOnHiddenListeners() {
        postOnUi(new Runnable() {
            @Override
            public void run() {
                for (UiTaskOverlay.Listener listener : mListeners) {
                    listener.onHidden();
                }
            }
        });
    }

    /**
     * Pre-hide and pre-show callbacks run synchronously on the caller's thread so listeners can
     * act before the window changes; the remaining notifications are posted.
     */
    public void notifyOnPreHideListeners() {
        for (UiTaskOverlay.Listener listener : mListeners) {
            listener.onPreHide();
        }
    }
    public void notifyOnPreShowListeners() {
        for (UiTaskOverlay.Listener listener : mListeners) {
            listener.onPreShow();
        }
    }
    public void notifyOnShownListeners() {
        postOnUi(new Runnable() {
            @Override
            public void run() {
                for (UiTaskOverlay.Listener listener : mListeners) {
                    listener.onShown();
                }
            }
        });
    }
    public void notifyOnShowFailedListeners() {
        postOnUi(new Runnable() {
            @Override
            public void run() {
                for (UiTaskOverlay.Listener listener : mListeners) {
                    listener.onShowFailed();
                }
            }
        });
    }
    public void notifyOnCloseClickedListeners() {
        postOnUi(new Runnable() {
            @Override
            public void run() {
                for (UiTaskOverlay.Listener listener : mListeners) {
                    listener.onCloseClicked();
                }
            }
        });
    }
}
