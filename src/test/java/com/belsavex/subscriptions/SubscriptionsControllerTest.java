/*
 * Tests SubscriptionsController against BillingStandIn, which holds the offers added in setUp.
 * Each offer has a product, base plan, optional offer id, offer token, price in micros, currency
 * and period, and NativeCore records the callbacks. Locale.US fixes price texts such as "$4.99".
 * purchase() asks for a base plan with a preferred offer id and idles the main looper so the
 * billing results arrive. A purchase fails unless succeedNextPurchase was called first. The tests
 * pin how the offer is chosen, how price texts are formed, which purchases count as active and how
 * billing codes map to result codes.
 */
package com.belsavex.subscriptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.belsavex.medmbp.diary.HealthActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import stubs.BillingStandIn;
import stubs.NativeCore;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionsControllerTest {
    private SubscriptionsController mController;

    @Before
    public void setUp() throws Exception {
        Locale.setDefault(Locale.US);
        NativeCore.reset();
        BillingStandIn.reset();
        // Prices are in micros: 4_990_000 is 4.99 USD. A null offer id marks the plain base-plan
        // offer.
        BillingStandIn.addOffer("premium", "monthly", null, "base-m", 4_990_000, "USD", "P1M");
        BillingStandIn.addOffer("premium", "monthly", "free-trial-7d", "trial-m", 4_990_000, "USD", "P1M");
        BillingStandIn.addOffer("premium", "monthly", "intro", "intro-m", 2_990_000, "USD", "P1M");
        BillingStandIn.addOffer("premium", "yearly", null, "base-y", 59_990_000, "USD", "P1Y");
        BillingStandIn.addOffer("premium", "yearly", "intro", "intro-y", 39_990_000, "USD", "P1Y");
        mController = new SubscriptionsController(Robolectric.buildActivity(HealthActivity.class).setup().get());
    }

    private void purchase(String basePlan, String preferredOffer) {
        mController.purchaseSubscription("premium", basePlan, preferredOffer);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anUnpaidPurchaseIsCancelledAndAPaidOneSucceeds() {
        // Without succeedNextPurchase, the purchase is expected to fail with an empty product id
        // and code 8. The next, paid purchase succeeds with a token that carries the offer token
        // intro-y.
        purchase("monthly", "");
        BillingStandIn.succeedNextPurchase();
        purchase("yearly", "intro");

        assertEquals(Arrays.asList("onPurchaseError(, 8)", "onPurchaseSuccess(premium, token-intro-y-0)"), NativeCore.calls());
    }

    @Test
    public void theOfferIsChosenUnderTheAskedBasePlan() {
        // "intro" matches intro-m exactly, "free-trial" matches free-trial-7d by prefix, and
        // "unknown" falls back to base-m. "weekly" has no base plan, so nothing is launched.
        purchase("monthly", "intro");
        purchase("monthly", "free-trial");
        purchase("monthly", "unknown");
        purchase("weekly", "");

        assertEquals(Arrays.asList("intro-m", "trial-m", "base-m"), BillingStandIn.launchedOfferTokens);
        // The first three purchases each add an error callback, so index 3 is the one for
        // "weekly": product premium with code 0.
        assertEquals("onPurchaseError(premium, 0)", NativeCore.calls().get(3));
    }

    @Test
    public void priceInfoGivesMonthlyAndYearlyTexts() {
        mController.getSubscriptionInfo("premium", "monthly");
        mController.getSubscriptionInfo("premium", "yearly");

        // The number is the yearly price in micros, and the texts are the monthly and yearly
        // prices. Monthly: 4.99 × 12 gives 59880000 and $59.88. Yearly: 59.99 / 12 = 4.999... is
        // shown as $5.
        assertEquals(Arrays.asList("onPurchaseInfo(premium, monthly, 59880000, $4.99, $59.88)",
                "onPurchaseInfo(premium, yearly, 59990000, $5, $59.99)"), NativeCore.calls());
    }

    @Test
    public void activeSubscriptionsAreThePurchasesMade() {
        mController.getActiveSubscriptions();
        // With no purchases, no callback at all is expected, not even an empty report.
        assertTrue(NativeCore.calls().isEmpty());

        BillingStandIn.succeedNextPurchase();
        purchase("monthly", "");
        // Clears the success callback of the purchase, so only what getActiveSubscriptions reports
        // remains.
        NativeCore.reset();
        mController.getActiveSubscriptions();
        assertEquals(Collections.singletonList("onPurchaseSuccess(premium, token-base-m-0)"), NativeCore.calls());
    }

    @Test
    public void billingCodesMapToResultCodes() {
        // Several billing response codes map onto a few result codes, with any other error
        // becoming RESULT_OTHER.
        assertEquals(SubscriptionsController.RESULT_ALREADY_OWNED, mController.getCode(BillingResponseCode.ITEM_ALREADY_OWNED));
        assertEquals(SubscriptionsController.RESULT_TIMEOUT, mController.getCode(BillingResponseCode.SERVICE_TIMEOUT));
        assertEquals(SubscriptionsController.RESULT_OTHER, mController.getCode(BillingResponseCode.ERROR));
    }
}
