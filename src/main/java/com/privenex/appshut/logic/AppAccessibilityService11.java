/*
 * Accessibility service that, once connected, publishes itself through a static instance so that
 * static methods can toggle UI tasking, perform global actions and open the power menu. Enabling
 * stores a UiTaskManager and subscribes to window state changes with view IDs reported; disabling
 * clears both and zeroes the subscription, each through updateServiceInfo. While enabled, each
 * event goes to the manager unless the screen is off or the call state is not idle, in which case
 * tasking is disabled and server actions are stopped. Unbinding or destruction clears the static
 * instance, after which the static entry points only log or do nothing.
 */
package com.privenex.appshut.logic;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.uitasks.UiTaskManager;

public class AppAccessibilityService11 extends AccessibilityService {

    public static String TAG = AppAccessibilityService11.class.getSimpleName();
    /**
     * Set in onServiceConnected and cleared in release; every static entry point checks it for
     * null before touching the service.
     */
    private static AppAccessibilityService11 sInstance=null;

    private Context mContext;

    TelephonyManager mTelephonyManager;
    UiTaskManager mUiTaskManager;
    AccessibilityNodeInfo mSource;


    /**
     * Gates event forwarding in onAccessibilityEvent and selects which event types
     * updateServiceInfo subscribes to.
     */
    Boolean mEnableUiTasking=false;
    /**
     * Returns the connected service, or null before connection and after unbind or destroy.
     */
    public static AppAccessibilityService11 i(){
        return sInstance;
    }

    @Override
    public void onCreate(){
        LogHelper.log(TAG, "onCreate");

        mContext = getApplicationContext();
        mTelephonyManager = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE));

    }

    private void init() {

    }


    /**
     * True only while an instance is connected and the system still reports its service info.
     */
    public static synchronized boolean isValid(){
        return sInstance != null && sInstance.getServiceInfo() != null;
    }



    /**
     * The method lock and the inner block both use the class monitor, which Java locks
     * reentrantly, so the nested block does not deadlock; the manager is stored before the flag is
     * set and the subscription is updated.
     */
    public static synchronized void enableUiTasking(UiTaskManager runner){
        if(sInstance != null){
            synchronized (AppAccessibilityService11.class){
                sInstance.mUiTaskManager = runner;
                sInstance.mEnableUiTasking = true;

                sInstance.updateServiceInfo();
            }
        }else{
            LogHelper.log(TAG, "null instance");
        }

    }

    /**
     * Clears the flag and the manager, then shrinks the subscription so that no events are
     * delivered for tasking.
     */
    public static synchronized void disableUiTasking(){
        if(sInstance != null){
            synchronized (AppAccessibilityService11.class){
                sInstance.mEnableUiTasking = false;
                sInstance.mUiTaskManager = null;

                sInstance.updateServiceInfo();
            }
        }else{
            LogHelper.log(TAG, "null instance");
        }
    }

    public static synchronized void openPowerMenu(){
        if(sInstance != null)
            sInstance.openPowerMenuImpl();
    }

    public static synchronized void performHomeAction(){
        if(sInstance != null)
            sInstance.performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME);
    }

    public static synchronized void performBackAction(){
        if(sInstance != null)
            sInstance.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
    }

    /**
     * The power dialog global action exists only from Lollipop on; older versions silently do
     * nothing.
     */
    private void openPowerMenuImpl(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
            performGlobalAction(AccessibilityService.GLOBAL_ACTION_POWER_DIALOG);
    }


    @Override
    public void onServiceConnected(){
        super.onServiceConnected();

        LogHelper.log(TAG, "onServiceConnected");
        // Published before init so static callers can reach the service as soon as it is
        // connected.
        sInstance =this;
        init();
    }


    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        try{
            if(event!=null){
                // Same class monitor as enableUiTasking and disableUiTasking, so the flag and
                // manager cannot change while an event is dispatched.
                synchronized (AppAccessibilityService11.class){
                    if (mEnableUiTasking) {
                        // Screen off stops the task run: tasking is disabled and server actions
                        // are stopped instead of forwarding the event.
                        if (!DisplayHelper.isScreenOn(mContext)) {
                            LogHelper.log(TAG," Screen OFF ! ");
                            disableUiTasking();
                            ServerManager.stopActions();
                        } else if (mTelephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                            LogHelper.log(TAG,"Call active ! ");
                            disableUiTasking();
                            ServerManager.stopActions();
                        }  else {



                            // Only reached with tasking enabled, screen on and no call, which is
                            // the state in which enableUiTasking has set a manager.
                            mUiTaskManager.onAccessibilityEvent(event);

                        }
                    }
                    else {
                        // An event arriving while tasking is off reapplies the empty subscription,
                        // cutting further deliveries.
                        updateServiceInfo();
                    }
                }
            }

        }catch (Exception e){
            // Exceptions from the manager or system services are logged and swallowed so the
            // service keeps running.
            LogHelper.logx(e);
        }
    }


    @Override
    public void onInterrupt() {
        LogHelper.log(TAG, "onInterrupt" );
    }


    @Override
    public boolean onUnbind(Intent intent) {

        LogHelper.log(TAG, "onUnbind" );
        // Clears the static instance before the framework unbinds.
        release();

        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        LogHelper.log(TAG, "onDestroy");
        super.onDestroy();

        // Guard keeps a second release from running when onUnbind already cleared the instance.
        if (sInstance != null) {
            release();
        }
    }


    /**
     * Resets event types and flags to zero first, so disabling leaves no subscription; enabled
     * adds only window state changes and view ID reporting.
     */
    private void updateServiceInfo() {
        LogHelper.log(TAG,  "updateServiceInfo() ");

        AccessibilityServiceInfo info = getServiceInfo();
        if (info != null) {
            info.eventTypes=0;
            info.flags=0;

            if(mEnableUiTasking){
                info.eventTypes =  AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
                info.flags = AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS;
            }

            setServiceInfo(info);
        }
    }


    /**
     * Maps an event type to a readable label; any unlisted type falls back to its numeric value as
     * a string.
     */
    private String getEventType(AccessibilityEvent event) {
        String type  ="";
        switch (event.getEventType()) {
            case AccessibilityEvent.TYPE_VIEW_CLICKED:
                type="TYPE_VIEW_CLICKED";
                break;
            case AccessibilityEvent.TYPE_VIEW_LONG_CLICKED:
                type="TYPE_VIEW_LONG_CLICKED";
                break;
            case AccessibilityEvent.TYPE_VIEW_SELECTED:
                type="TYPE_VIEW_SELECTED";
                break;
            case AccessibilityEvent.TYPE_VIEW_FOCUSED:
                type="TYPE_VIEW_FOCUSED";
                break;
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
                type="TYPE_WINDOW_STATE_CHANGED";
                break;
            case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED:
                type="TYPE_NOTIFICATION_STATE_CHANGED";
                break;
            case AccessibilityEvent.TYPE_VIEW_HOVER_ENTER:
                type="TYPE_VIEW_HOVER_ENTER";
                break;
            case AccessibilityEvent.TYPE_VIEW_HOVER_EXIT:
                type="TYPE_VIEW_HOVER_EXIT";
                break;
            case AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED:
                type="TYPE_WINDOW_CONTENT_CHANGED";
                break;
            case AccessibilityEvent.TYPE_VIEW_SCROLLED:
                type="TYPE_VIEW_SCROLLED";
                break;
            case AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED:
                type="TYPE_VIEW_TEXT_SELECTION_CHANGED";
                break;
            case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED:
                type="TYPE_VIEW_ACCESSIBILITY_FOCUSED";
                break;
            case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED:
                type="TYPE_VIEW_TEXT_SELECTION_CHANGED";
                break;
            case AccessibilityEvent.TYPE_VIEW_TEXT_TRAVERSED_AT_MOVEMENT_GRANULARITY:
                type="TYPE_VIEW_TEXT_TRAVERSED_AT_MOVEMENT_GRANULARITY";
                break;
            case AccessibilityEvent.TYPE_GESTURE_DETECTION_START:
                type="TYPE_GESTURE_DETECTION_START";
                break;
            case AccessibilityEvent.TYPE_GESTURE_DETECTION_END:
                type="TYPE_GESTURE_DETECTION_END";
                break;
            case AccessibilityEvent.TYPE_TOUCH_INTERACTION_START:
                type="TYPE_TOUCH_INTERACTION_START";
                break;
            case AccessibilityEvent.TYPE_TOUCH_INTERACTION_END:
                type="TYPE_TOUCH_INTERACTION_END";
                break;
            case AccessibilityEvent.TYPE_VIEW_CONTEXT_CLICKED:
                type="TYPE_VIEW_CONTEXT_CLICKED";
                break;

            default:
                type=""+event.getEventType();
        }

        return type ;
    }


    /**
     * Only drops the static reference; the manager and flag are left untouched.
     */
    private void release(){
        sInstance =null;
    }
}
