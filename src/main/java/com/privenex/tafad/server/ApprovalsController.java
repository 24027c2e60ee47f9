/*
 * Asks the server for the approval status of selected ads and parses the reply into
 * ApprovalResource objects. getApprovals serialises up to 101 selections into an "ads" array,
 * sends it as a query parameter of a GET through the shared HttpClient, and hands the parsed list
 * to the callback on the HTTP client's callback thread. parseApprovals reads key, status and
 * errors from each object, using parseErrors for the nested error list.
 */
package com.privenex.tafad.server;

import android.content.Context;

import com.privenex.tafad.ads.AdSelectionResource;
import com.privenex.tafad.ads.ApprovalResource;
import com.privenex.taflib.helpers.LogHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApprovalsController extends ResourceController {
    public static String TAG = ApprovalsController.class.getSimpleName();
    static String RESOURCE_URL= AdServer.API_URL + "/promos/approvals";

    public ApprovalsController(Context context, HttpClient httpClient){
        super(context, httpClient);

    }

    public void getApprovals(List<AdSelectionResource> ads, final HttpClient.RequestCallback<List<ApprovalResource>> cb) {
        try {
            LogHelper.log(TAG, "getApprovals ");

            JSONObject jsonRequest = new JSONObject();
            JSONArray adsResources = new JSONArray();
            for(int i=0;i<ads.size();i++){
                 adsResources.put(ads.get(i).toJson());
                 // The break runs after index 100 is added, so at most 101 selections go into the
                 // query string.
                 if(i==100){
                     break;
                 }
            }
            jsonRequest.put("ads", adsResources);

            // HttpClient turns each top-level key into a query parameter, so the whole array
            // travels as its JSON text in ads=...
            httpClient().runGetRequest(RESOURCE_URL, jsonRequest, new HttpClient.RequestCallback<String>() {
                @Override
                public void onResult(boolean ok, String data) {
                    LogHelper.log(TAG, "getApprovals response " + data);
                    try {
                        // Null data from a failed request, an empty body or anything but a JSON
                        // array throws here and is reported as false with a null list.
                        JSONArray jsonRequest = new JSONArray(data);
                        List<ApprovalResource> approvals = parseApprovals(jsonRequest);
                        if(cb!=null){
                            cb.onResult(true, approvals);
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

    private List<ApprovalResource> parseApprovals(JSONArray jsonArray) throws Exception {
        List<ApprovalResource> approvals = new ArrayList<>();
        for(int i=0;i <jsonArray.length();i++){
            JSONObject jsonApproval = jsonArray.getJSONObject(i);

            Iterator<String> iKeys = jsonApproval.keys();
            ApprovalResource approval = new ApprovalResource();
            // Keys other than key, status and errors are ignored, and a missing one leaves that
            // setter uncalled; getInt accepts numbers or numeric strings and throws otherwise,
            // which fails the whole response.
            while(iKeys.hasNext()){
                String propKey= iKeys.next();
                if(propKey.equals(JsonKey.key)) {
                    approval.setKey(jsonApproval.getString(propKey));
                }else if(propKey.equals(JsonKey.status)){
                    approval.setStatus(jsonApproval.getInt(propKey));
                }else if(propKey.equals(JsonKey.errors)){
                    JSONArray jsonErrors = jsonApproval.getJSONArray(propKey);
                    approval.setErrors(parseErrors(jsonErrors));
                }
            }
            approvals.add(approval);
        }
        return approvals;
    }


    private List<String> parseErrors(JSONArray jsonArray) throws Exception {
        List<String> errors = new ArrayList<>();
        for(int i=0;i <jsonArray.length();i++){
            JSONObject jsonErrors = jsonArray.getJSONObject(i);
            Iterator<String> iKeys = jsonErrors.keys();
            String error = "";
            while(iKeys.hasNext()){
                String propKey= iKeys.next();
                // As in AdController, only the last key of each error object is kept, formatted as
                // "key : value".
                error = propKey + " : " + jsonErrors.get(propKey).toString();
            }
            errors.add(error);
        }
        return errors;
    }


    public interface JsonKey{
        String key  = "key";
        String status  = "status";
        String errors  = "errors";
    }
}
