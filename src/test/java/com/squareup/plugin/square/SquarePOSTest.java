/*
 * Tests the plugin's actions through SquarePOSExample, reading the intents it starts from the
 * shadow activity and the results it sends from each Call. JUnit builds a new test instance for
 * each test method, so every test gets a fresh activity, Cordova interface and plugin, and options
 * set in one test do not reach another. The tests cover options carrying into later charges,
 * amounts converted to minor units, the error when no amount is given, the store listing when a
 * charge cannot start, how success, error and empty results reach the waiting call, and unknown
 * actions.
 */
package com.squareup.plugin.square;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.squareup.sdk.pos.PosClient;

import java.util.Arrays;

import org.apache.cordova.PluginResult.Status;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class SquarePOSTest {

    final SquarePOSExample app = new SquarePOSExample();

    /**
     * Each call removes the intent it returns, and it returns null once none is left, which the
     * missing-amount test relies on.
     */
    IntentForResult nextCharge() {
        return shadowOf(app.activity).getNextStartedActivityForResult();
    }

    static void assertSent(Status status, String message, SquarePOSExample.Call call) {
        // Status is compared by ordinal because getStatus returns an int; the message is JSON
        // text, so a string result includes its quotes.
        assertEquals(status.ordinal(), call.result.getStatus());
        assertEquals(message, call.result.getMessage());
    }

    @Test
    public void setOptionsReachLaterCharges() throws Exception {
        assertSent(Status.OK, "\"OK\"", app.exec("setOptions", "{\"squareApplicationId\":\"app-1\",\"currency\":\"EUR\","
            + "\"tenders\":[\"card\",\"cash\"],\"locationId\":\"loc-1\",\"timeout\":4000,\"note\":\"n1\",\"state\":\"s1\"}"));
        // The charge's own note n2 is expected to win over the setOptions note n1, while its
        // metadata s1 comes from setOptions because the charge gives no state.
        app.exec("initTransaction", "{\"amount\":1,\"note\":\"n2\"}");
        Intent first = nextCharge().intent;
        assertEquals("app-1", first.getStringExtra(PosClient.EXTRA_CLIENT_ID));
        assertEquals("EUR", first.getStringExtra(PosClient.EXTRA_CURRENCY_CODE));
        // The lower-case tender names from setOptions are expected as upper-case names, in the
        // order they were given.
        assertEquals(Arrays.asList("CARD", "CASH"), first.getStringArrayListExtra(PosClient.EXTRA_TENDER_TYPES));
        assertEquals("loc-1", first.getStringExtra(PosClient.EXTRA_LOCATION_ID));
        // The 0 default makes a missing timeout fail the assertion against 4000.
        assertEquals(4000L, first.getLongExtra(PosClient.EXTRA_AUTO_RETURN_TIMEOUT_MS, 0));
        assertEquals("n2", first.getStringExtra(PosClient.EXTRA_NOTE));
        assertEquals("s1", first.getStringExtra(PosClient.EXTRA_REQUEST_METADATA));

        app.exec("initTransaction", "{\"amount\":2}");
        // The second charge has no note yet is expected to carry n2, so a charge's note is
        // expected to stay for later charges.
        assertEquals("n2", nextCharge().intent.getStringExtra(PosClient.EXTRA_NOTE));
    }

    @Test
    public void initTransactionChargesMinorUnits() throws Exception {
        app.exec("initTransaction", "{\"amount\":12.34}");
        Intent charge = nextCharge().intent;
        assertEquals(PosClient.POINT_OF_SALE_PACKAGE, charge.getPackage());
        assertEquals(1234, charge.getIntExtra(PosClient.EXTRA_TOTAL_AMOUNT, 0));
        // With no setOptions call, GBP is expected as the currency.
        assertEquals("GBP", charge.getStringExtra(PosClient.EXTRA_CURRENCY_CODE));
        app.exec("initTransaction", "{\"amount\":19.99}"); // 1998.999... as a double
        // Truncating 1998.999... would give 1998, so this checks that the amount is rounded.
        assertEquals(1999, nextCharge().intent.getIntExtra(PosClient.EXTRA_TOTAL_AMOUNT, 0));
    }

    @Test
    public void initTransactionWithoutAmountAnswersError() throws Exception {
        assertSent(Status.ERROR, "\"amount in cents is required for charging with Square\"",
            app.exec("initTransaction", "{\"note\":\"x\"}"));
        // No charge intent is expected once the error has been sent.
        assertNull(nextCharge());
    }

    @Test
    public void initTransactionWithoutPointOfSaleOpensStoreListing() throws Exception {
        Uri listing = Uri.parse("market://details?id=com.squareup");
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "Store";
        // Only the listing intent resolves, to the registered store activity.
        shadowOf(app.activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, listing), store);
        // With activity checks on, starting an intent that nothing resolves throws, so the Point
        // of Sale charge cannot start.
        shadowOf(app.activity.getApplication()).checkActivities(true);

        SquarePOSExample.Call call = app.exec("initTransaction", "{\"amount\":1}");
        Intent started = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(listing, started.getData());
        // The call is left unanswered when the listing opens.
        assertNull(call.result);
    }

    @Test
    public void chargeResultAnswersTheWaitingCall() throws Exception {
        SquarePOSExample.Call call = app.exec("initTransaction", "{\"amount\":1,\"state\":\"s1\"}");
        app.answerSuccess(nextCharge(), "c1", "s-1");
        // The success result is expected as one JSON object with both transaction ids and the
        // echoed metadata.
        assertSent(Status.OK, "{\"clientTransactionId\":\"c1\",\"serverTransactionId\":\"s-1\",\"metadata\":\"s1\"}", call);

        call = app.exec("initTransaction", "{\"amount\":1}");
        // A cancellation is expected to be sent as an ERROR whose message is a JSON object holding
        // the error code, description and metadata.
        app.cordova.onActivityResult(nextCharge().requestCode, Activity.RESULT_CANCELED, new Intent()
            .putExtra(PosClient.EXTRA_ERROR_CODE, "TRANSACTION_CANCELED")
            .putExtra(PosClient.EXTRA_ERROR_DESCRIPTION, "cancelled")
            .putExtra(PosClient.EXTRA_REQUEST_METADATA, "s1"));
        JSONObject error = new JSONObject(call.result.getMessage());
        assertEquals(Status.ERROR.ordinal(), call.result.getStatus());
        assertEquals("TRANSACTION_CANCELED", error.getString("errorCode"));
        assertEquals("cancelled", error.getString("errorDescription"));
        assertEquals("s1", error.getString("metadata"));

        call = app.exec("initTransaction", "{\"amount\":1}");
        // Null data is expected to give a fixed error message.
        app.cordova.onActivityResult(nextCharge().requestCode, Activity.RESULT_CANCELED, null);
        assertSent(Status.ERROR, "\"no result returned from Square Point of Sale\"", call);
    }

    @Test
    public void unknownActionAnswersInvalidAction() throws Exception {
        // Any action the plugin does not handle is expected to get INVALID_ACTION.
        assertSent(Status.INVALID_ACTION, "\"Invalid action\"", app.exec("refund", "{}"));
    }
}
