// Stand-in for Square's Point of Sale SDK (com.squareup.sdk.pos), which is not served here.
package com.squareup.sdk.pos;

/** ISO 4217 codes of the currencies that Square takes payments in. */
public enum CurrencyCode {
    AUD, CAD, EUR, GBP, JPY, USD
}
