/*
 * Drives the SnodBilling plugin through a page, as the web code would, and checks the codes and
 * JSON it answers with. `Page.call` waits for the answer, while `Page.start` returns at once and
 * `Page.await` waits later. That split is used to keep a buy pending while other calls arrive. The
 * tests cover the listed plans, calls queued while the billing client connects, a single buy slot,
 * input checks, held purchases, and updates that turn into events.
 */
package app.privimex.android.billing;

import static org.junit.Assert.assertEquals;

import app.privimex.android.Page;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SnodBillingPluginTest {
    /**
     * 64 lowercase hex characters, which is the account reference shape buy accepts; the uppercase
     * form of this value is rejected below.
     */
    private static final String ACCOUNT = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
    private final Page page = Page.open();

    /**
     * Starts a buy without waiting, so the caller decides whether to await it or keep it pending.
     */
    private Page.Answer buy(String basePlanId, String accountRef) {
        return page.start("SnodBilling", "buy",
            "{\"basePlanId\":\"" + basePlanId + "\",\"accountRef\":\"" + accountRef + "\"}");
    }

    @Test
    public void productsListsTheBasePlansWithTheirRecurringPrice() throws Exception {
        Page.Answer answer = page.call("SnodBilling", "products", "{}");
        assertEquals(BillingClient.BillingResponseCode.OK, answer.data.getInt("code"));
        JSONArray plans = answer.data.getJSONArray("plans");
        assertEquals(2, plans.length());
        JSONObject yearly = plans.getJSONObject(1);
        assertEquals("yearly", yearly.getString("basePlanId"));
        // Prices are in micros, so 29,990,000 is 29.99 in the plan's currency.
        assertEquals(29_990_000L, yearly.getLong("priceMicros"));
        assertEquals("EUR", yearly.getString("currency"));
    }

    @Test
    public void callsThatArriveWhileConnectingEachRunOnceConnected() throws Exception {
        // Both calls go out before the client has connected; each must still be answered exactly
        // once after connecting.
        Page.Answer products = page.start("SnodBilling", "products", "{}");
        Page.Answer purchases = page.start("SnodBilling", "purchases", "{}");
        assertEquals(2, Page.await(products).data.getJSONArray("plans").length());
        assertEquals(BillingClient.BillingResponseCode.OK, Page.await(purchases).data.getInt("code"));
    }

    @Test
    public void aLaunchedFlowThatEndsCancelledAnswersTheWaitingBuy() throws Exception {
        Page.Answer first = buy("monthly", ACCOUNT);
        // A second buy while the first still waits is refused at once with ERROR, because only one
        // buy may wait at a time.
        Page.Answer second = page.call("SnodBilling", "buy",
            "{\"basePlanId\":\"monthly\",\"accountRef\":\"" + ACCOUNT + "\"}");
        assertEquals(BillingClient.BillingResponseCode.ERROR, second.data.getInt("code"));
        Page.await(first);
        // The launched flow ends cancelled, and the waiting buy gets that code with an empty
        // purchase list.
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, first.data.getInt("code"));
        assertEquals(0, first.data.getJSONArray("purchases").length());
    }

    @Test
    public void badInputAndUnknownPlansAreAnsweredWithPlaysCodes() throws Exception {
        // An account reference that is not lowercase hex is refused before any flow is launched.
        assertEquals(BillingClient.BillingResponseCode.DEVELOPER_ERROR,
            Page.await(buy("monthly", "NOT-HEX")).data.getInt("code"));
        assertEquals(BillingClient.BillingResponseCode.DEVELOPER_ERROR,
            Page.await(buy("monthly", ACCOUNT.toUpperCase())).data.getInt("code"));
        // A base plan missing from the product's plans gets ITEM_UNAVAILABLE, and the refusal
        // frees the slot.
        assertEquals(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE,
            Page.await(buy("first-year-half", ACCOUNT)).data.getInt("code"));
        // The slot was freed, so a later buy launches.
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED,
            Page.await(buy("yearly", ACCOUNT)).data.getInt("code"));
    }

    @Test
    public void purchasesReportsWhatPlayHolds() throws Exception {
        assertEquals(0, page.call("SnodBilling", "purchases", "{}").data.getJSONArray("purchases").length());
        // Adds a purchase to what the billing client holds, so the next query reports it.
        BillingClient.recordPurchase(page.activity,
            new Purchase("{\"purchaseToken\":\"tok-1\",\"productIds\":[\"snod\"],\"purchaseState\":1}"));
        // Play's purchaseToken, productIds and purchaseState reach the page as token, products and
        // state.
        JSONObject held = page.call("SnodBilling", "purchases", "{}").data.getJSONArray("purchases").getJSONObject(0);
        assertEquals("tok-1", held.getString("token"));
        assertEquals("snod", held.getJSONArray("products").getString(0));
        assertEquals(1, held.getInt("state"));
    }

    @Test
    public void anUpdateWithNoBuyWaitingBecomesAnEvent() throws Exception {
        List<JSObject> heard = new ArrayList<>();
        page.bridge.addListener("SnodBilling", "purchasesUpdated", heard::add);
        // An update that arrives while no buy is waiting goes to the purchasesUpdated listeners
        // instead of to a call.
        Purchase renewed = new Purchase("{\"purchaseToken\":\"tok-2\",\"productIds\":[\"snod\"],\"purchaseState\":1}");
        ((SnodBillingPlugin) page.bridge.getPlugin("SnodBilling")).onPurchasesUpdated(
            new BillingResult(BillingClient.BillingResponseCode.OK), Collections.singletonList(renewed));
        assertEquals(1, heard.size());
        assertEquals("tok-2", heard.get(0).getJSONArray("purchases").getJSONObject(0).getString("token"));
    }
}
