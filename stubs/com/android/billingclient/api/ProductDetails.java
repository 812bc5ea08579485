// Stands in for Google Play's billing: a product from the catalogue, with its offers.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProductDetails {
    private final List<SubscriptionOfferDetails> offers = new ArrayList<>();

    ProductDetails(JSONObject product) throws JSONException {
        JSONArray all = product.getJSONArray("subscriptionOfferDetails");
        for (int i = 0; i < all.length(); i++) offers.add(new SubscriptionOfferDetails(all.getJSONObject(i)));
    }

    /**
     * Never null here, and the constructor throws when the JSON has no subscriptionOfferDetails.
     * Play's getter gives null for a product that is not a subscription.
     */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return offers;
    }

    /** A base plan, or an offer (with its id) layered on one. */
    public static final class SubscriptionOfferDetails {
        private final String basePlanId;
        private final String offerId;
        private final String offerToken;
        private final PricingPhases phases;

        SubscriptionOfferDetails(JSONObject offer) throws JSONException {
            basePlanId = offer.getString("basePlanId");
            offerId = offer.has("offerId") ? offer.getString("offerId") : null;
            offerToken = offer.getString("offerToken");
            phases = new PricingPhases(offer.getJSONArray("pricingPhases"));
        }

        public String getBasePlanId() {
            return basePlanId;
        }

        public String getOfferId() {
            return offerId;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return phases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> list = new ArrayList<>();

        PricingPhases(JSONArray phases) throws JSONException {
            for (int i = 0; i < phases.length(); i++) list.add(new PricingPhase(phases.getJSONObject(i)));
        }

        public List<PricingPhase> getPricingPhaseList() {
            return list;
        }
    }

    public static final class PricingPhase {
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        PricingPhase(JSONObject phase) throws JSONException {
            priceAmountMicros = phase.getLong("priceAmountMicros");
            priceCurrencyCode = phase.getString("priceCurrencyCode");
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }
    }
}
