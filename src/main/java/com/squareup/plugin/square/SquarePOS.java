/*
 * Lets a Cordova web app take a payment through the Square Point of Sale app. A "setOptions" call
 * stores the application id, currency, tenders, location, timeout, note and metadata in instance
 * fields. An "initTransaction" call merges its own options into those same fields, converts the
 * amount to minor units, builds a ChargeRequest and starts it with this instance's request code.
 * The payment app's answer arrives in onActivityResult, which uses the PosClient and callback
 * saved by the charge call to report success or error to JavaScript. Settings persist across calls
 * on the instance, so a later charge reuses earlier values unless it overrides them.
 */
package com.squareup.plugin.square;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

import com.squareup.sdk.pos.ChargeRequest;
import com.squareup.sdk.pos.CurrencyCode;
import com.squareup.sdk.pos.PosClient;
import com.squareup.sdk.pos.PosSdk;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Charge In-Person with Square!
 */
public class SquarePOS extends CordovaPlugin {

    /**
     * Passed to autoReturn as milliseconds.
     */
    private static final int DEFAULT_TIMEOUT = 3500; // in milliseconds
    /**
     * Must name a CurrencyCode constant, since the charge call resolves it with
     * CurrencyCode.valueOf.
     */
    private static final String DEFAULT_CURRENCY = "GBP";

    private static final String LOGTAG = "SquarePOS";

    // action names
    private static final String ACTION_REQUEST_CHARGE = "initTransaction";
    private static final String ACTION_SET_OPTIONS = "setOptions";

    // action options
    private static final String OPT_AMOUNT = "amount";
    private static final String OPT_APPLICATION_ID = "squareApplicationId";
    private static final String OPT_LOCATION_ID = "locationId";
    private static final String OPT_CURRENCY = "currency";
    /**
     * The JavaScript key "state" feeds the request metadata, which is echoed back as "metadata" in
     * both success and error results.
     */
    private static final String OPT_METADATA = "state";
    private static final String OPT_NOTE = "note";
    private static final String OPT_TENDERS = "tenders";
    private static final String OPT_TIMEOUT = "timeout";

    private static final Random RANDOM = new Random();

    /**
     * Each charge call replaces this, so only the most recent charge's callback receives an
     * activity result.
     */
    private CallbackContext requestCallback;
    private PosClient registerClient;

    // options
    private String applicationId;
    private String currency = DEFAULT_CURRENCY;
    private JSONArray tenders;
    private String locationId;
    private int timeout = DEFAULT_TIMEOUT;
    private String note;
    private String metadata;

    /**
     * Picked once per plugin instance and used to recognise this plugin's charge intent in
     * onActivityResult.
     */
    private int requestCode = Math.abs(RANDOM.nextInt());

    @Override
    public boolean execute(String action, JSONArray inputs, CallbackContext callbackContext) throws JSONException {
        // A null result means the handler will answer later through the saved callback, so nothing
        // is sent now.
        PluginResult result = null;
        if (ACTION_SET_OPTIONS.equals(action)) {
            result = executeSetOptions(inputs.optJSONObject(0), callbackContext);
        } else if (ACTION_REQUEST_CHARGE.equals(action)) {
            result = executeRequestCharge(inputs.optJSONObject(0), callbackContext);
        } else {
            Log.d(LOGTAG, String.format("Invalid action passed: %s", action));
            result = new PluginResult(Status.INVALID_ACTION);
        }
        if (result != null) {
            callbackContext.sendPluginResult(result);
        }
        // Unknown actions also return true; the INVALID_ACTION result is how the caller learns of
        // the error.
        return true;
    }

    /**
     * Handler invoked from super when the charge intent returns the result
     *
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.w(LOGTAG, "onActivityResult");
        // Results with another request code belong to other handlers and go to the superclass.
        if (this.requestCode != requestCode) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // With no waiting callback nothing is reported; with no returned data the call gets an error.
        if (requestCallback == null) return;
        if (data == null) {
            requestCallback.error("no result returned from Square Point of Sale");
            return;
        }
        try {
            JSONObject result = new JSONObject();
            if (resultCode == Activity.RESULT_OK) {
                // registerClient is the client created by the charge call that launched this
                // intent.
                ChargeRequest.Success success = registerClient.parseChargeSuccess(data);
                result.putOpt("clientTransactionId", success.clientTransactionId);
                result.putOpt("serverTransactionId", success.serverTransactionId);
                result.putOpt("metadata", success.requestMetadata);
                requestCallback.success(result);
            } else {
                ChargeRequest.Error error = registerClient.parseChargeError(data);
                result.putOpt("errorCode", error.code.toString());
                result.putOpt("errorDescription", error.debugDescription);
                result.putOpt("metadata", error.requestMetadata);
                requestCallback.error(result);
            }
        } catch (JSONException e) {
            // On a JSON failure the callback receives neither success nor error.
            Log.w(LOGTAG, String.format("Caught JSON Exception: %s", e.getMessage()));
        }
    }

    /**
     * Processes ACTION_SET_OPTIONS action.  Takes the calling options and binds them to
     * local variables to be used by subsequent actions.
     *
     * @param options  options as JSONObject
     * @return PluginResult
     */
    private PluginResult executeSetOptions(JSONObject options, CallbackContext callbackContext) {
        Log.w(LOGTAG, "executeSetOptions");
        setOptions(options);
        return new PluginResult(Status.OK);
    }

    private void setOptions(JSONObject options) {
        // Keys that are present replace stored values, and absent keys keep whatever an earlier
        // call set.
        if (options == null) return;
        if (options.has(OPT_APPLICATION_ID)) this.applicationId = options.optString(OPT_APPLICATION_ID);
        if (options.has(OPT_CURRENCY)) this.currency = options.optString(OPT_CURRENCY);
        if (options.has(OPT_TENDERS)) this.tenders = options.optJSONArray(OPT_TENDERS);
        if (options.has(OPT_LOCATION_ID)) this.locationId = options.optString(OPT_LOCATION_ID);
        // optInt yields 0 for a value that is not numeric.
        if (options.has(OPT_TIMEOUT)) this.timeout = options.optInt(OPT_TIMEOUT);
        if (options.has(OPT_NOTE)) this.note = options.optString(OPT_NOTE);
        if (options.has(OPT_METADATA)) this.metadata = options.optString(OPT_METADATA);
    }

    /**
     * Processes ACTION_REQUEST_CHARGE action.  Does some minimal validation of amount, then activates
     * the Square Charge API with some defaults applied.
     *
     * @param options  options as JSONObject
     * @return PluginResult
     */
    private PluginResult executeRequestCharge(JSONObject options, CallbackContext callbackContext) {
        Log.w(LOGTAG, "executeRequestCharge");
        // The amount is read in major units and scaled below, whatever the message says.
        if (options == null || !options.has(OPT_AMOUNT)) {
            return new PluginResult(Status.ERROR, "amount in cents is required for charging with Square");
        }
        // Rounding absorbs floating-point error: 12.34 * 100 is 1233.9999999999998, which rounds
        // to 1234, while a plain cast would give 1233.
        int amount = (int) Math.round(options.optDouble(OPT_AMOUNT) * 100);
        // Saved before the intent starts so that onActivityResult can answer this call.
        requestCallback = callbackContext;
        setOptions(options);
        // A new client is built on every charge, so an application id changed through setOptions
        // takes effect immediately.
        registerClient = PosSdk.createClient(cordova.getActivity(), this.applicationId);
        // An unrecognised currency name makes valueOf throw IllegalArgumentException before any
        // intent is started.
        ChargeRequest.Builder builder = new ChargeRequest.Builder(amount, CurrencyCode.valueOf(currency))
            .autoReturn(timeout, TimeUnit.MILLISECONDS);
        if (note != null) {
            builder = builder.note(note);
        }
        if (metadata != null) {
            builder = builder.requestMetadata(metadata);
        }
        if (tenders != null) {
            // A LinkedHashSet drops duplicate tender names and keeps them in the order given.
            Set<ChargeRequest.TenderType> tenderSet = new LinkedHashSet<ChargeRequest.TenderType>();
            for (int i = 0; i < tenders.length(); i++) {
                // Upper-casing with Locale.ROOT lets "card" match CARD whatever the device locale
                // is; an unknown name makes valueOf throw.
                tenderSet.add(ChargeRequest.TenderType.valueOf(tenders.optString(i).toUpperCase(Locale.ROOT)));
            }
            builder = builder.restrictTendersTo(tenderSet);
        }
        if (locationId != null) {
            builder = builder.enforceBusinessLocation(locationId);
        }
        try {
            Intent intent = registerClient.createChargeIntent(builder.build());
            cordova.startActivityForResult(this, intent, requestCode);
        } catch (ActivityNotFoundException ex) {
            Log.w(LOGTAG, String.format("Caught Exception: %s", ex.getMessage()));
            // If no installed app can take the charge, the Play Store listing opens instead, and
            // the saved callback gets no result.
            registerClient.openPointOfSalePlayStoreListing();
        }
        // Returning null leaves the reply to onActivityResult.
        return null;
    }

}
