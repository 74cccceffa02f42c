/*
 * Connects to Google Play Billing to buy subscriptions, look up their prices and list owned ones,
 * and passes results to native code through the companion object's external functions. Each public
 * entry point goes through init, which builds the client once and starts a connection, and
 * continues only inside the setup callback. getPurchase turns a product id and base plan into a
 * single offer, which purchaseSubscription hands to startPurchase and getSubscriptionInfo turns
 * into formatted prices. Purchase outcomes arrive later in onPurchasesUpdated, and Billing
 * response codes are mapped to the class's RESULT_ values by getCode before being reported as
 * errors.
 */
package com.belsavex.subscriptions

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.belsavex.logger.Logger
import java.text.NumberFormat
import java.util.Currency

class SubscriptionsController(
  val activity: Activity,
) : PurchasesUpdatedListener {
  /**
   * Null until the first init call, and set back to null when the service disconnects, so the next
   * init builds a fresh client.
   */
  private var billingClient: BillingClient? = null

  fun purchaseSubscription(subscriptionId: String, baseOfferId: String, preferredOffer: String) {
    Logger.str("SubscriptionsController::purchaseSubscription()")
    // getPurchase runs init again itself, so a purchase starts the connection twice before the
    // product query.
    init { code: Int ->
      if (code == BillingClient.BillingResponseCode.OK) {
        getPurchase(
          subscriptionId,
          baseOfferId,
          if (preferredOffer.isEmpty()) null else preferredOffer
        ) { product, offer, getCode ->
          if (offer != null) {
            // getPurchase only returns an offer after it has found the product, so product is
            // non-null in this branch.
            startPurchase(product!!, offer)
          } else {
            // getCode here is the raw Billing code of the product query; notifyPurchaseError
            // converts it.
            notifyPurchaseError(subscriptionId, getCode)
          }
        }
      } else {
        onPurchaseError(subscriptionId, getCode(code))
      }
    }
  }

  /**
   * Prices come from the first pricing phase only. Offer ids containing "monthly" are treated as
   * monthly prices and others as yearly. For example, 4_990_000 micros monthly gives 4.99 and
   * 59.88, with 59_880_000 passed as priceYearly. A yearly 47_990_000 gives 47.99 and 3.999…,
   * which prints as 4 because at most two fraction digits are kept.
   */
  fun getSubscriptionInfo(subscriptionId: String, offerId: String) {
    getPurchase(subscriptionId, offerId) { _, offer, _ ->
      val pricingPhases = offer?.pricingPhases?.pricingPhaseList
      Logger.str("SubscriptionsController: pricing phases ${pricingPhases?.size}")
      val price = pricingPhases?.firstOrNull()
      val priceAmountMicros = price?.priceAmountMicros ?: 0L
      // Uses the default locale's currency layout with the offer's currency code, and drops
      // decimals for whole amounts.
      val format = NumberFormat.getCurrencyInstance().apply {
        maximumFractionDigits = 2
        minimumFractionDigits = 0
        currency = Currency.getInstance(price?.priceCurrencyCode)
      }
      if (offerId.contains("monthly")) {
        val monthly = format.format(priceAmountMicros / 1000000.0)
        val yearly = format.format(priceAmountMicros.toDouble() * 12 / 1000000.0)
        onPurchaseInfo(subscriptionId, offerId, priceAmountMicros * 12, monthly, yearly)
      } else {
        val monthly = format.format(priceAmountMicros.toDouble() / 12 / 1000000.0)
        val yearly = format.format(priceAmountMicros / 1000000.0)
        onPurchaseInfo(subscriptionId, offerId, priceAmountMicros, monthly, yearly)
      }
    }
  }

  /**
   * Takes a price in micros, so 2_500_000.0 is formatted as 2.5.
   */
  fun formatPrice(numberFormat: NumberFormat, priceMicro: Double): String =
    numberFormat.format(priceMicro / 1_000_000L)

  /**
   * Reports each owned subscription through onPurchaseSuccess, with an empty product id if the
   * purchase lists none. Nothing is reported when setup fails or no purchases exist.
   */
  fun getActiveSubscriptions() {
    init { code ->
      if (code == BillingClient.BillingResponseCode.OK) {
        val queryPurchasesParams =
          QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()

        billingClient?.queryPurchasesAsync(queryPurchasesParams)
        { billingResult, purchases ->
          Logger.str("getActiveSubscriptions result: ${billingResult.responseCode}, count: ${purchases.size}")
          purchases.forEach { purchase ->
            val productId = purchase.products.firstOrNull() ?: ""
            val token = purchase.purchaseToken
            onPurchaseSuccess(productId, token)
          }
        }
      }
    }
  }

  /**
   * An existing client is reused, but startConnection runs on every call. onInitFinished receives
   * the setup response code and is not called on disconnect.
   */
  fun init(onInitFinished: (Int) -> Unit) {
    if (billingClient == null) {
      billingClient =
        BillingClient.newBuilder(activity)
          .setListener(this)
          .enablePendingPurchases()
          .build()
    }
    billingClient?.startConnection(object : BillingClientStateListener {
      override fun onBillingServiceDisconnected() {
        billingClient = null
      }

      override fun onBillingSetupFinished(result: BillingResult) {
        Logger.str("SubscriptionsController:onBillingSetupFinished(${result.responseCode})")
        onInitFinished(result.responseCode)
      }
    })
  }


  /**
   * Queries one subscription product and picks one offer from the base plan baseOfferId. With
   * preferredOffer "free-trial", the first offer whose id contains that text wins; otherwise the
   * offer id must match exactly. For example, with offers null, "intro" and "x-free-trial",
   * "free-trial" picks "x-free-trial" and "spring" falls back to the base plan.
   */
  private fun getPurchase(
    subscriptionId: String,
    baseOfferId: String,
    preferredOffer: String? = null,
    onOffer: (ProductDetails?, ProductDetails.SubscriptionOfferDetails?, Int) -> Unit
  ) {
    Logger.str("SubscriptionsController::getPurchase($subscriptionId, $baseOfferId $preferredOffer)")
    val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
      .setProductList(
        listOf(
          QueryProductDetailsParams.Product.newBuilder()
            .setProductId(subscriptionId)
            .setProductType(BillingClient.ProductType.SUBS)
            .build()
        )
      ).build()
    init { code ->
      if (code == BillingClient.BillingResponseCode.OK) {
        billingClient?.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsList ->
          Logger.str("SubscriptionsController: found ${productDetailsList.size} products")
          val subProduct = productDetailsList.firstOrNull()
          val subOffers = subProduct?.subscriptionOfferDetails
          if (subOffers == null) {
            // Reached when the product is not found or has no subscription offers; the query's
            // response code is passed on.
            onOffer(subProduct, null, billingResult.responseCode)
          } else {
            subOffers.forEach {
              Logger.str("basePlan:${it.basePlanId} offer:${it.offerId}")
            }
            val isPreferredFreeTrial = preferredOffer == "free-trial"
            val matchingOffers = subOffers.filter { it.basePlanId == baseOfferId }
            var subOffer: ProductDetails.SubscriptionOfferDetails? = null
            for (offer in matchingOffers) {
              if (!isPreferredFreeTrial && offer.offerId == preferredOffer) {
                subOffer = offer
                break
              }
              if (isPreferredFreeTrial && offer.offerId?.contains("free-trial") == true) {
                subOffer = offer
                break
              }
            }
            // Fall back to the base plan without any offer
            if (subOffer == null) {
              // The base plan itself is the entry whose offerId is null.
              subOffer = matchingOffers.firstOrNull { it.offerId == null }
            }
            onOffer(subProduct, subOffer, billingResult.responseCode)
          }
        }
      } else {
        // Setup failed, so the setup response code is reported with no product.
        onOffer(null, null, code)
      }
    }
  }

  /**
   * The offer token selects the base plan or offer being bought. The returned result only shows
   * whether the flow could start; the final outcome comes later through onPurchasesUpdated.
   */
  private fun startPurchase(
    subDetails: ProductDetails,
    offerDetails: ProductDetails.SubscriptionOfferDetails
  ) {
    val basePlan = offerDetails.basePlanId
    val offer = offerDetails.offerId
    val price = offerDetails.pricingPhases.pricingPhaseList.firstOrNull()
    Logger.str("SubscriptionsController::startPurchase($basePlan, $offer, ${price?.formattedPrice})")
    val purchaseParams = BillingFlowParams.newBuilder()
      .setProductDetailsParamsList(
        listOf(
          BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(subDetails)
            .setOfferToken(offerDetails.offerToken)
            .build()
        )
      ).build()
    val result = billingClient!!.launchBillingFlow(activity, purchaseParams)
    if (result.responseCode != BillingClient.BillingResponseCode.OK) {
      notifyPurchaseError(subDetails.productId, result.responseCode)
    }
  }

  /**
   * Only the first purchase is examined. A null or empty list is reported as an error with an
   * empty product id and the result's code.
   */
  override fun onPurchasesUpdated(
    billingResult: BillingResult,
    purchases: List<Purchase>?
  ) {
    Logger.str("SubscriptionsController::onPurchasesUpdated(${billingResult.responseCode} ${billingResult.debugMessage})")
    val purchase = purchases?.firstOrNull()
    val productId = purchase?.products?.firstOrNull() ?: ""
    if (purchase == null) {
      notifyPurchaseError(productId, billingResult.responseCode)
      return
    }
    when (purchase.purchaseState) {
      // Purchase successful
      Purchase.PurchaseState.PURCHASED -> {
        notifyPurchaseSuccess(productId, purchase.purchaseToken)
      }
      // Pending purchase is reported as an error
      Purchase.PurchaseState.PENDING -> {
        notifyPurchaseError(productId, billingResult.responseCode)
      }
      else -> {
        notifyPurchaseError(productId, billingResult.responseCode)
      }
    }
  }

  private fun notifyPurchaseError(subscriptionId: String, result: Int) {
    onPurchaseError(subscriptionId, getCode(result))
  }

  private fun notifyPurchaseSuccess(subscriptionId: String, token: String) {
    onPurchaseSuccess(subscriptionId, token)
  }

  /**
   * Codes not listed here, such as ERROR or DEVELOPER_ERROR, become RESULT_OTHER.
   */
  fun getCode(responseCode: Int): Int = when (responseCode) {
    BillingClient.BillingResponseCode.OK -> RESULT_OK
    BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> RESULT_BILLING_UNAVAILABLE
    BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> RESULT_NOT_SUPPORTED
    BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> RESULT_ALREADY_OWNED
    BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> RESULT_ITEM_UNAVAILABLE
    BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> RESULT_SERVICE_DISCONNECTED
    BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> RESULT_TIMEOUT
    BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> RESULT_SERVICE_UNAVAILABLE
    BillingClient.BillingResponseCode.USER_CANCELED -> RESULT_CANCEL
    else -> RESULT_OTHER
  }

  /**
   * Integer result codes shared with the native side; getCode produces every value except
   * NO_SUCH_OFFER.
   */
  companion object {
    const val RESULT_OK = 0
    const val RESULT_BILLING_UNAVAILABLE = 1
    const val RESULT_NOT_SUPPORTED = 2
    const val RESULT_ALREADY_OWNED = 3
    const val RESULT_ITEM_UNAVAILABLE = 4
    const val RESULT_SERVICE_DISCONNECTED = 5
    const val RESULT_TIMEOUT = 6
    const val RESULT_SERVICE_UNAVAILABLE = 7
    const val RESULT_CANCEL = 8
    const val NO_SUCH_OFFER = 9
    const val RESULT_OTHER = 10

    /**
     * These external functions are implemented in native code and bound through JNI.
     */
    @JvmStatic
    private external fun onPurchaseSuccess(subscriptionId: String, token: String)

    @JvmStatic
    private external fun onPurchaseError(subscriptionId: String, errorCode: Int)

    /**
     * priceYearly is in micros, while both formatted strings are in whole currency units.
     */
    @JvmStatic
    external fun onPurchaseInfo(
      subscriptionId: String,
      offerId: String,
      priceYearly: Long,
      formattedMonthly: String,
      formattedYearly: String
    )
  }
}
