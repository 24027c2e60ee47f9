/*
 * Legacy variant of the clear-cache trigger action that adds nothing to its parent.
 */
package com.privenex.uitasks.clearCache.legacy;

import com.privenex.uitasks.TaskStage;
import com.privenex.uitasks.clearCache.v23.TriggerAction;

/**
 * Before M the clear-cache button stands on the app-details screen itself, so the action that
 * clicks it on the storage screen from M on serves there too.
 */
public class TriggerActionLegacy extends TriggerAction {
    public TriggerActionLegacy(TaskStage stage) {
        // Every behaviour is inherited from TriggerAction.
        super(stage);
    }
}
