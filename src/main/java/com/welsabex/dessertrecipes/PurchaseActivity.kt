/*
 * Sells the one-time premium product through the billing client and records the purchase in shared
 * preferences. onCreate connects the client. A successful setup queries the product, whose details
 * enable the button, and the button starts the billing flow. The client reports purchases to
 * onPurchasesUpdated. It grants premium at once for an acknowledged purchase; otherwise it
 * acknowledges first and grants only when that succeeds.
 */
package com.welsabex.dessertrecipes

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams

/**
 * Offers premium through the billing client; an acknowledged purchase makes the user premium.
 */
class PurchaseActivity : ScreenActivity(), PurchasesUpdatedListener {

    var billingClient: BillingClient? = null
    var productDetails: ProductDetails? = null
    lateinit var msgTextview: TextView
    lateinit var premiumButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        openScreen(R.layout.activity_purchase, getString(R.string.purchase_premium))
        msgTextview = findViewById(R.id.msgTextview)
        premiumButton = findViewById(R.id.premiumButton)
        // Disabled until queryPremium finds the product, because the click handler needs
        // productDetails.
        premiumButton.isEnabled = false
        premiumButton.setOnClickListener {
            val params = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails!!).build()
            billingClient!!.launchBillingFlow(this, BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(params)).build())
        }
        // enablePendingPurchases lets a purchase arrive as pending; onPurchasesUpdated skips any
        // purchase not in the PURCHASED state.
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build()
        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    queryPremium()
                } else {
                    msgTextview.text = getString(R.string.connection_error)
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })
    }

    fun queryPremium() {
        val product = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(PREMIUM_PRODUCT)
            .setProductType(BillingClient.ProductType.INAPP)
            .build()
        val params = QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()
        // The callback is handed to the client and may run off the main thread, so the views are
        // updated through runOnUiThread.
        billingClient!!.queryProductDetailsAsync(params) { _, productDetailsList ->
            runOnUiThread {
                // An empty list leaves productDetails null and the button disabled.
                productDetails = productDetailsList.firstOrNull()
                premiumButton.isEnabled = productDetails != null
            }
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        // A cancelled or failed flow changes nothing.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) return
        for (purchase in purchases ?: emptyList()) {
            if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) continue
            if (purchase.isAcknowledged) {
                grantPremium()
            } else {
                val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                // Premium is granted only after the acknowledgement succeeds, on the main thread
                // because grantPremium sets a view.
                billingClient!!.acknowledgePurchase(params) { result ->
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) runOnUiThread { grantPremium() }
                }
            }
        }
    }

    fun grantPremium() {
        // The premium flag is premiumuser set to 1 in the pref file that ScreenActivity reads as
        // prefs. commit writes it synchronously before the message shows.
        prefs.edit().putInt("premiumuser", 1).commit()
        msgTextview.text = getString(R.string.congrats_premium_member)
    }

    companion object {
        const val PREMIUM_PRODUCT = "premium"
    }
}
