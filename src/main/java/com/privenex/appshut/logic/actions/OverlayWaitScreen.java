/*
 * Builds the wait screen: a donut progress with the current app's label, and an error layout
 * naming one app, swapped in by enableErrorMode and enableDefaultMode. Progress comes in through
 * updateProgress and is applied on the UI thread. Both close buttons and the error app row clear
 * mRunning and notify the close listeners, which CloseAppsAction handles.
 */
package com.privenex.appshut.logic.actions;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.privenex.appshut.R;
import com.privenex.appshut.utils.UiUtil;
import com.privenex.taflib.helpers.PackageHelper;
import com.privenex.uitasks.UiTaskOverlay;

public class OverlayWaitScreen extends UiTaskOverlay
{
    public static String TAG = OverlayWaitScreen.class.getSimpleName();

    View mErrorLayout;
    View mMainLayout;
    TextView mAppName;
    DonutProgress mProgressView;
    Button mCloseErrorView;
    TextView mErrorAppName;
    ImageView mErrorAppIcon;
    View mErrorAppLayout;

    /**
     * Posted through postOnUi because task callbacks may arrive off the UI thread, and views must
     * be changed only on it.
     */
    public void updateProgress(final float progress, final String app ){
        postOnUi(new Runnable() {
            @Override
            public void run() {
                onProgressUpdated(progress,app);
            }
        });
    }

    @Override
    protected  View setupView() {
        super.setupView();

        View rootView = LayoutInflater.from(UiUtil.getAppThemedContext(mContext)).inflate(R.layout.overlay_wait_screen, null, false);
        // A clickable root consumes touches, so they do not fall through the overlay.
        rootView.setClickable(true);
        mAppName = (TextView)rootView.findViewById(R.id.app_name);
        mProgressView = (DonutProgress)rootView.findViewById(R.id.progress);
        Button closeView = (Button)rootView.findViewById(R.id.close);
        final TextView msgView = (TextView)rootView.findViewById(R.id.msg);
        mMainLayout = rootView.findViewById(R.id.main_layout);
        mErrorLayout = rootView.findViewById(R.id.error_layout);
        mCloseErrorView = (Button)rootView.findViewById(R.id.error_close);

        mErrorAppIcon = (ImageView)rootView.findViewById(R.id.error_app_icon);
        mErrorAppName = (TextView)rootView.findViewById(R.id.error_app_name);
        mErrorAppLayout = rootView.findViewById(R.id.error_app_layout);

        // The bar runs from 0 to 100, and onProgressUpdated scales a 0 to 1 fraction to fit it.
        mProgressView.setMax(100);
        mProgressView.setProgress(0);
        mProgressView.setText(mContext.getResources().getString(R.string.msg_starting));

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // These are the same steps as closeOverlay: mRunning is cleared before the
                // listeners run, and the label changes to the stopping text.
                mRunning = false;
                mProgressView.setText(mContext.getResources().getString(R.string.msg_stopping));
                notifyOnCloseClickedListeners();
            }
        });

        mCloseErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeOverlay();
            }
        });

        // setFontFeatureSettings exists from API 21 onward; smcp asks the font for small capitals.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            mAppName.setFontFeatureSettings("smcp");

        return rootView;
    }

    protected void onProgressUpdated(float progress, String app){

        // For example, 0.5 gives 50 and "50%"; the cast truncates, so 0.999 shows 99%.
        mProgressView.setProgress(progress*100);

        mProgressView.setText((int)(progress*100) + "%");

        // A null app, which the settings task sends, or a failed label lookup that yields an empty
        // name, leaves the previous label in place.
        if (app != null) {
            String name = getAppName(app);
            if (!name.isEmpty())
                mAppName.setText(name);
        }
    }


    @Override
    public void enableErrorMode(String errorSourceApp){
        super.enableErrorMode(errorSourceApp);

        mErrorAppName.setText(PackageHelper.getAppLabel(mContext, errorSourceApp));
        mErrorAppIcon.setImageDrawable(PackageHelper.getAppIcon(mContext, errorSourceApp));

        // Tapping the named app closes the overlay, just like the error close button.
        mErrorAppLayout.setClickable(true);
        mErrorAppLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeOverlay();
            }
        });

        mMainLayout.setVisibility(View.GONE);
        mErrorLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void enableDefaultMode(){
        super.enableDefaultMode();
        mMainLayout.setVisibility(View.VISIBLE);
        mErrorLayout.setVisibility(View.GONE);
    }

    void closeOverlay(){
        mRunning = false;
        mProgressView.setText(mContext.getResources().getString(R.string.msg_stopping));
        notifyOnCloseClickedListeners();
    }

    /**
     * Any lookup exception is swallowed and an empty string is returned, which onProgressUpdated
     * treats as no name.
     */
    private String getAppName(String packageName){
        String name = "";
        try {
           name = PackageHelper.getAppLabel(mContext,packageName);
         } catch (Exception e){

        }
        return name;
    }

}
