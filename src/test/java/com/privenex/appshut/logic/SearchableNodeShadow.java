/*
 * Robolectric shadow of AccessibilityNodeInfo that answers the view-id and text searches by
 * walking the subtree below the real node, starting with the node itself. Both searches share one
 * recursive collector and pass null for the criterion they do not use, so that criterion never
 * matches.
 */
package com.privenex.appshut.logic;

import android.view.accessibility.AccessibilityNodeInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of a window's node tree: the system's searches by view id and by text.
 */
@Implements(AccessibilityNodeInfo.class)
public class SearchableNodeShadow extends ShadowAccessibilityNodeInfo {
    @RealObject
    AccessibilityNodeInfo mNode;

    @Implementation
    protected List<AccessibilityNodeInfo> findAccessibilityNodeInfosByViewId(String viewId) {
        List<AccessibilityNodeInfo> found = new ArrayList<>();
        collect(mNode, viewId, null, found);
        return found;
    }

    @Implementation
    protected List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText(String text) {
        List<AccessibilityNodeInfo> found = new ArrayList<>();
        collect(mNode, null, text, found);
        return found;
    }

    /**
     * Pre-order walk: a node is added before its children, so results come in tree order and
     * include the starting node when it matches. The view id must match exactly, while text
     * matches as a case-sensitive substring, so searching "Ok" also finds a node reading "Okay".
     */
    private static void collect(AccessibilityNodeInfo node, String viewId, String text, List<AccessibilityNodeInfo> found) {
        if ((viewId != null && viewId.equals(node.getViewIdResourceName()))
                || (text != null && node.getText() != null && node.getText().toString().contains(text))) {
            found.add(node);
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            collect(node.getChild(i), viewId, text, found);
        }
    }
}
