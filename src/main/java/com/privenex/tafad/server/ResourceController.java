/*
 * Base for the endpoint controllers, holding the context and the single HttpClient they share;
 * subclasses reach the client through httpClient().
 */
package com.privenex.tafad.server;

import android.content.Context;

public class ResourceController {
    public static String TAG = ResourceController.class.getSimpleName();

    protected Context mContext;
    protected HttpClient mHttpClient;

    public ResourceController(Context context, HttpClient httpClient){
        mContext = context;
        mHttpClient = httpClient;
    }

    protected HttpClient httpClient(){
        return mHttpClient;
    }


}
