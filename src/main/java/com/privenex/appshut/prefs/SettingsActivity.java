/*
 * Hosts the settings screen. The theme and language are applied before super.onCreate, so the
 * views inflated afterwards use them. The fragment is added only on a first creation, because the
 * framework restores it after a recreation. Permission results go to EasyPermissions, which routes
 * them by request code to the waiting callbacks.
 */
package com.privenex.appshut.prefs;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.privenex.appshut.App;
import com.privenex.appshut.permission.EasyPermissions;
import com.privenex.appshut.utils.UiUtil;
import com.privenex.appshut.utils.Util;

/**
 * Hosts SettingsFragment, and hands it the results of the permissions it asks for.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        UiUtil.applySettingsTheme(this);
        Util.setLocale(this, App.settings().getLanguage());
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, grantResults);
    }
}
