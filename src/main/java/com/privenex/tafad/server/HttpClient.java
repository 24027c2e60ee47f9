/*
 * Wraps one OkHttpClient for the promo server API, exposing asynchronous GET and POST calls that
 * deliver the raw response body as a string. Every request passes through RequestInterceptor,
 * which stamps client type, app package and API key headers before it is sent. Results come back
 * through RequestCallback on OkHttp's dispatcher threads, with ok true whenever a body was read
 * and false on transport or read errors; HTTP status codes are not inspected.
 */
package com.privenex.tafad.server;

import android.content.Context;

import com.privenex.taflib.helpers.LogHelper;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class HttpClient {
    public static String TAG = HttpClient.class.getSimpleName();
    static String HEADER_CLIENT_TYPE_ANDROID = "Android";
    public static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * Built once per instance; OkHttp shares its connection pool and dispatcher across all calls
     * made through it.
     */
    private OkHttpClient mClient;
    private Context mContext;
    private String mApiKey;
    private RequestInterceptor mRequestInterceptor;

    public HttpClient(Context context, String apiKey){
        mContext = context;
        mRequestInterceptor = new RequestInterceptor(mContext, apiKey);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(mRequestInterceptor);
        // Connecting may take 15 seconds and each write or read 40 seconds before the call fails
        // into onFailure.
        builder.connectTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(40, TimeUnit.SECONDS)
                .readTimeout(40, TimeUnit.SECONDS);

        mClient = builder.build();
    }



    public void runGetRequest(String url, final RequestCallback<String> cb)
    {
        runGetRequest(url, null, cb);
    }

    public void runGetRequest(String url, JSONObject params, final RequestCallback<String> cb)
    {
        LogHelper.log(TAG,"runGetRequest ");
        try {
            Request.Builder builder = new Request.Builder();


            HttpUrl hUrl = HttpUrl.parse(url);

            // Each key becomes one query parameter holding the JSON text of its value, e.g.
            // {"ads":[{...}]} gives ?ads=[{...}] percent-encoded; the URL is rebuilt per key so
            // parameters accumulate.
            if(params!=null) {
                Iterator<String> iKeys = params.keys();
                while(iKeys.hasNext()){
                    String propKey= iKeys.next();
                     hUrl = hUrl.newBuilder()
                        .addQueryParameter(propKey,  params.get(propKey).toString())
                        .build();
                    LogHelper.log(TAG,"get url  " +hUrl.toString());

                }
            }
            builder.url(hUrl);

            Request request = builder.build();
            mClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    LogHelper.log(TAG,"onFailure");
                    LogHelper.logx(e);
                    if(cb!=null){
                        cb.onResult(false, null);
                    }
                }

                @Override
                public void onResponse(Call call, Response response)  {
                    try {

                        // string() reads the whole body into memory and closes it; a 4xx or 5xx
                        // body is still passed on with ok true.
                        String data = response.body().string();
                        LogHelper.log(TAG, "onResponse " + data);
                        if(cb!=null){
                            cb.onResult(true, data);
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
        catch(Exception e){
            // Reached when the URL cannot be parsed or the request cannot be built; cb is then
            // invoked synchronously on the caller's thread.
            cb.onResult(false, null);
            LogHelper.logx(e);
        }
    }

    public void runPostRequest(String url, JSONObject jsonParams, final RequestCallback<String> cb)
    {
        // jsonParams must be non-null: its text is both logged and sent as the body.
        LogHelper.log(TAG,"runPostRequest " + jsonParams.toString());

        try {
            // The body is the compact JSON text labelled application/json with UTF-8 charset.
            RequestBody requestBody = RequestBody.create(JSON_TYPE, jsonParams.toString());

            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();


            mClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    LogHelper.log(TAG,"runPostRequest onFailure");
                    LogHelper.logx(e);
                    if(cb!=null){
                        cb.onResult(false, null);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {

                        String data = response.body().string();
                        LogHelper.log(TAG, "runPostRequest onResponse " + data);
                        if(cb!=null){
                            cb.onResult(true, data);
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
        catch(Exception e){
            cb.onResult(false, null);
            LogHelper.logx(e);
        }
    }



    /**
     * Registered as an application interceptor, so it runs once per call before OkHttp's own
     * retries and redirects.
     */
    private static class RequestInterceptor implements Interceptor {
        private Context mContext;
        private String mApiKey;

        public RequestInterceptor(Context context, String apiKey) {
            mApiKey = apiKey;
            mContext = context;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            // header() replaces any existing value of each name rather than adding a second one,
            // so each header appears once.
            Request newRequest  = chain.request().newBuilder()
                    .header("X-Client-Type", HEADER_CLIENT_TYPE_ANDROID)
                    .header("X-Client-App", mContext.getPackageName())
                    .header("X-Authorization-Key", mApiKey)
                    .build();
            LogHelper.log("RequestInterceptor url : " + newRequest.url().toString());

            return chain.proceed(newRequest);
        }
    }

    /**
     * status is true when a response body was obtained; data is then the raw text, otherwise null.
     */
    public interface RequestCallback<T>{
        void onResult(boolean status, T data);
    }

    public interface JsonKey{
        String apiKey = "api_key";
    }
}
