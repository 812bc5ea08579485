// Stands in for Google Play's billing: a client that connects on the main thread's next turn and,
// like Play's, refuses a second connection started meanwhile, answers from the catalogue in
// catalogue.json, reports no purchases but those a test records, and ends every billing flow
// unpaid, as if the user cancelled it.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {
    /** Play's response codes. */
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;

        private BillingResponseCode() {}
    }

    /** Play's product types. */
    public static final class ProductType {
        public static final String SUBS = "subs";

        private ProductType() {}
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder enableAutoServiceReconnection() {
            return this;
        }

        /**
         * Builds without checking anything, whereas Play's build throws IllegalArgumentException
         * when no listener is set or pending purchases were not enabled.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    /** The purchases Play holds for each app on this device: only a test records one. */
    private static final Map<Context, List<Purchase>> RECORDED = new WeakHashMap<>();

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private boolean ready;
    private boolean connecting;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /** A test's own call: Play now holds this purchase for the app. */
    public static synchronized void recordPurchase(Context context, Purchase purchase) {
        RECORDED.computeIfAbsent(context.getApplicationContext(), app -> new ArrayList<>()).add(purchase);
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener state) {
        if (connecting) {
            state.onBillingSetupFinished(new BillingResult(BillingResponseCode.DEVELOPER_ERROR));
            return;
        }
        connecting = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            connecting = false;
            ready = true;
            state.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * Answers before it returns, and whether or not the client is connected. Play's answers later
     * and reports a disconnected service when the client is not ready.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params,
            ProductDetailsResponseListener answer) {
        List<ProductDetails> found = new ArrayList<>();
        try {
            JSONArray products = catalogue().getJSONArray("products");
            for (QueryProductDetailsParams.Product wanted : params.products) {
                for (int i = 0; i < products.length(); i++) {
                    JSONObject product = products.getJSONObject(i);
                    if (wanted.productId.equals(product.getString("productId"))
                            && wanted.productType.equals(product.getString("productType"))) {
                        found.add(new ProductDetails(product));
                    }
                }
            }
        } catch (IOException | JSONException e) {
            answer.onProductDetailsResponse(new BillingResult(BillingResponseCode.ERROR),
                new QueryProductDetailsResult(found));
            return;
        }
        answer.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK),
            new QueryProductDetailsResult(found));
    }

    /** The flow starts, then the user leaves it unpaid. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onPurchasesUpdated(
            new BillingResult(BillingResponseCode.USER_CANCELED), null));
        return new BillingResult(BillingResponseCode.OK);
    }

    /**
     * The product type in params is ignored, and the answer comes before the call returns, unlike
     * Play's, which answers asynchronously.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener answer) {
        List<Purchase> held;
        synchronized (BillingClient.class) {
            held = new ArrayList<>(RECORDED.getOrDefault(context, new ArrayList<>()));
        }
        answer.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), held);
    }

    private static JSONObject catalogue() throws IOException, JSONException {
        try (InputStream in = BillingClient.class.getResourceAsStream("catalogue.json")) {
            if (in == null) throw new IOException("no catalogue");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int read; (read = in.read(chunk)) > 0; ) bytes.write(chunk, 0, read);
            return new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        }
    }
}
