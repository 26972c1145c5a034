/*
 * Drives the Google Play billing path through NativeInterface's static product, purchase, restore
 * and consume calls on a started game, and checks the callbacks that EngineJournal records. The
 * store's answers are scripted through IabHelper's static setters: SKU details, owned purchases,
 * purchase outcomes, and inventory and setup response codes. Each answer is read back as the n-th
 * "nativeInAppPurchaseResult" call, in arrival order, or sorted when two answers can come from
 * separate threads. The before step resets the store script, starts the game and clears the
 * journal, and the after step takes the activity through pause, stop and destroy.
 */
package com.lanmenix.RSEngine.GooglePlay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.trivialdrivesample.util.IabHelper;
import com.android.trivialdrivesample.util.Purchase;
import com.lanmenix.RSEngine.NativeInterface;
import com.lanmenix.RSEngine.RSEngineInAppProductInfo;
import com.lanmenix.game.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rsengine.standin.EngineJournal;
import rsengine.standin.GameDevice;

/** Billing as the engine drives it on the started game: NativeInterface's purchase calls, answers in the journal. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Journal name of the purchase callback; result() also uses its length to cut the name off a
     * call's text.
     */
    private static final String RESULT = "nativeInAppPurchaseResult";
    /**
     * Message every request kind reports when its helper setup did not succeed.
     */
    private static final String PENDING_FAILED = "Failed to start pending transaction";

    private ActivityController<MainActivity> game;

    @Before
    public void startGame() throws Exception {
        // IabHelper state is static, so it is reset before the game starts; otherwise outcomes
        // scripted by an earlier test would carry over.
        IabHelper.reset();
        game = GameDevice.startGame(true);
        // The tests below call destroy on this object, so it must be the Google Play
        // implementation chosen at startup.
        assertTrue(NativeInterface.debugGetIab() instanceof GooglePlayInAppPurchase);
        // Cleared after startup so that call numbers passed to await count only calls made by the
        // test itself.
        EngineJournal.clear();
    }

    @After
    public void closeGame() {
        game.pause().stop().destroy(); // unregisters the wizard from the process-wide LocalBroadcastManager
    }

    /**
     * Waits up to 5 seconds for the n-th call of that name, counting from 1 as the tests do. On a
     * timeout it fails and prints the whole journal.
     */
    private static EngineJournal.Call await(String name, int n) throws InterruptedException {
        EngineJournal.Call call = EngineJournal.await(name, n, 5000);
        assertNotNull("no " + name + " #" + n + " in " + EngineJournal.calls(), call);
        return call;
    }

    /** The n-th purchase result as "product, status, transaction, receipt". */
    private static String result(int n) throws InterruptedException {
        // Call text reads name(args), so dropping RESULT.length()+1 characters and the last one
        // leaves the arguments: "nativeInAppPurchaseResult(gold, cancelled, null, null)" becomes
        // "gold, cancelled, null, null".
        String s = await(RESULT, n).toString();
        return s.substring(RESULT.length() + 1, s.length() - 1);
    }

    /** The first n purchase results, sorted (separate answers run on separate threads). */
    private static List<String> results(int n) throws InterruptedException {
        await(RESULT, n);
        List<String> all = new ArrayList<String>();
        // Only the name is cut here, so each entry keeps its parentheses, as in the expected lists
        // below.
        for (EngineJournal.Call c : EngineJournal.calls(RESULT)) all.add(c.toString().substring(RESULT.length()));
        Collections.sort(all);
        return all;
    }

    /**
     * Joins the four fields with "|" so that one product can be checked in a single assertion.
     */
    private static String info(RSEngineInAppProductInfo p) {
        return p.getProductId() + "|" + p.getTitle() + "|" + p.getDescription() + "|" + p.getFormattedPrice();
    }

    @Test
    public void productsAnswerCatalogueDetailsAndInvalidIds() throws Exception {
        NativeInterface.requestAvailableProducts("gold;silver;none");
        EngineJournal.Call empty = await("nativeAvailableProductsFinished", 1);
        // With no SKU details scripted, the product array is empty and all three requested ids
        // come back as invalid.
        assertEquals(0, ((Object[]) empty.arg(0)).length);
        assertArrayEquals(new String[]{"gold", "silver", "none"}, (String[]) empty.arg(1));

        IabHelper.addSkuDetails("gold", "Gold", "A bag of gold", "$1.99");
        IabHelper.addSkuDetails("silver", "Silver", "A bag of silver", "$0.99");
        NativeInterface.requestAvailableProducts("gold;silver;none");
        EngineJournal.Call found = await("nativeAvailableProductsFinished", 2);
        RSEngineInAppProductInfo[] products = (RSEngineInAppProductInfo[]) found.arg(0);
        assertEquals(2, products.length);
        assertEquals("gold|Gold|A bag of gold|$1.99", info(products[0]));
        assertEquals("silver|Silver|A bag of silver|$0.99", info(products[1]));
        // Products come back in request order, and only the id without details stays in the
        // invalid list.
        assertArrayEquals(new String[]{"none"}, (String[]) found.arg(1));
    }

    @Test
    public void unpaidPurchaseIsCancelled() throws Exception {
        NativeInterface.makePurchase("gold");
        // No outcome is scripted for gold, so the purchase is answered as cancelled and nothing
        // becomes owned.
        assertEquals("gold, cancelled, null, null", result(1));
        assertTrue(IabHelper.getOwnedPurchases().isEmpty());
    }

    @Test
    public void paidPurchaseAnswersTokenAndReceipt() throws Exception {
        // A response of 0 with a null payload lets the purchase succeed with the payload the app
        // supplies.
        IabHelper.setPurchaseOutcome("gold", 0, null);
        NativeInterface.makePurchase("gold");
        EngineJournal.Call c = await(RESULT, 1);
        Purchase owned = IabHelper.getOwnedPurchases().get(0);
        assertEquals("gold", c.arg(0));
        assertEquals("purchased", c.arg(1));
        assertEquals(owned.getToken(), c.arg(2));
        // The receipt is a JSON object holding the store's original JSON and its signature under
        // two keys.
        JSONObject receipt = new JSONObject((String) c.arg(3));
        assertEquals(owned.getOriginalJson(), receipt.getString("INAPP_PURCHASE_DATA"));
        assertEquals(owned.getSignature(), receipt.getString("INAPP_DATA_SIGNATURE"));
    }

    @Test
    public void paidPurchaseWithAnotherPayloadIsFraudThenFailed() throws Exception {
        // A payload that differs from the one the purchase started with yields two answers: fraud
        // carrying the token, and failed with "Internal error". They are sorted because they can
        // arrive in either order, and the purchase stays owned.
        IabHelper.setPurchaseOutcome("gold", 0, "forged-payload");
        NativeInterface.makePurchase("gold");
        List<String> answers = results(2);
        String tran = IabHelper.getOwnedPurchases().get(0).getToken();
        assertEquals("[(gold, failed, null, Internal error), (gold, fraud, " + tran + ", null)]", answers.toString());
    }

    @Test
    public void purchaseErrorResponses() throws Exception {
        // 7 (already owned): the owned purchase is looked up and restored, or the purchase fails.
        Purchase owned = IabHelper.addOwnedPurchase("gold");
        IabHelper.setPurchaseOutcome("gold", 7, null);
        NativeInterface.makePurchase("gold");
        // Response 7 with gold already owned answers restored, with that purchase's token and
        // receipt.
        assertEquals("gold, restored, " + owned.getToken() + ", " + receiptOf(owned), result(1));

        IabHelper.setPurchaseOutcome("silver", 7, null);
        NativeInterface.makePurchase("silver");
        // Nothing named silver is owned, so the lookup finds nothing.
        assertEquals("silver, failed, null, Restored item info not found!", result(2));

        // Any other error fails with the store's message.
        IabHelper.setPurchaseOutcome("bronze", 6, null);
        NativeInterface.makePurchase("bronze");
        assertEquals("bronze, failed, null, Purchase failed.", result(3));
    }

    /**
     * Builds the expected receipt text from the same two keys and values that the app's receipt
     * holds.
     */
    private static String receiptOf(Purchase p) throws Exception {
        JSONObject o = new JSONObject();
        o.put("INAPP_PURCHASE_DATA", p.getOriginalJson());
        o.put("INAPP_DATA_SIGNATURE", p.getSignature());
        return o.toString();
    }

    @Test
    public void restoreAnswersEveryOwnedPurchaseThenFinished() throws Exception {
        Purchase gold = IabHelper.addOwnedPurchase("gold");
        Purchase silver = IabHelper.addOwnedPurchase("silver");
        NativeInterface.restorePurchases();
        // Each owned purchase is answered as restored, in the order it was added, and a
        // restore_finished answer with a null product follows.
        assertEquals("gold, restored, " + gold.getToken() + ", " + receiptOf(gold), result(1));
        assertEquals("silver, restored, " + silver.getToken() + ", " + receiptOf(silver), result(2));
        assertEquals("null, restore_finished, null, null", result(3));
    }

    @Test
    public void consumeRemovesOwnedPurchaseAndFailsWhenNotOwned() throws Exception {
        Purchase gold = IabHelper.addOwnedPurchase("gold");
        NativeInterface.consumePurchase("gold");
        assertEquals("gold, consumed, " + gold.getToken() + ", " + receiptOf(gold), result(1));
        // Consuming removes the purchase, so the second consume below finds nothing to consume.
        assertTrue(IabHelper.getOwnedPurchases().isEmpty());

        NativeInterface.consumePurchase("gold");
        assertEquals("gold, failed, null, performConsumeRequest: purchase not owned!", result(2));
    }

    @Test
    public void failedInventoryFailsRestoreConsumeAndProducts() throws Exception {
        IabHelper.addOwnedPurchase("gold");
        // Inventory response 6 makes every request that reads inventory fail with the same
        // message.
        IabHelper.setInventoryResponse(6);
        String error = "Error refreshing inventory.";
        NativeInterface.restorePurchases();
        assertEquals("null, restore_failed, null, " + error, result(1));
        NativeInterface.consumePurchase("gold");
        assertEquals("gold, failed, null, " + error, result(2));
        NativeInterface.requestAvailableProducts("gold");
        // A failed product request passes that message as both of its arguments.
        assertEquals("nativeAvailableProductsFailed(" + error + ", " + error + ")",
                await("nativeAvailableProductsFailed", 1).toString());
        // The failed consume left the owned purchase in place.
        assertEquals(1, IabHelper.getOwnedPurchases().size());
    }

    @Test
    public void requestsMadeWhileAnotherRunsWaitOneSlotPerKind() throws Exception {
        NativeInterface.restorePurchases();
        // The restore runs the helper setup; its answer is awaited but its value is not needed.
        result(1); // setup done, nothing running
        // Run at once, a later purchase would replace the payload the first one is checked against.
        IabHelper.setPurchaseOutcome("gold", 0, null);
        IabHelper.setPurchaseOutcome("bronze", 0, null);
        NativeInterface.makePurchase("gold");
        // Gold starts at once, silver waits in the single purchase slot, and bronze then takes
        // that slot over.
        NativeInterface.makePurchase("silver"); // queued, then replaced by bronze
        NativeInterface.makePurchase("bronze");
        List<String> answers = results(3);
        assertTrue(answers.toString(), answers.get(0).startsWith("(bronze, purchased, "));
        assertTrue(answers.toString(), answers.get(1).startsWith("(gold, purchased, "));
        assertNull(EngineJournal.await(RESULT, 4, 500));
    }

    @Test
    public void setupFailureFailsTheQueuedRequestAndNextRequestSetsUpAgain() throws Exception {
        // Setup response 3 makes setup fail, so each request kind below fails with the
        // pending-transaction message.
        IabHelper.setSetupResponse(3);
        NativeInterface.makePurchase("gold");
        assertEquals("gold, failed, null, " + PENDING_FAILED, result(1));
        NativeInterface.restorePurchases();
        assertEquals("null, restore_failed, null, " + PENDING_FAILED, result(2));
        NativeInterface.consumePurchase("silver");
        assertEquals("silver, failed, null, " + PENDING_FAILED, result(3));
        NativeInterface.requestAvailableProducts("gold;silver");
        // The product failure puts "failed" in its first argument instead of a store message.
        assertEquals("nativeAvailableProductsFailed(failed, " + PENDING_FAILED + ")",
                await("nativeAvailableProductsFailed", 1).toString());

        IabHelper.setSetupResponse(0);
        NativeInterface.makePurchase("gold");
        // With setup answering 0, the next request sets up again and succeeds; the unscripted
        // purchase is answered as cancelled.
        assertEquals("gold, cancelled, null, null", result(4));
    }

    @Test
    public void destroyDropsTheHelperAndTheNextRequestSetsUpANewOne() throws Exception {
        NativeInterface.makePurchase("gold");
        // This first purchase sets up a helper and ends as cancelled.
        result(1);
        NativeInterface.debugGetIab().destroy();
        IabHelper.setSetupResponse(3); // only a new setup sees this
        NativeInterface.makePurchase("gold");
        // The failure shows the purchase after destroy ran a new setup instead of reusing the old
        // helper.
        assertEquals("gold, failed, null, " + PENDING_FAILED, result(2));
    }

    @Test
    public void simulatorModeOnlyLogs() throws Exception {
        NativeInterface.simulatorMode();
        assertTrue(ShadowLog.getLogsForTag("GooglePlayInAppPurchase").stream()
                .anyMatch(l -> l.msg.equals("No in app purchase simulator for Google Play")));
        // Simulator mode only writes that log line; no purchase result arrives within 300 ms.
        assertNull(EngineJournal.await(RESULT, 1, 300));
    }
}
