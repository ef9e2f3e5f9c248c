// Stand-in for Square's Point of Sale SDK (com.squareup.sdk.pos), which is not served here.
package com.squareup.sdk.pos;

import android.content.Context;

/** Entry point: hands out clients that talk to the Square Point of Sale app. */
public final class PosSdk {

    private PosSdk() {}

    public static PosClient createClient(Context context, String clientId) {
        return new PosClient(context, clientId);
    }
}
