// Stands in for Google Play's billing: a purchase as Play describes it in JSON.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final JSONObject info;

    /**
     * Takes the JSON alone, whereas Play's constructor also takes the purchase's signature.
     */
    public Purchase(String json) throws JSONException {
        info = new JSONObject(json);
    }

    public String getPurchaseToken() {
        return info.optString("purchaseToken");
    }

    public List<String> getProducts() {
        List<String> products = new ArrayList<>();
        JSONArray ids = info.optJSONArray("productIds");
        if (ids != null) for (int i = 0; i < ids.length(); i++) products.add(ids.optString(i));
        return products;
    }

    public int getPurchaseState() {
        return info.optInt("purchaseState");
    }
}
