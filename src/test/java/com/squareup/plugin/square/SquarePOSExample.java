/*
 * Runs the plugin inside a Robolectric activity, feeding it actions as Cordova's JavaScript bridge
 * would and answering the charge it starts as the Point of Sale app would. Field initializers
 * create the activity, wrap it in a CordovaInterfaceImpl and build the plugin, and the instance
 * initializer then initializes the plugin against that interface. exec turns one options string
 * into the argument array and returns the Call that caught the answer. answerSuccess feeds a
 * result back through cordova.onActivityResult, which is how the waiting call gets answered.
 */
package com.squareup.plugin.square;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.squareup.sdk.pos.PosClient;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * The plugin's start: plays Cordova's part and the Point of Sale app's around one charge.
 * Run with mvn -q test -Dtest=SquarePOSExample [-Dcharge='{"amount":5.5,"note":"x"}'].
 */
@RunWith(RobolectricTestRunner.class)
public class SquarePOSExample {

    /** Stands where cordova.exec's callbacks would be; keeps what would reach JavaScript. */
    static class Call extends CallbackContext {
        /**
         * Null until the plugin sends something; a later send replaces an earlier one.
         */
        PluginResult result;

        Call() {
            // The web view is null; sendPluginResult is overridden without calling super, so no
            // result is handed to it.
            super("SquarePOS", null);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            result = pluginResult;
        }

        @Override
        public String toString() {
            // getStatus is an int ordinal and is mapped back to its enum name; a string message is
            // JSON text, so it prints like OK "OK".
            return result == null ? "(nothing sent)"
                : PluginResult.Status.values()[result.getStatus()] + " " + result.getMessage();
        }
    }

    /**
     * Initializers run in textual order, so cordova wraps a built activity and all three exist
     * before the initializer block runs.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
    final SquarePOS plugin = new SquarePOS();

    {
        // Must run before any exec; the web view and preferences are left null.
        plugin.privateInitialize("SquarePOS", cordova, null, null);
    }

    /** As cordova.exec(ok, fail, "SquarePOS", action, [options]) does. */
    Call exec(String action, String options) throws JSONException {
        Call call = new Call();
        // Brackets make the one-element array that cordova.exec passes, e.g. {"amount":1} becomes
        // [{"amount":1}].
        plugin.execute(action, new JSONArray("[" + options + "]"), call);
        return call;
    }

    /** Answers the charge that the plugin started as the Point of Sale app does on success. */
    void answerSuccess(IntentForResult charge, String clientTransactionId, String serverTransactionId) {
        // The started request code lets CordovaInterfaceImpl route the result to the plugin; the
        // metadata is copied from the charge intent, so it matches what was sent.
        cordova.onActivityResult(charge.requestCode, Activity.RESULT_OK, new Intent()
            .putExtra(PosClient.EXTRA_CLIENT_TRANSACTION_ID, clientTransactionId)
            .putExtra(PosClient.EXTRA_SERVER_TRANSACTION_ID, serverTransactionId)
            .putExtra(PosClient.EXTRA_REQUEST_METADATA, charge.intent.getStringExtra(PosClient.EXTRA_REQUEST_METADATA)));
    }

    @Test
    public void run() throws JSONException {
        System.out.println("setOptions -> "
            + exec("setOptions", "{\"squareApplicationId\":\"sq0idp-example\",\"currency\":\"USD\",\"note\":\"Example order\"}"));
        // A charge system property replaces the default options.
        Call call = exec("initTransaction", System.getProperty("charge", "{\"amount\":12.34,\"state\":\"order-1\"}"));
        IntentForResult charge = shadowOf(activity).getNextStartedActivityForResult();
        // Null when nothing was started for a result, e.g. when the plugin answered with an error
        // instead.
        if (charge != null) {
            Bundle extras = charge.intent.getExtras();
            System.out.println("charge intent for " + charge.intent.getPackage() + ":");
            for (String key : extras.keySet()) {
                System.out.println("  " + key + " = " + extras.get(key));
            }
            // The answer is delivered synchronously, so the call already holds its result when
            // printed.
            answerSuccess(charge, "example-client-transaction", "example-server-transaction");
        }
        System.out.println("initTransaction -> " + call);
    }
}
