/*
 * Main screen: a tabbed two-page pager with the running-apps and exception lists, a settings menu
 * entry and an ad strip. Intents carrying one of its three actions are handled once the pager has
 * been laid out, both on creation and when the activity is already open. As the AppController for
 * its pages, it hands out its AdHelper and checks the accessibility and overlay conditions. A
 * sticky RestartAppEvent recreates it so that a new theme or language takes effect.
 */
package com.privenex.appshut;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.privenex.appshut.ad.AdHelper;
import com.privenex.appshut.events.RestartAppEvent;
import com.privenex.appshut.logic.AppController;
import com.privenex.appshut.logic.OverlayPermission;
import com.privenex.appshut.logic.ServerManager;
import com.privenex.appshut.main.AppsFragment;
import com.privenex.appshut.main.ExceptionFragment;
import com.privenex.appshut.prefs.SettingsActivity;
import com.privenex.appshut.utils.FeatureUtil;
import com.privenex.appshut.utils.UiUtil;
import com.privenex.appshut.utils.Util;

import de.greenrobot.event.EventBus;

/**
 * Shows the running apps and the exceptions as two pages, and asks for what closing apps needs.
 */
public class MainActivity extends AppCompatActivity implements AppController {
    public static String TAG = MainActivity.class.getSimpleName();

    /**
     * These are the intent actions handleIntent reacts to; any other action, or none, only brings
     * the activity up.
     */
    public static String ACTION_CHECK_PERMISSIONS = "com.privenex.appshut.action.checkPermissions";
    public static String ACTION_ACCESSIBILITY_ERROR = "com.privenex.appshut.action.accessibilityError";
    public static String ACTION_SHOW_RESULT = "com.privenex.appshut.action.showResult";

    /**
     * PagesAdapter and handleIntent both rely on the apps list being page 0 and the exceptions
     * list being page 1.
     */
    static int PAGE_APPS = 0;
    static int PAGE_EXCEPTIONS = 1;

    ViewPager mPager;
    /**
     * Created after setContentView, because it looks up the ad views in this layout; released in
     * onDestroy.
     */
    AdHelper mAdHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme and language apply only to views inflated after them.
        UiUtil.applyTheme(this);
        Util.setLocale(this, App.settings().getLanguage());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(new PagesAdapter(getSupportFragmentManager()));
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(mPager);

        mAdHelper = new AdHelper(this);
        // Sticky registration also delivers a RestartAppEvent that was posted before this instance
        // registered.
        EventBus.getDefault().registerSticky(this);
        // Only the launching intent is handled here; later intents arrive through onNewIntent.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the handled intent, so a recreation replays the newest
        // action rather than the launching one.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // Unregisters before teardown, so no event reaches an activity that is being destroyed.
        EventBus.getDefault().unregister(this);
        mAdHelper.release();
        super.onDestroy();
    }

    /**
     * Posted by the settings screen after a language, theme or restore change.
     */
    public void onEvent(RestartAppEvent event) {
        // Removed first, or the recreated activity's own sticky registration would receive it
        // again and recreate in a loop.
        EventBus.getDefault().removeStickyEvent(event);
        recreate();
    }

    /**
     * Runs once the pages are laid out, since asking for the overlay goes through the running-apps
     * page.
     */
    private void handleIntent(final Intent intent) {
        mPager.post(new Runnable() {
            @Override
            public void run() {
                // The constant comes first, so an intent without an action matches nothing instead
                // of throwing.
                if (ACTION_CHECK_PERMISSIONS.equals(intent.getAction())) {
                    // The result is ignored here; the screen or request it opens is the whole
                    // outcome.
                    checkConstraints();
                } else if (ACTION_ACCESSIBILITY_ERROR.equals(intent.getAction())) {
                    showAccessibilityError();
                } else if (ACTION_SHOW_RESULT.equals(intent.getAction())) {
                    mPager.setCurrentItem(PAGE_APPS);
                }
            }
        });
    }

    private void showAccessibilityError() {
        new AlertDialog.Builder(this, UiUtil.getDialogTheme(this))
                .setMessage(R.string.msg_error_accessibilityNotRunning)
                .setPositiveButton(R.string.uiMain_openSettings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Asks for what is missing: the accessibility service first, then the overlay permission.
     */
    @Override
    public boolean checkConstraints() {
        // Nothing is asked for when the start conditions already hold.
        if (ServerManager.hasStartConditions())
            return true;

        if (!FeatureUtil.isAccessibilityServiceEnabled()) {
            // Only the accessibility list is opened in this call; the overlay is asked for on a
            // later call, once the service is on.
            startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        } else {
            // The AppsFragment is passed as the requester; if that page is not attached yet, the
            // loop finds nothing and no request is made.
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof AppsFragment)
                    OverlayPermission.requestOverlayPermission(fragment);
            }
        }
        // Returns false whenever something had to be asked for, even after the request has gone
        // out.
        return false;
    }

    @Override
    public AdHelper adHelper() {
        return mAdHelper;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * FragmentPagerAdapter keeps created pages in the fragment manager, so getItem is called only
     * for a position that has no fragment yet.
     */
    class PagesAdapter extends FragmentPagerAdapter {
        PagesAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // Every position other than PAGE_APPS gets the exceptions page; getCount limits
            // positions to 0 and 1.
            return position == PAGE_APPS ? new AppsFragment() : new ExceptionFragment();
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == PAGE_APPS ? R.string.uiMain_tabApps : R.string.uiMain_tabExceptions);
        }
    }
}
