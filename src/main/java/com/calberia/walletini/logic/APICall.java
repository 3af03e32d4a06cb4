package com.calberia.walletini.logic;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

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
import org.json.JSONObject;

/**
 * Runs one API request off the main thread and reports through resultReceiver with code 1 on
 * success and 0 on failure. Both bundles carry "actionType" so the receiver can tell which call
 * finished.
 */
public class APICall extends AsyncTask<Void, Integer, Void> {
    private int actionType;
    private String requestBody;
    private WalletiniResultReceiver resultReceiver;
    private HttpPost request;

	
	public APICall(int actionType,JSONObject jsonRequest, WalletiniResultReceiver resultRec) 
	{
			
		this.actionType = actionType;
		// The body is serialised once, here, so changes made to jsonRequest after construction
		// never reach the request. jsonRequest must not be null.
		this.requestBody = jsonRequest.toString();
        resultReceiver = resultRec;
	}
	

	@Override
	protected Void doInBackground(Void... params) {



        // Kept in a field so onCancelled, which runs on the main thread, can abort it while
        // execute is blocked here.
        request = new HttpPost(HTTPRequestsManager.API_URL);
        HttpParams httpParameters = new BasicHttpParams();
        request.setParams(httpParameters);

        JsonObject json_response = null;

        // Filled before the try so that both the success bundle and the error bundle carry the
        // action type.
        Bundle b = new Bundle();
        b.putInt("actionType",actionType);

        try {
            request.setEntity(new StringEntity(requestBody, "UTF-8"));

            HttpResponse httpResponse = HTTPRequestsManager.getInstance().httpClient.execute(request);
            String json_string = inputStreamToString((InputStream) httpResponse.getEntity().getContent());
            JsonParser jParser = new JsonParser();


            JsonElement jElement = jParser.parse(json_string);


            JsonObject jObject = (JsonObject) jElement;
            // If the "result" key is missing, this throws before json_response is set, so the
            // failure path falls back to the generic network message.
            json_response = jObject.get("result").getAsJsonObject();

            if(json_response==null)
                throw new Exception("Null json response");

            // A "Result" of 0 is a failure reported by the server, and any other integer counts as
            // success. json_response is already set when this throws, so the catch block can show
            // the server's "Error" text.
            if(json_response.get("Result").getAsInt()==0)
                throw new Exception("API level error");
            else
            {


                // Only action types 5 and 23 return extra data. For the others nothing is stored
                // under "activityData".
                Bundle data = dispatchResponse(json_response, actionType);
                if(data!=null)
                    b.putBundle("activityData",data);

                if(resultReceiver!=null)
                    resultReceiver.send(WalletiniResultReceiver.REQUEST_STATUS_FINISHED, b);

            }
        } catch (Exception e) {

            // Exceptions without a message are not logged, but they still produce the error bundle
            // below.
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
                    // Both "Error" and "ForceLogout" must be present. If "Error" reads but
                    // "ForceLogout" is missing, the inner catch replaces the server message with
                    // the generic network error and forcelogout stays false.
                    forcelogout = json_response.get("ForceLogout").getAsBoolean();
                }
                else
                    throw new Exception("Null json response");

            }
            catch(Exception e2)
            {
                WalletiniHelpers.logException(e2);

                // Used whenever the response was never parsed or lacks the error fields.
                errMex = context.getString(R.string.network_error);

            }
            b.putString("Error",errMex);
            b.putBoolean("ForceLogout",forcelogout);
            if(resultReceiver!=null)
                resultReceiver.send(WalletiniResultReceiver.REQUEST_STATUS_ERROR, b);




        }

        return null;
	}


    /**
     * Aborting ends a pending execute with an exception, which reaches the catch in
     * doInBackground. request is still null if the task is cancelled before doInBackground has
     * created it.
     */
    protected void onCancelled() {
        if(request!=null)
            request.abort();
    }

    /**
     * Hands the parsed result to the HTTPResponsesManager handler for the action type. An action
     * type with no case reaches default, runs no handler, and is still reported to the caller as
     * success.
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
             * COMMAND: 3
             * 	REQUEST: {"Command": "GetOrders", "UserToken": "<user token>"}
             */
            case HTTPRequestsManager.ACTION_GET_UPCOMING_ORDERS:
            	rm.didGetOrders(json_response);
                break;

            /**
             * COMMAND: 4
             *	REQUEST: {"Command": "GetOrdersByUser", "UserToken": "<user token>"}
             */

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
            // 12 and 13 share one handler, and 3 and 4 above both call didGetOrders.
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
	 * Reads the whole body. readLine drops line breaks, so the lines are joined with nothing
	 * between them, and JSON needs no newlines between tokens. An empty body yields "".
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
