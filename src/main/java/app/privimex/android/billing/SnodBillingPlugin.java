/*
 * Connects to Google Play Billing on first use and exposes, for the single subscription PRODUCT,
 * its base plan prices, the purchase sheet and the current purchases. Every public method waits on
 * whenReady, which lets concurrent callers share one connection attempt. products and buy also go
 * through withProduct, which re-queries the product details each time. A buy call stays parked in
 * waitingBuy until onPurchasesUpdated, a launch failure or a setup error resolves it. Purchase
 * updates that arrive with no parked call go out as purchasesUpdated events. The plugin never
 * rejects a call; failures resolve with Play's code.
 */
package app.privimex.android.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Subscriptions through Google Play Billing for the one product, PRODUCT. Answers carry
// Play's response code as "code".
@CapacitorPlugin(name = "SnodBilling")
public class SnodBillingPlugin extends Plugin implements PurchasesUpdatedListener {
    // Only one purchase may be in flight; waitingBuy holds its call until it settles.
    private BillingClient client;
    /**
     * Details from the latest withProduct lookup, or null when Play returned no product;
     * baseOffers and buy read it.
     */
    private ProductDetails product;
    /**
     * Set under synchronized(this) in buy and cleared by settle or finishBuy, whichever runs
     * first.
     */
    private PluginCall waitingBuy;
    /**
     * Guarded by synchronized(this). The calls waiting for the connection being made; null when
     * none is.
     */
    private List<BillingClientStateListener> connecting;

    /**
     * Built once, with this plugin as listener, so every purchase result from Play arrives in
     * onPurchasesUpdated. Automatic reconnection lets the client restore a dropped connection.
     */
    private BillingClient client() {
        if (client == null) {
            client = BillingClient.newBuilder(getContext())
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts()
                    .build())
                .enableAutoServiceReconnection()
                .build();
        }
        return client;
    }

    @Override
    protected void handleOnDestroy() {
        // Ends the connection only if a client was ever built.
        if (client != null) client.endConnection();
        super.handleOnDestroy();
    }

    // Connects (or reuses the connection), then runs the action on the ready signal;
    // any failure reaches the caller instead.
    private void whenReady(PluginCall call, Runnable then) {
        BillingClient c = client();
        // Fast path: an existing ready connection runs the action at once, without registering a
        // listener.
        if (c.isReady()) {
            then.run();
            return;
        }
        BillingClientStateListener state = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    then.run();
                } else {
                    // A setup failure goes through settle, which also frees waitingBuy when this
                    // call is the parked buy, so a failed connection doesn't block later
                    // purchases.
                    settle(call, answer(result.getResponseCode()));
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        };
        // Play refuses a second connection while one is being made, so calls that arrive
        // meanwhile wait for the first one's answer.
        synchronized (this) {
            if (connecting != null) {
                connecting.add(state);
                return;
            }
            // A mutable list, because later callers append to it; the singleton list alone could
            // not grow.
            connecting = new ArrayList<>(Collections.singletonList(state));
        }
        c.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                List<BillingClientStateListener> waiting;
                // The waiting list is swapped out under the lock and run outside it. A caller
                // arriving afterwards then either finds the client ready or starts a fresh
                // attempt. Example: three calls arrive before setup ends; the first starts the
                // connection, the other two append, and all three listeners get the same result.
                synchronized (SnodBillingPlugin.this) {
                    waiting = connecting;
                    connecting = null;
                }
                for (BillingClientStateListener each : waiting) each.onBillingSetupFinished(result);
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    // Looks up the one product, then runs the action.
    private void withProduct(PluginCall call, Runnable then) {
        whenReady(call, () -> {
            QueryProductDetailsParams query = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(PRODUCT)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()))
                .build();
            client().queryProductDetailsAsync(query, (result, details) -> {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    settle(call, answer(result.getResponseCode()));
                    return;
                }
                List<ProductDetails> list = details.getProductDetailsList();
                // The query names one product id, so the list holds one entry or none. None leaves
                // product null, so products answers with an empty plans list and buy with
                // ITEM_UNAVAILABLE.
                product = list.isEmpty() ? null : list.get(0);
                then.run();
            });
        });
    }

    // The offers without an offer id: the base plans themselves.
    private List<ProductDetails.SubscriptionOfferDetails> baseOffers() {
        List<ProductDetails.SubscriptionOfferDetails> base = new ArrayList<>();
        if (product == null || product.getSubscriptionOfferDetails() == null) return base;
        for (ProductDetails.SubscriptionOfferDetails offer : product.getSubscriptionOfferDetails()) {
            // A base plan's own offer has no offer id. Offers with an id, such as trials or
            // promotions layered on a base plan, are left out.
            if (offer.getOfferId() == null) base.add(offer);
        }
        return base;
    }

    @PluginMethod
    public void products(PluginCall call) {
        withProduct(call, () -> {
            JSObject reply = answer(BillingClient.BillingResponseCode.OK);
            JSArray plans = new JSArray();
            for (ProductDetails.SubscriptionOfferDetails offer : baseOffers()) {
                List<ProductDetails.PricingPhase> phases =
                    offer.getPricingPhases().getPricingPhaseList();
                if (phases.isEmpty()) continue;
                // The last phase is the recurring price.
                ProductDetails.PricingPhase recurring = phases.get(phases.size() - 1);
                JSObject plan = new JSObject();
                plan.put("basePlanId", offer.getBasePlanId());
                // Price in micros, one millionth of a currency unit: 4.99 becomes 4990000.
                plan.put("priceMicros", recurring.getPriceAmountMicros());
                plan.put("currency", recurring.getPriceCurrencyCode());
                plans.put(plan);
            }
            reply.put("plans", plans);
            call.resolve(reply);
        });
    }

    // The purchase's outcome resolves this call through onPurchasesUpdated while it
    // waits; without a waiting call it goes out as a purchasesUpdated event.
    @PluginMethod
    public void buy(PluginCall call) {
        String basePlanId = call.getString("basePlanId");
        String accountRef = call.getString("accountRef");
        // accountRef must be exactly 64 lowercase hex digits. Bad input resolves with
        // DEVELOPER_ERROR before waitingBuy is touched.
        if (basePlanId == null || accountRef == null || !accountRef.matches("[0-9a-f]{64}")) {
            call.resolve(answer(BillingClient.BillingResponseCode.DEVELOPER_ERROR));
            return;
        }
        synchronized (this) {
            // A second buy while one is parked answers ERROR at once and leaves the first one
            // waiting.
            if (waitingBuy != null) {
                call.resolve(answer(BillingClient.BillingResponseCode.ERROR));
                return;
            }
            waitingBuy = call;
        }
        withProduct(call, () -> {
            String offerToken = null;
            for (ProductDetails.SubscriptionOfferDetails offer : baseOffers()) {
                // No break: the last matching base plan wins, and the token stays null when no
                // base plan has that id.
                if (basePlanId.equals(offer.getBasePlanId())) offerToken = offer.getOfferToken();
            }
            // getActivity() can be null when no activity is attached; that case is answered as
            // ITEM_UNAVAILABLE too.
            Activity activity = getActivity();
            if (product == null || offerToken == null || activity == null) {
                finishBuy(answer(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE));
                return;
            }
            BillingFlowParams flow = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(product)
                        .setOfferToken(offerToken)
                        .build()))
                .setObfuscatedAccountId(accountRef)
                .build();
            // The product callback can run off the UI thread, so the sheet is launched on the UI
            // thread.
            activity.runOnUiThread(() -> {
                BillingResult result = client().launchBillingFlow(activity, flow);
                // OK only means the sheet opened, and the call stays parked for
                // onPurchasesUpdated. Any other code, for example ITEM_ALREADY_OWNED, resolves the
                // parked call right away.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    finishBuy(answer(result.getResponseCode()));
                }
            });
        });
    }

    // Lists the subscription purchases Play currently reports.
    @PluginMethod
    public void purchases(PluginCall call) {
        whenReady(call, () ->
            client().queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build(),
                (result, list) -> {
                    // The code is passed through even when it isn't OK, along with whatever
                    // purchases came back, possibly none.
                    JSObject reply = answer(result.getResponseCode());
                    reply.put("purchases", purchasesOf(list));
                    call.resolve(reply);
                }));
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        JSObject reply = answer(result.getResponseCode());
        reply.put("purchases", purchasesOf(purchases));
        // Cancelling the sheet resolves the parked buy with USER_CANCELED. A later update, such as
        // a pending purchase completing, finds no parked call and becomes an event.
        if (!finishBuy(reply)) notifyListeners("purchasesUpdated", reply);
    }

    // Resolves the call, releasing it first if it is the waiting buy.
    private void settle(PluginCall call, JSObject reply) {
        synchronized (this) {
            // An identity check: a failing products or purchases call never frees another caller's
            // parked buy.
            if (waitingBuy == call) waitingBuy = null;
        }
        call.resolve(reply);
    }

    private boolean finishBuy(JSObject reply) {
        PluginCall call;
        synchronized (this) {
            // Taking and clearing together means a parked call is resolved once, even when a
            // launch failure and a purchase update race.
            call = waitingBuy;
            waitingBuy = null;
        }
        if (call == null) return false;
        call.resolve(reply);
        return true;
    }

    private static JSArray purchasesOf(List<Purchase> purchases) {
        JSArray array = new JSArray();
        // A null list from Play gives an empty array.
        if (purchases == null) return array;
        for (Purchase purchase : purchases) {
            JSObject item = new JSObject();
            item.put("token", purchase.getPurchaseToken());
            item.put("products", new JSArray(purchase.getProducts()));
            // The PurchaseState number: 1 for purchased, 2 for pending.
            item.put("state", purchase.getPurchaseState());
            array.put(item);
        }
        return array;
    }

    private static JSObject answer(int code) {
        JSObject reply = new JSObject();
        reply.put("code", code);
        return reply;
    }

    static final String PRODUCT = "snod";
}
