/*
 * Holds one ad's display text, image and target URLs, owning provider key, type and status, filled
 * through setters and read through getters, and serializes it with toJson. Every string field
 * starts empty rather than null, the type starts as APP and the status as 1.
 */
package com.privenex.tafad.ads;

import com.privenex.tafad.db.BaseEntity;
import com.privenex.taflib.helpers.LogHelper;

import org.json.JSONObject;

public class AdResource extends BaseEntity {

    /**
     * Values stored in mAdType and written under the type key by toJson; the default is APP.
     */
    public interface Type {
        int APP = 1;
        int CONTENT = 2;
    }

    public interface Platform {
        int ANDROID = 1;
        int IOS = 2;
        int WEB = 3;
    }

    /**
     * Property names toJson writes each field under; the field behind the call-to-action accessors
     * is written under subtitle.
     */
    public interface JsonKey {
        String key = "key";
        String title = "title";
        String subtitle = "subtitle";
        String target = "target";
        String description = "description";
        String icon = "icon";
        String type = "type";
        String status = "status";
        String providerKey = "providerKey";
        String image = "image";
    }

    /**
     * Character caps; toJson applies only the title, subtitle and description ones, cutting longer
     * text to its first n characters.
     */
    public interface Limits {
        int key = 100;
        int title = 100;
        int subtitle = 100;
        int description =1000;
        int iconUrl = 300;
        int imageUrl = 300;
    }

    private static int DESCRIPTION_MAX_SIZE = 1000;
    private static int TITLE_MAX_SIZE = 100;
    private static int SUBTITLE_MAX_SIZE = 100;
    private static int ICON_URL_MAX_SIZE = 1000;
    private static int IMAGE_URL_MAX_SIZE = 1000;
    private static int KEY_MAX_SIZE = 1000;

    private String mId = "";
    private String mTitle = "";
    private String mSubtitle = "";
    private String mDescription = "";
    private String mIconUrl = "";
    private String mImageUrl = "";
    private String mTargetUrl = "";
    private String mProviderKey = "";
    private int mAdType = Type.APP;
    private int mAdStatus = 1;


    private String mKey = "";


    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Call to action is stored in the subtitle field, so it is serialized under the subtitle key.
     */
    public String getCallToAction() {
        return mSubtitle;
    }

    public void setCallToAction(String cta) {
        mSubtitle = cta;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public void setIconUrl(String iconUrl) {
        mIconUrl = iconUrl;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public String getTargetUrl() {
        return mTargetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        mTargetUrl = targetUrl;
    }

    public String getProviderKey() {
        return mProviderKey;
    }

    public void setProviderKey(String providerKey) {
        mProviderKey = providerKey;
    }

    public int getType() {
        return mAdType;
    }

    public void setType(int adType) {
        mAdType = adType;
    }

    public int getStatus() {
        return mAdStatus;
    }

    public void setStatus(int adStatus) {
        mAdStatus = adStatus;
    }


    /**
     * Builds a new object on each call; a null string field is left out, while type and status are
     * always written. Text is cut with substring to the Limits value: a 150-character title
     * becomes its first 100 characters, and a 40-character one is kept whole. If a put throws, the
     * error is logged and the object built so far is returned.
     */
    public JSONObject toJson(){
        JSONObject json = new JSONObject();
        try{
            if(mKey != null){
                json.put(JsonKey.key, mKey);
            }
            if(mTitle != null){
                json.put(JsonKey.title,
                        mTitle.substring(0, Math.min(mTitle.length(), Limits.title)));
            }
            if(mSubtitle != null){
                json.put(JsonKey.subtitle,
                        mSubtitle.substring(0, Math.min(mSubtitle.length(), Limits.subtitle)));
            }
            if(mTargetUrl != null){
                json.put(JsonKey.target, mTargetUrl);
            }
            if(mDescription != null){
                json.put(JsonKey.description,
                        mDescription.substring(0, Math.min(mDescription.length(), Limits.description)));
            }
            if(mIconUrl != null){
                json.put(JsonKey.icon, mIconUrl);
            }
            if(mImageUrl != null){
                json.put(JsonKey.image, mImageUrl);
            }
            json.put(JsonKey.type, mAdType);
            json.put(JsonKey.status, mAdStatus);
            if(mProviderKey != null){
                json.put(JsonKey.providerKey, mProviderKey);
            }
        }catch (Exception e){
            LogHelper.logx(e);
        }

        return json;
    }


    @Override
    public String toString() {
        String s = "";
        s += "Title : " + mTitle +"\n";
        s += "Target : " + mTargetUrl +"\n";
        s += "Status : " + mAdStatus +"\n";
        return s;
    }
}
