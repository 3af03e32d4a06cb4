package com.calberia.walletini.logic;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.calberia.walletini.R;
import com.calberia.walletini.Walletini;
import com.calberia.walletini.WalletiniHelpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

/**
 * Same API call as APICall, run as an IntentService. Parameters arrive as intent extras, and the
 * work runs on the service's worker thread, one intent at a time. Results go to the "receiver"
 * extra with code 1 on success and 0 on failure.
 */
public class APIRequestService  extends IntentService {

    public APIRequestService() {
        super("APIRequestService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        ResultReceiver resultReceiver = intent.getParcelableExtra("receiver");
        // If the "actionType" extra is missing, the value is -1, which matches no case in
        // dispatchResponse. A successful reply then runs no handler and has no "activityData".
        int actionType = intent.getIntExtra("actionType",-1);
        // The request JSON arrives already serialised as a string under this key.
        String requestBody = intent.getStringExtra("requestJsonToString");

        HttpPost request = new HttpPost(HTTPRequestsManager.API_URL);


        HttpParams httpParameters = new BasicHttpParams();
        request.setParams(httpParameters);
        JsonObject json_response = null;

        // Filled before the try so that the success bundle and the error bundle both carry the
        // action type.
        Bundle b = new Bundle();
        b.putInt("actionType",actionType);

        try {
            request.setEntity(new StringEntity(requestBody, "UTF-8"));

            // Uses the HTTP client held by HTTPRequestsManager, the same one APICall uses.
            HttpResponse httpResponse = HTTPRequestsManager.getInstance().httpClient.execute(request);
            String json_string = inputStreamToString((InputStream) httpResponse.getEntity().getContent());
            JsonParser jParser = new JsonParser();


            JsonElement jElement = jParser.parse(json_string);


            JsonObject jObject = (JsonObject) jElement;
            // If the "result" key is missing, this throws while json_response is still null, so
            // the failure path uses a connectivity-based message.
            json_response = jObject.get("result").getAsJsonObject();

            if(json_response==null)
                throw new Exception("Null json response");

            // A "Result" of 0 is a failure reported by the server, and any other integer is
            // success. json_response stays set, so the catch block can pass on the server's
            // "Error" text.
            if(json_response.get("Result").getAsInt()==0)
                throw new Exception("API level error");
            else
            {


                Bundle data = dispatchResponse(json_response, actionType);
                if(data!=null)
                    b.putBundle("activityData",data);

                if(resultReceiver!=null)
                    resultReceiver.send(WalletiniResultReceiver.REQUEST_STATUS_FINISHED, b);


            }
        } catch (Exception e) {

            // Exceptions without a message are not logged, but the error bundle is still sent.
            if(e.getMessage()!=null)
                WalletiniHelpers.logException(e);
            boolean forcelogout=false;
            Context context = Walletini.getAppContext();
            String errMex;


            try
            {
                if(json_response!=null)
                {
                    errMex = json_response.get("Error").getAsString();
                    // Both keys are needed. If "ForceLogout" is missing after "Error" was read,
                    // the inner catch overwrites errMex and forcelogout stays false.
                    forcelogout = json_response.get("ForceLogout").getAsBoolean();
                }
                else
                    throw new Exception("Null json response");

            }
            catch(Exception e2)
            {
                // Reached when the response was not parsed or lacks "Error" or "ForceLogout".
                // Connectivity is checked only in this case.
                WalletiniHelpers.logException(e2);

                //se non c'è internet restituisco un messaggio differente
                if(!WalletiniHelpers.hasInternetAccess())
                    errMex = context.getString(R.string.network_offline);
                else
                    errMex = context.getString(R.string.network_error);

            }
            b.putString("Error",errMex);
            b.putBoolean("ForceLogout",forcelogout);

            if(resultReceiver!=null)
                resultReceiver.send(WalletiniResultReceiver.REQUEST_STATUS_ERROR, b);


        }




    }

    /**
     * Hands the parsed result to the matching HTTPResponsesManager handler. Only 5 and 23 return a
     * Bundle for "activityData". Types without a case reach default and still count as success.
     */
    private Bundle dispatchResponse(JsonObject json_response, int actionType)
    {
        Bundle data = null;
        HTTPResponsesManager rm = HTTPResponsesManager.getInstance();
        switch(actionType)
        {

            /**
             * COMMAND: 0
             * REQUEST: {"Command": "Register", "Name": "<user name>", "Email": "<user email>", "Image": "<base64encodedimage>"}
             */
            case HTTPRequestsManager.ACTION_REGISTER:
                rm.didRegister(json_response);
                break;

             /**
             * COMMAND: 1
             * REQUEST: {"Command": "Login", "Email": "<user email>", "Password": "<user password>", "MD5Password": boolean}
             */
            case HTTPRequestsManager.ACTION_LOGIN:
                rm.didLogin(json_response);
                break;

            /**
             * COMMAND: 2
             * REQUEST: {"Command": "RequestNewPassword", "Email": "<user email>"}
             */
            case HTTPRequestsManager.ACTION_FORGOT_PASSWORD:
                rm.didRequestNewPassword(json_response);
                break;

             /**
             * COMMAND: 3,4
             * 	REQUEST: {"Command": "GetOrders", "UserToken": "<user token>"}
             *	REQUEST: {"Command": "GetOrdersByUser", "UserToken": "<user token>"}
             */
            case HTTPRequestsManager.ACTION_GET_UPCOMING_ORDERS:
            // 3 and 4 share didGetOrders, and 12 and 13 below share didGetPendingTransfers.
            case HTTPRequestsManager.ACTION_GET_PAST_ORDERS:
                rm.didGetOrders(json_response);
                break;

            /**
             * COMMAND: 5
             *	REQUEST: {"Command": "GetEvents", "Username": "<username>", "UserToken": "<user token>"}
             */

            case HTTPRequestsManager.ACTION_GET_EVENTS:
                data = rm.didGetEvents(json_response);
                break;


            /**
             * COMMAND: 6
             *	REQUEST: {"Command": "GetLocations", "UserToken": "<user token>"}
             */

            case HTTPRequestsManager.ACTION_GET_LOCATIONS:
                rm.didGetLocations(json_response);
                break;


            /**
             * COMMAND: 9
             *	REQUEST: {"Command": "GetFriends","UserToken": "<user token>"}
             */
            case HTTPRequestsManager.ACTION_GET_FRIENDS:
                rm.didGetFriends(json_response);
                break;

            /**
             * COMMAND: 10
             *	REQUEST: {"Command": "GetOrdersByCurrentUserFriends","UserToken": "<user token>"}
             */
            case HTTPRequestsManager.ACTION_GET_FRIENDS_ORDERS:
                rm.didGetFriendsOrders(json_response);
                break;

            /**
             * COMMAND: 11
             * REQUEST: {"Command": "GetOrdersByFriend","Username": "<username>", "UserToken": "<user token>"}
             */
            case HTTPRequestsManager.ACTION_GET_ORDERS_BY_FRIEND:
                rm.didGetOrdersByFriend(json_response);
                break;
            /**
             * COMMAND: 12,13
             *	REQUEST: {"Command": "GetPendingTransfers", "UserToken": "<user token>"}
             */
            case HTTPRequestsManager.ACTION_GET_INCOMING_TRANSFERS:
            case HTTPRequestsManager.ACTION_GET_OUTGOING_TRANSFERS:
                rm.didGetPendingTransfers(json_response);
                break;

             /**
             * COMMAND: 14
             *	REQUEST: {"Command": "GetCompletedTransfers", "UserToken": "<user token>"}
             */
            case HTTPRequestsManager.ACTION_GET_COMPLETED_TRANSFERS:
                rm.didGetCompletedTransfers(json_response);
                break;

            /**
             * COMMAND: 15
             * 	REQUEST: {"Command": "CreateTransfer","PriceUid": "<tid>","ReceiverUsername": "<username>","UserToken": "<user token>"}
             */
            case HTTPRequestsManager.ACTION_REQUEST_TRANSFER:
                rm.didRequestTransfer(json_response);
                break;

            /**
             * COMMAND: 16
             * 	REQUEST: {"Command": "CancelTransfer", "TransferUid": "<uid>", "UserToken": "<user token>"}
             */
            case HTTPRequestsManager.ACTION_CANCEL_TRANSFER:
                rm.didCancelTransfer(json_response);
                break;

            /**
             * COMMAND: 17
             * 	REQUEST: {"Command": "AcceptTransfer", "TransferUid": "<uid>", "UserToken": "<user token>"}
             */
            case HTTPRequestsManager.ACTION_ACCEPT_TRANSFER:
                rm.didAcceptTransfer(json_response);
                break;

            /**
             * COMMAND: 18
             * 	REQUEST: {"Command": "RefuseTransfer", "TrancetransferUid": "<uid>", "UserToken": "<user token>"}
             */
            case HTTPRequestsManager.ACTION_REFUSE_TRANSFER:
                rm.didRefuseTransfer(json_response);
                break;

            /**
             * COMMAND: 19
             * 	REQUEST: {"Command": "EditUserPicture", "UserToken": "<user token>", "Image": "<base64 serialized image>"}
             */
            case HTTPRequestsManager.ACTION_EDIT_USER_PICTURE:
                rm.didEditUserPicture(json_response);
                break;

            /**
             * COMMAND: 20
             * 	REQUEST: {"Command": "EditUserInfo", "UserToken": "<user token>", "UserToken": "<user token>", "Name": "<name>", "Username": "<username>", "Linkedin": "<linkedin profile URL or null>", "Facebook": "<facebook profile URL or null>", "Twitter": "<twitter profile URL or null>", "Website": "<website URL or null>", "Blog": "<blog URL or null>"}
             */
            case HTTPRequestsManager.ACTION_EDIT_USER_INFO:
                rm.didEditUserInfo(json_response);
                break;

            /**
             * COMMAND: 21
             * 	REQUEST: {"Command": "EditUserPayoutInfo", "UserToken": "<user token>", "PayPalData": "<paypal data or null>", "BankAccountData": "<bank account data or null>",}
             */
            case HTTPRequestsManager.ACTION_EDIT_USER_PAYOUT_INFO:
                rm.didEditUserPayoutInfo(json_response);
                break;

            /**
             * COMMAND: 22
             * 	REQUEST: {"Command": "EditUserEmails", "UserToken": "<user token>", "Emails": "<array of email addresses>"}
             */
            case HTTPRequestsManager.ACTION_EDIT_USER_EMAILS:
                rm.didEditUserEmails(json_response);
                break;

            /**
             * COMMAND: 23
             * 	REQUEST: {"Command": "UploadTicket", "UserToken": "<user token>", TicketData: {"Barcode":"<barcode>","Price":"<price>",		"Currency":"<price currency>", "PurchaseDate":"<date string>"}}}
             */
            case HTTPRequestsManager.ACTION_UPLOAD_TICKETS:
                data = rm.didUploadTicket(json_response);
                break;

            /**
             * COMMAND: 24
             * 	REQUEST: {"Command": "ConfirmImport", "UserToken": "<user token>", "PriceUid": "<tid>"}
             */
            case HTTPRequestsManager.ACTION_IMPORT_TICKETS:
                rm.didConfirmImport(json_response);
                break;

            /**
             * COMMAND: 25
             * 	REQUEST: {"Command": "StoreDeviceToken", "UserToken": "<user token>", "Token": "<token>"}
             */
            case HTTPRequestsManager.ACTION_STORE_DEVICE_TOKEN:
                rm.didStoreDeviceToken(json_response);
                break;


            // Unlisted numbers such as 7 and 8 end up here.
            default:
                break;


        }

        return data;
    }


    /**
     * Lines are joined without the separators that readLine removes, which keeps JSON parseable.
     * An empty body yields "".
     */
    private String inputStreamToString(InputStream inputStream) throws IOException{
        String json_string = "";
        String line;

        BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
        while ((line = rd.readLine()) != null){
            json_string+=line;
        }
        return json_string;
    }
}
