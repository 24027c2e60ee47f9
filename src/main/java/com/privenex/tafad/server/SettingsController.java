/*
 * Fetches the server's settings with a parameterless GET and turns the JSON object into a
 * SettingsRessource. getSettings hands the raw body to parseSettings, which fills the cache
 * timeouts and the enabled provider list, using parseProviders for the latter; the result or a
 * failure goes to the callback on the HTTP client's callback thread.
 */
package com.privenex.tafad.server;

import android.content.Context;

import com.privenex.tafad.settings.AdProviderResource;
import com.privenex.taflib.helpers.LogHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsController extends ResourceController{
    public static String TAG = SettingsController.class.getSimpleName();
    /**
     * Derived from the static API_URL when the class is initialised, so changing API_URL
     * afterwards does not change this value.
     */
    static String RESOURCE_URL= AdServer.API_URL + "/settings";

    public SettingsController(Context context, HttpClient httpClient){
        super(context, httpClient);

    }


    public void getSettings(final HttpClient.RequestCallback<SettingsRessource> cb) {
        LogHelper.log(TAG, "getSettings ");
        httpClient().runGetRequest(RESOURCE_URL, new HttpClient.RequestCallback<String>() {
            @Override
            public void onResult(boolean ok, String data) {
                // With a null cb a failed request falls through; parsing null data then throws and
                // is caught, so nothing is delivered.
                if(!ok && cb!=null){
                    cb.onResult(false, null);
                    return;
                }
                LogHelper.log(TAG, "getSettings response " + data);
                try {
                    JSONObject jsonRequest = new JSONObject(data);
                    SettingsRessource settings = parseSettings(jsonRequest);
                    if(cb!=null){
                        cb.onResult(true, settings);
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
    }

    private SettingsRessource parseSettings(JSONObject jsonSettings) throws  Exception {
        SettingsRessource settingsRessource = new SettingsRessource();

        Iterator<String> iKeys = jsonSettings.keys();

        // Keys are matched one by one, so their order in the response does not matter and unknown
        // keys are skipped; missing keys leave their setters uncalled.
        while(iKeys.hasNext()){
            String propKey= iKeys.next();
            if(propKey.equals(JsonKey.adsCacheTimeout)) {
                // getInt accepts an integer or a numeric string such as "30"; any other value
                // throws and the whole settings response is reported as failed.
                settingsRessource.setAdsCacheTimeout(jsonSettings.getInt(propKey));
            }else if(propKey.equals(JsonKey.settingsCacheTimeout)) {
                settingsRessource.setSettingsCacheTimeout(jsonSettings.getInt(propKey));
            }
            else if(propKey.equals(JsonKey.enabledProviders)) {
                JSONArray jsonEnabledProviders = jsonSettings.getJSONArray(propKey);
                List<AdProviderResource> enabledProviders = parseProviders(jsonEnabledProviders);
                settingsRessource.setEnabledProviders(enabledProviders);
            }
        }

        return settingsRessource;
    }

    private List<AdProviderResource> parseProviders(JSONArray jsonEnabledProviders) throws Exception {
        List<AdProviderResource> enabledProviders = new ArrayList<> ();
        for(int i=0;i <jsonEnabledProviders.length();i++){
             JSONObject jsonProvider = jsonEnabledProviders.getJSONObject(i);
             AdProviderResource provider = new AdProviderResource();
             // Each provider object must carry both key and priority; one missing field throws and
             // discards the entire settings, not only that provider.
             provider.setKey(jsonProvider.getString(JsonKey.providerKey));
             provider.setPriority(jsonProvider.getInt(JsonKey.providerPriority));
             enabledProviders.add(provider);
        }
        return enabledProviders;
    }

    interface JsonKey{
        String enabledProviders  = "enabledProviders";
        String providerKey  = "key";
        String providerPriority  = "priority";
        String adsCacheTimeout  = "adsCacheTimeout";
        String settingsCacheTimeout  = "settingsCacheTimeout";
    }
}
