package com.privenex.uitasks;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import com.privenex.taflib.helpers.LogHelper;

import java.util.List;
import java.util.Locale;

/**
 * Static helpers for searching accessibility node trees and for reading string resources from
 * other installed packages.
 */
public class UiTaskUtil {

    public static String PACKAGE_SETTINGS = "com.android.settings";
    public static String PACKAGE_SYSTEM = "com.android";


    /**
     * Depth-first walk that appends every node that is clickable, enabled and has a class name in
     * classNames. A null node is skipped, so the walk can start on a null root.
     */
    public static void
    searchAllButtons(AccessibilityNodeInfo child, List<AccessibilityNodeInfo> result, List<String> classNames) {
        if (child == null)
            return;

        if (child.isClickable() && child.isEnabled() && classNames.contains(child.getClassName())
           )
        {
            result.add(child);
        }

        if (child.getChildCount() > 0) {
            for (int i = 0; i < child.getChildCount(); i++) {
                searchAllButtons(child.getChild(i), result, classNames);
            }
        }
    }


    /**
     * Returns the first node, in pre-order, that is clickable, enabled and has non-null text not
     * listed in inIgnore. Nodes failing the test are only descended into, never returned; null if
     * nothing matches.
     */
    public static AccessibilityNodeInfo
    searchButtonNotHavingText(AccessibilityNodeInfo child, List<String> inIgnore) {
        AccessibilityNodeInfo btn = null;

        if (child == null)
            return null;

        if (!child.isClickable() || !child.isEnabled() || child.getText() == null
                || inIgnore.contains(child.getText().toString())) {
            if (child.getChildCount() > 0) {
                for (int i = 0; i < child.getChildCount(); i++)    {
                    btn = searchButtonNotHavingText(child.getChild(i), inIgnore);
                    if (btn != null)
                    {
                        return btn;
                    }
                }
            }
        } else {
            btn = child;
            return btn;
        }

        return null;
    }

    /**
     * Returns the first clickable match and recycles every other match, so the caller owns the
     * returned node and must recycle it. Null if none is clickable.
     */
    public static AccessibilityNodeInfo findButtonById(AccessibilityNodeInfo parent, String id) {
        AccessibilityNodeInfo btn = null;
        List<AccessibilityNodeInfo> nodes = parent.findAccessibilityNodeInfosByViewId(id);

        for (AccessibilityNodeInfo node : nodes) {
            if (btn == null && node.isClickable()) {
                btn = node;
            } else {
                node.recycle();
            }
        }

        return btn;
    }

    public static AccessibilityNodeInfo findButtonByText(AccessibilityNodeInfo parent, String text) {

        AccessibilityNodeInfo btn = null;
        List<AccessibilityNodeInfo> nodes = parent.findAccessibilityNodeInfosByText(text);

        for (AccessibilityNodeInfo node : nodes) {
            if (btn == null && node.isClickable()) {
                btn = node;
            } else {
                node.recycle();
            }
        }

        return btn;
    }

    /**
     * Only nodes whose class name is exactly TextView match.
     */
    public static AccessibilityNodeInfo findTextViewByText(AccessibilityNodeInfo parent, String text) {

        AccessibilityNodeInfo btn = null;
        List<AccessibilityNodeInfo> nodes = parent.findAccessibilityNodeInfosByText(text);

        for (AccessibilityNodeInfo node : nodes) {
            if (btn == null && node.getClassName().equals(TextView.class.getName()) ) {
                btn = node;
            } else {
                node.recycle();
            }
        }

        return btn;
    }

    /**
     * If parent itself is clickable and carries the text, its own parent is returned. Children are
     * searched with searchPanelByChildText, which does not require clickability.
     */
    public static AccessibilityNodeInfo searchButtonByText(AccessibilityNodeInfo parent, String text) {
        AccessibilityNodeInfo panel = null;
        if (text.equals(parent.getText()) && parent.isClickable()) {
            panel = parent.getParent();
        } else {
            if (parent.getChildCount() > 0) {
                for (int i = 0; i < parent.getChildCount(); i++) {
                    panel = searchPanelByChildText(parent.getChild(i), text);
                    if (panel != null) {
                        return panel;
                    }
                }
            }
        }

        return panel;
    }

    /**
     * Returns the parent of the first node, in pre-order, whose text equals text; null if none.
     * parent must not be null.
     */
    public static AccessibilityNodeInfo
    searchPanelByChildText(AccessibilityNodeInfo parent, String text) {
        AccessibilityNodeInfo panel = null;
        if (text.equals(parent.getText())) {
            panel = parent.getParent();
        } else {
            if (parent.getChildCount() > 0) {
                for (int i = 0; i < parent.getChildCount(); i++) {
                    panel = searchPanelByChildText(parent.getChild(i), text);
                    if (panel != null) {
                        return panel;
                    }
                }
            }
        }

        return panel;
    }



    /**
     * Among the text matches, takes the first whose view id resource name equals resourceName. Its
     * parent is returned only if clickable; otherwise the parent is recycled and null returned.
     */
    public static AccessibilityNodeInfo
    findClickablePanelByChildTextAndResourceName(AccessibilityNodeInfo parent, String text, String resourceName) {
        AccessibilityNodeInfo panel = null;
        AccessibilityNodeInfo targetNode = null;

        List<AccessibilityNodeInfo> nodes = parent.findAccessibilityNodeInfosByText(text);

        for (AccessibilityNodeInfo node : nodes) {
            if (targetNode == null && resourceName.equals(node.getViewIdResourceName())  ) {
                targetNode = node;
            } else {
                node.recycle();
            }
        }

        if(targetNode != null)
        {
            AccessibilityNodeInfo checkNode = targetNode.getParent();
            if(checkNode.isClickable())
            {
                panel = checkNode;
            }
            else
            {
                checkNode.recycle();
            }
        }

        return panel;
    }



    /**
     * Same as above, but the first text match is used whatever its id.
     */
    public static AccessibilityNodeInfo
    findClickablePanelByChildText(AccessibilityNodeInfo parent, String text) {
        AccessibilityNodeInfo panel = null;
        AccessibilityNodeInfo targetNode = null;

        List<AccessibilityNodeInfo> nodes = parent.findAccessibilityNodeInfosByText(text);

        for (AccessibilityNodeInfo node : nodes) {
            if (targetNode == null ) {
                targetNode = node;
            } else {
                node.recycle();
            }
        }

        if(targetNode != null)
        {
            AccessibilityNodeInfo checkNode = targetNode.getParent();
            if(checkNode.isClickable())
            {
                panel = checkNode;
            }
            else
            {
                checkNode.recycle();
            }
        }

        return panel;
    }




    /**
     * Reads the string resource called name from packageName's resources, so the text matches what
     * that package shows on the current device. Null if the package is not installed.
     */
    public static String getString(String name, String packageName)
    {
        String text = null;
        PackageManager pm = UiTaskLib.getContext().getPackageManager();

        try
        {
            Resources res = pm.getResourcesForApplication(packageName);
            // An unknown name gives id 0, and getString then throws Resources.NotFoundException,
            // which is not caught here.
            int id = res.getIdentifier(name, "string", packageName);
            text = res.getString(id);

        }
        catch (PackageManager.NameNotFoundException e)
        {
            LogHelper.logx(e);
        }

        return text;
    }

    /**
     * Logs every node depth-first, starting at level 0.
     */
    public static AccessibilityNodeInfo traverseNode(AccessibilityNodeInfo node)
    {
        return traverseNode(0, node);
    }
    public static AccessibilityNodeInfo traverseNode(int level, AccessibilityNodeInfo node)
    {


        if (node == null)
            return null;

        describeNode(level, node);


        if (node.getChildCount() > 0)
        {
            int currentLevel = level + 1;
            for (int i = 0; i < node.getChildCount(); i++) {
                AccessibilityNodeInfo found = traverseNode(currentLevel, node.getChild(i));
                if(found != null)
                    return  found;
            }
        }

        return null;
    }

    public static void describeNode(int level, AccessibilityNodeInfo node)
    {
        LogHelper.log("describeNode level  " + level);
        LogHelper.log("child getClassName " + node.getClassName());
        LogHelper.log("child getViewIdResourceName " + node.getViewIdResourceName());
        LogHelper.log("child getText " + node.getText());
        LogHelper.log("isClickable " + node.isClickable());
        LogHelper.log("isEnabled " + node.isEnabled());
    }



    public  static Resources getLocalizedResources(Context context, Locale desiredLocale) {
        Configuration conf = context.getResources().getConfiguration();
        // Copy first so setLocale does not alter the configuration held by the context's own
        // resources.
        conf = new Configuration(conf);
        conf.setLocale(desiredLocale);
        // Only the new context uses desiredLocale; context keeps its current locale.
        Context localizedContext = context.createConfigurationContext(conf);
        return localizedContext.getResources();
    }

}
