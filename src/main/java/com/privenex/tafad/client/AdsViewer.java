/*
 * Displays one ad at a time in views the caller supplies. It asks the ad's provider, through
 * AdsClient, whether the provider draws the view itself or the viewer fills the registered icon,
 * title, action and ad views. showAd marks the current ad, and recycle undoes the rendering and
 * forgets both the ad and the registered views. release does the same and also drops the
 * containers. Clicks and impressions are forwarded to AdsClient by ad key.
 */
package com.privenex.tafad.client;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.privenex.tafad.ads.AdResource;
import com.privenex.tafad.providers.AdProvider;
import com.privenex.taflib.helpers.LogHelper;

public class AdsViewer {

    public static String TAG = AdsViewer.class.getSimpleName();

    // Provider render modes: the provider draws the view itself, or the viewer fills native views
    private static final int RENDER_MODE_PROVIDER_VIEW = 2;
    private static final int RENDER_MODE_NATIVE_VIEWS = 1;


    /**
     * Sends a click on either the call-to-action or the whole ad view to AdsClient, using the ad
     * key captured at creation.
     */
    class AdClickListener implements View.OnClickListener {
        private AdResource mAdResource;
        public AdClickListener(AdResource adResource){
            mAdResource = adResource;
        }
        @Override
        public void onClick(View v) {
            mAdClient.notifyAdClick(mAdResource.getKey());

        }
    }


    ViewGroup mAdContainer;
    ViewGroup mAdContent;
    View mAttachedView;

    AdProvider.AdViewHolder mHolder;

    boolean mInitialized = false;
    Boolean mEnabled = true;

    private Context mContext;
    private AdsClient mAdClient;
    private AdResource mCurrentAd;

    public AdsViewer(Context context, AdsClient adClient){
        mAdClient = adClient;
        mContext = context;
        mHolder = new AdProvider.AdViewHolder();
    }

    public void hide(){
        if(mAdContainer != null){
            mAdContainer.setVisibility(View.GONE);
        }
        if(mAttachedView != null){
            mAttachedView.setVisibility(View.GONE);
        }
    }
    public void show(){
        if(mAdContainer != null){
            mAdContainer.setVisibility(View.VISIBLE);
        }
        if(mAttachedView != null){
            mAttachedView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The container is also the content parent unless setAdContent was called first. A later
     * setAdContent replaces it.
     */
    public void setAdContainer(ViewGroup adContainer) {
        mAdContainer = adContainer;
        if(mAdContent == null){
            mAdContent = adContainer;
        }
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }


    public boolean getEnabled() {
        return mEnabled;
    }

    public ViewGroup getAdContainer() {
        return mAdContainer;
    }


    public ViewGroup getAdContent() {
        return mAdContent;
    }

    public void setAdContent(ViewGroup adContentContainer) {
        mAdContent = adContentContainer;
    }

    public void setAttachedView(View view) {
        mAttachedView = view;
    }

    public void setAdView(View view) {
        mHolder.adView = view;
    }

    public void setIconView(ImageView view) {
        mHolder.iconView = view;
    }

    public void setTitleView(TextView view) {
        mHolder.headlineView = view;
    }

    public void setActionButton(View view) {
        mHolder.callToActionView = view;
    }


    /**
     * Hides first, then recycles, then drops every view reference. mHolder itself is kept, so the
     * setters can register new views for reuse.
     */
    public synchronized void release() {
        hide();
        if(isShowing()){
            recycle();
        }
        mAttachedView = null;
        mAdContainer = null;
        mAdContent = null;
        mHolder.adView = null;
        mHolder.iconView = null;
        mHolder.callToActionView = null;
        mHolder.headlineView = null;
        mHolder.bodyView = null;
        mHolder.starRatingView = null;
        mHolder.storeView = null;

    }
    /**
     * Acts only while an ad is showing. After undoing the provider's or the viewer's rendering, it
     * clears every holder view. setAdView, setIconView, setTitleView and setActionButton must
     * therefore be called again before the next showAd. An exception is logged and leaves the
     * state as it stood at that point.
     */
    public synchronized void recycle(){
        try {
            if(isShowing()){
                AdProvider provider = mAdClient.getProvider(mCurrentAd);
                if(provider.getRenderMode() == RENDER_MODE_PROVIDER_VIEW){
                    provider.releaseView(mHolder);
                }else if(provider.getRenderMode() == RENDER_MODE_NATIVE_VIEWS){
                    if(mHolder.iconView != null)
                        mHolder.iconView.setImageDrawable(null);

                    if(mHolder.adView != null){
                        mHolder.adView.setVisibility(View.GONE);
                        mHolder.adView.setOnClickListener(null);
                    }

                    if(mHolder.callToActionView != null){
                        mHolder.callToActionView.setOnClickListener(null);
                    }
                }

                mHolder.adView = null;
                mHolder.iconView  = null;
                mHolder.callToActionView  = null;
                mHolder.headlineView  = null;
                mHolder.bodyView  = null;
                mHolder.starRatingView  = null;
                mHolder.storeView  = null;
                mCurrentAd = null;
            }
        }catch (Exception e){
            LogHelper.logx(e);
        }
    }
    /**
     * Refuses while another ad is showing, so call recycle first. mCurrentAd is set before
     * rendering: if rendering throws, the exception is only logged and the viewer still counts as
     * showing until recycle.
     */
    public synchronized void showAd(AdResource adResource) {
        LogHelper.log(TAG, "showAd");
        try {
            if(mCurrentAd != null){
                LogHelper.log(TAG, "The ad view is being used");
                return;
            }

            mCurrentAd = adResource;

            AdProvider provider = mAdClient.getProvider(adResource);

            if(provider.getRenderMode() == RENDER_MODE_PROVIDER_VIEW){
                provider.renderView(adResource, mHolder);
                // The provider has filled mHolder.adView, which replaces whatever the content
                // parent held.
                mAdContent.removeAllViews();
                mAdContent.addView(mHolder.adView);
            }else if(provider.getRenderMode() == RENDER_MODE_NATIVE_VIEWS){

                // Glide loads the icon asynchronously, and only when an icon view is registered
                // and the URL is non-empty.
                if (mHolder.iconView != null && adResource != null
                        && !adResource.getIconUrl().isEmpty()) {
                    Glide.with(mContext)
                            .load(adResource.getIconUrl())
                            .into(mHolder.iconView);
                }
                if (mHolder.headlineView != null) {
                    mHolder.headlineView.setText(adResource.getTitle());
                }

                if (mHolder.callToActionView != null) {
                    mHolder.callToActionView.setOnClickListener(
                            new AdClickListener(adResource));
                }

                // Old content is removed even when no ad view is registered, which leaves the
                // parent empty.
                mAdContent.removeAllViews();

                if (mHolder.adView != null) {
                    mAdContent.addView(mHolder.adView);
                    mHolder.adView.setVisibility(View.VISIBLE);
                    mHolder.adView.setOnClickListener(
                            new AdClickListener(adResource));
                    // An impression is reported only in native mode and only when an ad view is
                    // attached. The provider-view branch reports none here.
                    mAdClient.notifyAdImpression(adResource.getKey());
                }
            }

        }catch (Exception e){
            LogHelper.logx(e);
        }
    }

    /**
     * True from the start of showAd until recycle completes.
     */
    public boolean isShowing(){
        return mCurrentAd != null;
    }


}
