/*
 * Sends a batch of ad resources to the promos endpoint as a JSON POST and turns the server's reply
 * into a list of error strings. addAds builds the body {"ads": [...]} from each resource's toJson,
 * hands it to the shared HttpClient, and parses the response array with parseErrors before passing
 * the list to the caller's callback on the HTTP client's callback thread.
 */
package com.privenex.tafad.server;

import android.content.Context;

import com.privenex.tafad.ads.AdResource;
import com.privenex.taflib.helpers.LogHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdController extends ResourceController {
    public static String TAG = AdController.class.getSimpleName();
    static String RESOURCE_URL= AdServer.API_URL + "/promos";

    public AdController(Context context, HttpClient httpClient){
        super(context, httpClient);

    }

    public void addAds(List<AdResource> ads, final HttpClient.RequestCallback<List<String>> cb) {
        try {
            LogHelper.log(TAG, "addAds ");

            JSONObject jsonRequest = new JSONObject();
            JSONArray adsResources = new JSONArray();
            // At most 101 ads are sent: the break runs only after the element at index 100 has
            // been added.
            for(int i=0;i<ads.size();i++){
                 adsResources.put(ads.get(i).toJson());
                 if(i==100){
                     break;
                 }
            }
            jsonRequest.put(JsonKey.ads, adsResources);

            httpClient().runPostRequest(RESOURCE_URL, jsonRequest, new HttpClient.RequestCallback<String>() {
                @Override
                public void onResult(boolean ok, String data) {
                    LogHelper.log(TAG, "addAds response " + data);
                    try {
                        List<String> errors = new ArrayList<> ();
                        // An empty body counts as success with no errors; when the request failed
                        // HttpClient passes null, so isEmpty throws and the catch reports false
                        // with a null list.
                        if(!data.isEmpty()){
                            JSONArray jsonRequest = new JSONArray(data);
                            errors = parseErrors(jsonRequest);
                        }
                        if(cb!=null){
                            cb.onResult(true, errors);
                        }
                    }
                    catch(Exception e){
                        LogHelper.logx(e);
                        if(cb!=null){
                            cb.onResult(false, null);
                        }
                    }
                }
            });
        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }

    /**
     * Each array element must be an object; for one with several keys only the last pair visited
     * survives as "key : value", and an object with no keys adds an empty string.
     */
    private List<String> parseErrors(JSONArray jsonArray) throws Exception {
        List<String> errors = new ArrayList<>();
        for(int i=0;i <jsonArray.length();i++){
            JSONObject jsonErrors = jsonArray.getJSONObject(i);
            Iterator<String> iKeys = jsonErrors.keys();
            String error = "";
            while(iKeys.hasNext()){
                String propKey= iKeys.next();
                error = propKey + " : " + jsonErrors.get(propKey).toString();
            }
            errors.add(error);
        }
        return errors;
    }

    public interface JsonKey{
        String ads  = "ads";
    }
}
