// Stand-in for Square's Point of Sale SDK (com.squareup.sdk.pos), which is not served here.
package com.squareup.sdk.pos;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Talks to the Square Point of Sale app: builds the charge intent it takes and reads the result
 * intent it sends back, both through the extras named here.
 */
public final class PosClient {

    public static final String POINT_OF_SALE_PACKAGE = "com.squareup";
    public static final String ACTION_CHARGE = "com.squareup.pos.action.CHARGE";

    // Charge intent extras.
    public static final String EXTRA_CLIENT_ID = "com.squareup.pos.CLIENT_ID";
    public static final String EXTRA_TOTAL_AMOUNT = "com.squareup.pos.TOTAL_AMOUNT";
    public static final String EXTRA_CURRENCY_CODE = "com.squareup.pos.CURRENCY_CODE";
    public static final String EXTRA_AUTO_RETURN_TIMEOUT_MS = "com.squareup.pos.AUTO_RETURN_TIMEOUT_MS";
    public static final String EXTRA_NOTE = "com.squareup.pos.NOTE";
    public static final String EXTRA_TENDER_TYPES = "com.squareup.pos.TENDER_TYPES";
    public static final String EXTRA_LOCATION_ID = "com.squareup.pos.LOCATION_ID";
    // Sent with the charge and returned with its result.
    public static final String EXTRA_REQUEST_METADATA = "com.squareup.pos.REQUEST_METADATA";
    // Result intent extras.
    public static final String EXTRA_CLIENT_TRANSACTION_ID = "com.squareup.pos.CLIENT_TRANSACTION_ID";
    public static final String EXTRA_SERVER_TRANSACTION_ID = "com.squareup.pos.SERVER_TRANSACTION_ID";
    public static final String EXTRA_ERROR_CODE = "com.squareup.pos.ERROR_CODE";
    public static final String EXTRA_ERROR_DESCRIPTION = "com.squareup.pos.ERROR_DESCRIPTION";

    private final Context context;
    private final String clientId;

    PosClient(Context context, String clientId) {
        this.context = context;
        this.clientId = clientId;
    }

    /** The intent to start for a result; it names the Point of Sale app's package. */
    public Intent createChargeIntent(ChargeRequest request) {
        ArrayList<String> tenders = new ArrayList<String>();
        for (ChargeRequest.TenderType tender : request.tenderTypes) {
            tenders.add(tender.name());
        }
        return new Intent(ACTION_CHARGE)
            .setPackage(POINT_OF_SALE_PACKAGE)
            .putExtra(EXTRA_CLIENT_ID, clientId)
            .putExtra(EXTRA_TOTAL_AMOUNT, request.totalAmount)
            .putExtra(EXTRA_CURRENCY_CODE, request.currencyCode.name())
            .putExtra(EXTRA_AUTO_RETURN_TIMEOUT_MS, request.autoReturnMillis)
            .putExtra(EXTRA_NOTE, request.note)
            .putExtra(EXTRA_REQUEST_METADATA, request.requestMetadata)
            .putStringArrayListExtra(EXTRA_TENDER_TYPES, tenders)
            .putExtra(EXTRA_LOCATION_ID, request.locationId);
    }

    public ChargeRequest.Success parseChargeSuccess(Intent data) {
        return new ChargeRequest.Success(data.getStringExtra(EXTRA_CLIENT_TRANSACTION_ID),
            data.getStringExtra(EXTRA_SERVER_TRANSACTION_ID), data.getStringExtra(EXTRA_REQUEST_METADATA));
    }

    public ChargeRequest.Error parseChargeError(Intent data) {
        return new ChargeRequest.Error(ChargeRequest.ErrorCode.valueOf(data.getStringExtra(EXTRA_ERROR_CODE)),
            data.getStringExtra(EXTRA_ERROR_DESCRIPTION), data.getStringExtra(EXTRA_REQUEST_METADATA));
    }

    public void openPointOfSalePlayStoreListing() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + POINT_OF_SALE_PACKAGE));
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
