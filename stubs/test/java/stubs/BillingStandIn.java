/*
 * Stand-in for Play Billing (the Play Store's billing service, which these machines lack; billing
 * is not rebuilt). A shadow of BillingClient.Builder.build() hands out this client. It answers
 * from a catalog of subscriptions that a run or test sets, built as real ProductDetails, and every
 * purchase ends unpaid (USER_CANCELED, no purchase) unless a test's own call has set the next one
 * to succeed. The accessors named zz* are billing 7.1.1's own, obfuscated in its build.
 */
package stubs;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.*;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingStandIn extends BillingClient {
    /** The subscriptions on sale, as Play serves their details, by product id. */
    private static final Map<String, JSONObject> catalog = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The purchases made. */
    private static final List<Purchase> purchases = Collections.synchronizedList(new ArrayList<>());
    /** The offer tokens that purchase flows were launched with, in order. */
    public static final List<String> launchedOfferTokens = Collections.synchronizedList(new ArrayList<>());
    private static volatile boolean sNextPurchaseSucceeds = false;

    private final PurchasesUpdatedListener mListener;

    BillingStandIn(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    public static void reset() {
        catalog.clear();
        purchases.clear();
        launchedOfferTokens.clear();
        sNextPurchaseSucceeds = false;
    }

    /** Only a test's own call makes a purchase succeed: the next one. */
    public static void succeedNextPurchase() {
        sNextPurchaseSucceeds = true;
    }

    /** Adds an offer of a subscription; offerId null is the base plan itself. */
    public static void addOffer(String productId, String basePlanId, String offerId, String offerToken,
                                long priceMicros, String currency, String billingPeriod) throws JSONException {
        JSONObject product = catalog.get(productId);
        if (product == null) {
            product = new JSONObject().put("productId", productId).put("type", ProductType.SUBS).put("title", productId)
                    .put("name", productId).put("description", productId).put("subscriptionOfferDetails", new JSONArray());
            catalog.put(productId, product);
        }
        JSONObject phase = new JSONObject().put("priceAmountMicros", priceMicros).put("priceCurrencyCode", currency)
                .put("formattedPrice", priceMicros / 1_000_000.0 + " " + currency).put("billingPeriod", billingPeriod)
                .put("recurrenceMode", 1).put("billingCycleCount", 0);
        JSONObject offer = new JSONObject().put("basePlanId", basePlanId).put("offerIdToken", offerToken)
                .put("offerTags", new JSONArray()).put("pricingPhases", new JSONArray().put(phase));
        if (offerId != null)
            offer.put("offerId", offerId);
        product.getJSONArray("subscriptionOfferDetails").put(offer);
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    @Override
    public void startConnection(BillingClientStateListener listener) {
        // Reports setup finished with OK before returning, with no service to reach; the real
        // client connects to the Play Store and may report a failure.
        listener.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    @Override
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        // Answers from the catalog before returning and skips ids not in it; the real client asks
        // Play and answers later.
        for (Object product : params.zza()) {
            JSONObject json = catalog.get(((QueryProductDetailsParams.Product) product).zza());
            if (json != null)
                found.add(ReflectionHelpers.callConstructor(ProductDetails.class, ClassParameter.from(String.class, json.toString())));
        }
        listener.onProductDetailsResponse(result(BillingResponseCode.OK), found);
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Only the first product asked is used, and no purchase screen is shown, unlike the real
        // client.
        BillingFlowParams.ProductDetailsParams asked = (BillingFlowParams.ProductDetailsParams) params.zzh().get(0);
        launchedOfferTokens.add(asked.zzb());
        final boolean paid = sNextPurchaseSucceeds;
        sNextPurchaseSucceeds = false;
        final List<Purchase> bought = new ArrayList<>();
        if (paid) {
            try {
                bought.add(new Purchase(new JSONObject().put("orderId", "GPA." + purchases.size())
                        .put("packageName", activity.getPackageName())
                        .put("productIds", new JSONArray().put(asked.zza().getProductId()))
                        .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                        .put("purchaseToken", "token-" + asked.zzb() + "-" + purchases.size())
                        .put("acknowledged", false).put("autoRenewing", true).toString(), "signature"));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            purchases.addAll(bought);
        }
        // The purchase screen answers later, on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> mListener.onPurchasesUpdated(
                result(paid ? BillingResponseCode.OK : BillingResponseCode.USER_CANCELED), paid ? bought : null));
        return result(BillingResponseCode.OK);
    }

    @Override
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        // Ignores the product type asked and returns every purchase made so far.
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), new ArrayList<>(purchases));
    }

    @Override
    public boolean isReady() {
        // Always true here, even before startConnection or after endConnection, where the real
        // client reports false.
        return true;
    }

    @Override
    public int getConnectionState() {
        return ConnectionState.CONNECTED;
    }

    /**
     * Does nothing, so the client stays ready; the real client closes its connection here.
     */
    @Override
    public void endConnection() {
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        // The real client answers these calls; here each throws UnsupportedOperationException.
        throw new UnsupportedOperationException("not called by the app");
    }

    @Override
    public BillingResult showAlternativeBillingOnlyInformationDialog(Activity activity, AlternativeBillingOnlyInformationDialogListener listener) {
        throw new UnsupportedOperationException("not called by the app");
    }

    @Override
    public BillingResult showExternalOfferInformationDialog(Activity activity, ExternalOfferInformationDialogListener listener) {
        throw new UnsupportedOperationException("not called by the app");
    }

    @Override
    public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener listener) {
        throw new UnsupportedOperationException("not called by the app");
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        throw new UnsupportedOperationException("not called by the app");
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        throw new UnsupportedOperationException("not called by the app");
    }

    @Override
    public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener listener) {
        throw new UnsupportedOperationException("not called by the app");
    }

    @Override
    public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener listener) {
        throw new UnsupportedOperationException("not called by the app");
    }

    @Override
    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener listener) {
        throw new UnsupportedOperationException("not called by the app");
    }

    @Override
    public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener listener) {
        throw new UnsupportedOperationException("not called by the app");
    }

    @Override
    public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener listener) {
        throw new UnsupportedOperationException("not called by the app");
    }

    @Override
    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) {
        throw new UnsupportedOperationException("not called by the app");
    }

    @Override
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        throw new UnsupportedOperationException("not called by the app");
    }

    @Override
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        throw new UnsupportedOperationException("not called by the app");
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        throw new UnsupportedOperationException("not called by the app");
    }

    @Implements(BillingClient.Builder.class)
    public static class ShadowBuilder {
        @RealObject BillingClient.Builder mReal;

        @Implementation
        protected BillingClient build() {
            // Takes only the purchases listener from the builder and ignores its other settings.
            for (Field field : BillingClient.Builder.class.getDeclaredFields()) {
                if (field.getType() == PurchasesUpdatedListener.class)
                    return new BillingStandIn(ReflectionHelpers.getField(mReal, field.getName()));
            }
            throw new IllegalStateException("no listener set");
        }
    }
}
