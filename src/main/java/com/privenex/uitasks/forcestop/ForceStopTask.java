/*
 * Builds a two-stage task: the first stage opens a package's details screen and clicks force stop,
 * and the second accepts the confirmation dialog.
 */
package com.privenex.uitasks.forcestop;

import com.privenex.uitasks.TaskStage;
import com.privenex.uitasks.UiTask;
import com.privenex.uitasks.clearCache.v23.MainStage;

/**
 * Force-stops one package: its app-details screen is opened and the force-stop button clicked,
 * then the confirmation dialog is accepted. The task's id is the package name.
 */
public class ForceStopTask extends UiTask {
    public static String TAG = ForceStopTask.class.getSimpleName();

    /**
     * Returned by getId.
     */
    private String mPackageName;

    public ForceStopTask(String packageName) {
        super();
        mPackageName = packageName;

        // The details stage opens the screen as clearCache does, with the force-stop action in
        // place of the storage one.
        TaskStage detailsStage = new MainStage(this, packageName);
        // Clears the actions the borrowed stage came with, so only the force-stop action runs
        // there.
        detailsStage.getActions().clear();
        detailsStage.addAction(new ForceStopAction(detailsStage));
        addStage(detailsStage);

        // The dialog opens by itself after the click, so this stage shows nothing.
        TaskStage confirmStage = new TaskStage(this);
        // Its only action clicks OK, and it keeps the stage until the dialog's button is found.
        confirmStage.addAction(new ConfirmAction(confirmStage));
        addStage(confirmStage);
    }

    @Override
    public String getId() {
        // Two force-stop tasks for the same package share an id.
        return mPackageName;
    }
}
