// Stand-in for Square's Point of Sale SDK (com.squareup.sdk.pos), which is not served here.
package com.squareup.sdk.pos;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** A charge for the Square Point of Sale app to take, with the types of its answers. */
public final class ChargeRequest {

    public enum TenderType { CARD, CARD_ON_FILE, CASH, OTHER }

    public enum ErrorCode {
        TRANSACTION_CANCELED,
        TRANSACTION_ALREADY_IN_PROGRESS,
        NOT_LOGGED_IN,
        UNAUTHORIZED_CLIENT_ID,
        ILLEGAL_LOCATION_ID,
        UNSUPPORTED_API_VERSION,
        NO_NETWORK
    }

    final int totalAmount;
    final CurrencyCode currencyCode;
    final long autoReturnMillis;
    final String note;
    final String requestMetadata;
    final Set<TenderType> tenderTypes;
    final String locationId;

    private ChargeRequest(Builder builder) {
        totalAmount = builder.totalAmount;
        currencyCode = builder.currencyCode;
        autoReturnMillis = builder.autoReturnMillis;
        note = builder.note;
        requestMetadata = builder.requestMetadata;
        tenderTypes = builder.tenderTypes;
        locationId = builder.locationId;
    }

    public static final class Builder {
        private final int totalAmount;
        private final CurrencyCode currencyCode;
        private long autoReturnMillis;
        private String note;
        private String requestMetadata;
        private Set<TenderType> tenderTypes = Collections.emptySet();
        private String locationId;

        /** @param totalAmount the amount in the currency's minor units */
        public Builder(int totalAmount, CurrencyCode currencyCode) {
            this.totalAmount = totalAmount;
            this.currencyCode = currencyCode;
        }

        public Builder autoReturn(long timeout, TimeUnit unit) {
            autoReturnMillis = unit.toMillis(timeout);
            return this;
        }

        public Builder note(String note) {
            this.note = note;
            return this;
        }

        public Builder requestMetadata(String requestMetadata) {
            this.requestMetadata = requestMetadata;
            return this;
        }

        public Builder restrictTendersTo(Set<TenderType> tenderTypes) {
            this.tenderTypes = tenderTypes;
            return this;
        }

        public Builder enforceBusinessLocation(String locationId) {
            this.locationId = locationId;
            return this;
        }

        public ChargeRequest build() {
            return new ChargeRequest(this);
        }
    }

    /** What the Point of Sale app sends back for a charge it took. */
    public static final class Success {
        public final String clientTransactionId;
        public final String serverTransactionId;
        public final String requestMetadata;

        Success(String clientTransactionId, String serverTransactionId, String requestMetadata) {
            this.clientTransactionId = clientTransactionId;
            this.serverTransactionId = serverTransactionId;
            this.requestMetadata = requestMetadata;
        }
    }

    /** What the Point of Sale app sends back for a charge it did not take. */
    public static final class Error {
        public final ErrorCode code;
        public final String debugDescription;
        public final String requestMetadata;

        Error(ErrorCode code, String debugDescription, String requestMetadata) {
            this.code = code;
            this.debugDescription = debugDescription;
            this.requestMetadata = requestMetadata;
        }
    }
}
