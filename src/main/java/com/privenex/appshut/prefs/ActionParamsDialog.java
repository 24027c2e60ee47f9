/*
 * Keeps a list of Listener objects and forwards a dialog's dismissal to each one in the order they
 * were added. Listener has an empty onDismiss for subclasses to override.
 */
package com.privenex.appshut.prefs;

import android.content.DialogInterface;

import java.util.ArrayList;

public class ActionParamsDialog {
    private ArrayList<Listener> mListeners = new ArrayList<>();

    public synchronized void clearListeners(){
        mListeners.clear();;
    }
    public synchronized int count(){
        return mListeners.size();
    }
    public synchronized void addListener(Listener listener){
        // Compared with equals, so a listener added twice is notified only once.
        if(!mListeners.contains(listener))
            mListeners.add(listener);
    }
    public synchronized void removeListener(Listener listener){
        mListeners.remove(listener);
    }

    public void notifyOnDismissListenerListeners(DialogInterface dialogInterface){
        for(Listener listener: mListeners){
            listener.onDismiss(dialogInterface);
        }
    }

    static public class Listener{
        public void onDismiss(DialogInterface dialog){  }
    }

}
