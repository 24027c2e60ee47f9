package com.privenex.uitasks;

import android.content.Context;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.List;
import java.util.Locale;

public class TaskAction {
    public static String TAG = TaskAction.class.getSimpleName();
    protected Context mContext;
    protected UiTaskManager mManager;
    protected AccessibilityNodeInfo mRoot;
    TaskStage mStage;
    boolean mRunning;

    public TaskAction(TaskStage stage) {
        mContext = UiTaskLib.getContext();
        this.mStage =stage;
        mManager = mStage.getManager();
        mRunning = true;
    }

    protected AccessibilityNodeInfo getRoot() {
        return mRoot;
    }

    public void initialize() {

    }
    public synchronized void release(){
        mRunning = false;
        mManager = null;
        mStage = null;
    }
    public synchronized boolean isRunning(){
        return mRunning;
    }
    public Context getContext(){
        return mContext;
    }
    public TResult execute(AccessibilityNodeInfo root) {
        mRoot = root;
        TResult status = onExecute();
        mRoot = null;
        return status;
    }
    public UiTaskManager getManager(){
        return getStage().getManager();
    }

    public  TaskStage getStage(){
        return mStage;
    }

    protected TResult onExecute(){
        return null;
    }
    protected void performClick(AccessibilityNodeInfo node){
        node.performAction(AccessibilityNodeInfo.ACTION_CLICK);
    }


    protected String getSettingsString(String  string){
        return UiTaskUtil.getString(string, UiTaskUtil.PACKAGE_SETTINGS);
    }

    protected String getSystemString(String  string){
        return  UiTaskUtil.getString(string, UiTaskUtil.PACKAGE_SYSTEM);
    }


    protected String getSystemLocalizedString(int resId) {
        return UiTaskUtil.
                getLocalizedResources(mContext, Locale.getDefault()).getString(resId);
    }
    protected String getString(int resId) {
        return mContext.getResources().getString(resId);
    }

    protected void describeView(){
        UiTaskUtil.traverseNode(mRoot);
    }

    protected AccessibilityNodeInfo searchPanelByChildText(String text){
        return  UiTaskUtil.searchPanelByChildText(mRoot, text);
    }

    protected AccessibilityNodeInfo findClickablePanelByChildText(String panelText, String buttonText) {
        return UiTaskUtil.findClickablePanelByChildTextAndResourceName(mRoot, panelText, buttonText);
    }

    protected AccessibilityNodeInfo findClickablePanelByChildText(String text) {
        return UiTaskUtil.findClickablePanelByChildText(mRoot, text);
    }

    protected AccessibilityNodeInfo findButtonByText(String text){

        return UiTaskUtil.findButtonByText(mRoot, text);
    }

    protected AccessibilityNodeInfo searchButtonByText(String text){

        return UiTaskUtil.searchButtonByText(mRoot, text);
    }

    protected AccessibilityNodeInfo findTextViewByText( String text){
        return UiTaskUtil.findTextViewByText(mRoot,  text);
    }

    protected AccessibilityNodeInfo findButtonById(String id){

        return UiTaskUtil.findButtonById(mRoot, id);
    }

    protected void searchAllButtons( AccessibilityNodeInfo root,
                                            List<AccessibilityNodeInfo> resList,  List<String> names) {
        UiTaskUtil.searchAllButtons(root, resList, names);
    }

    protected List<AccessibilityNodeInfo> findSettingsNodesById( String id){
        return findSettingsNodesById(mRoot, id);
    }


    protected AccessibilityNodeInfo searchButtonNotHavingText(  List<String> texts) {
        return UiTaskUtil.searchButtonNotHavingText(mRoot, texts);
    }

    protected List<AccessibilityNodeInfo> findSettingsNodesById(AccessibilityNodeInfo root, String id){
        List<AccessibilityNodeInfo> list = root
                .findAccessibilityNodeInfosByViewId("com.android.settings:id/" + id);
        if (list.isEmpty()) {
            list = root.findAccessibilityNodeInfosByViewId("android" + ":id/" + id);
        }

        return list;
    }

    protected AccessibilityNodeInfo findSettingsButtonById(String id){

        AccessibilityNodeInfo res = UiTaskUtil.findButtonById(mRoot, "com.android.settings:id/" + id);

        if(res == null){
            res = UiTaskUtil.findButtonById(mRoot, "android" + ":id/" + id);

        }
        return res;
    }






}
