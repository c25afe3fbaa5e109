/*
 * Reads and starts the app's one-year Play subscription through a BillingClient that the caller
 * owns and must already have connected. isSubscribed checks the purchases the client already holds
 * and answers true at the first one in the purchased state. querySubscription looks up the product
 * details asynchronously, then launches the purchase flow on the given activity. Each failure
 * before the flow is running goes through fail, which runs the caller's callback on the UI thread.
 */
package app.auth;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Collections;
import java.util.List;

/**
 * Google Play subscription: status and purchase.
 */
public class LicenseChecker
{
    /**
     * Play Console id of the one-year subscription offered by the "Trial ended" dialog.
     */
    public static final String SUBSCRIPTION_SKU = "subscription_1_year";

    /**
     * Does not block: reads the purchases the billing client already knows. False while the client
     * is not connected.
     */
    public static boolean isSubscribed(BillingClient billingClient, Activity activity)
    {
        // A missing or unready client gives false without querying, so callers see the same answer
        // for not connected and not subscribed.
        if (billingClient == null || !billingClient.isReady())
        {
            return false;
        }
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        // A non-OK response or an absent list also counts as not subscribed.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || result.getPurchasesList() == null)
        {
            return false;
        }
        for (Purchase purchase : result.getPurchasesList())
        {
            // Pending purchases are skipped; one purchased entry is enough.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the subscription purchase. The outcome of a launched purchase reaches the client's
     * PurchasesUpdatedListener; when the purchase can't be started, onFailure (may be null) runs.
     */
    public static void querySubscription(final BillingClient billingClient, final Activity activity, final Runnable onFailure)
    {
        // Without a ready client the failure callback runs at once, before any asynchronous work
        // starts.
        if (billingClient == null || !billingClient.isReady())
        {
            fail(activity, onFailure);
            return;
        }
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(SUBSCRIPTION_SKU))
                .setType(BillingClient.SkuType.SUBS)
                .build();
        // The lookup returns immediately; the rest of the purchase start runs in this listener
        // when the details arrive.
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener()
        {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList)
            {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                        || skuDetailsList == null || skuDetailsList.isEmpty())
                {
                    fail(activity, onFailure);
                    return;
                }
                // Only one SKU was requested, so the first entry is the subscription.
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetailsList.get(0))
                        .build();
                // This result only says whether the flow started; the purchase outcome arrives
                // separately.
                if (billingClient.launchBillingFlow(activity, flowParams).getResponseCode()
                        != BillingClient.BillingResponseCode.OK)
                {
                    fail(activity, onFailure);
                }
            }
        });
    }

    private static void fail(Activity activity, Runnable onFailure)
    {
        if (onFailure != null)
        {
            // runOnUiThread runs the callback directly when already on the UI thread, otherwise it
            // posts it there.
            activity.runOnUiThread(onFailure);
        }
    }
}
