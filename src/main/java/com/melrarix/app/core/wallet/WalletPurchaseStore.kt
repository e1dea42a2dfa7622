/*
 * Sells heart packs through Google Play Billing and has the backend credit them. loadProducts
 * connects the billing client and fetches the backend's product ids with heart counts. It matches
 * those ids to Play product details and publishes the result as Compose state. It then re-verifies
 * owned purchases in the background. purchase opens the Play flow, and Play reports the outcome to
 * onPurchasesUpdated. That callback sends each purchase token to the backend and keeps the
 * returned balance. Coroutines launched here run on the main dispatcher, so they write the
 * observable state on the main thread.
 */
package com.melrarix.app.core.wallet

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.melrarix.app.core.model.WalletIapPlatformDto
import com.melrarix.app.core.model.WalletIapVerifyRequestDto
import com.melrarix.app.core.network.MelrarixApiService
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * This instance is registered as the billing client's purchase listener, so purchase results only
 * reach this object while it is alive.
 */
class WalletPurchaseStore(
    context: Context,
    private val api: MelrarixApiService
) : PurchasesUpdatedListener {
    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps one failed verification from cancelling sibling jobs. Main.immediate
     * runs launched work on the main thread, and starts it at once when already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Built once with pending one-time purchases enabled. It is connected lazily by
     * ensureBillingReady rather than here.
     */
    private val billingClient = BillingClient.newBuilder(appContext)
        .enablePendingPurchases(
            PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build()
        )
        .setListener(this)
        .build()

    /**
     * Holds only ids present both in the backend list and in Play's details, in ascending order of
     * hearts.
     */
    var products by mutableStateOf<List<WalletPurchaseProduct>>(emptyList())
        private set
    var isLoading by mutableStateOf(false)
        private set
    var isPurchasing by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    /**
     * Null until a backend verification succeeds. After that it holds the balance from the latest
     * success.
     */
    var lastVerifiedBalance by mutableStateOf<Int?>(null)
        private set

    /**
     * Set before fetching, so a load that failed is not retried unless force is true.
     */
    private var loadedOnce = false

    suspend fun loadProducts(force: Boolean = false) {
        // Skips a call that overlaps a load still in progress.
        if (isLoading) return
        if (loadedOnce && !force) return
        loadedOnce = true
        isLoading = true
        error = null

        try {
            // Connects first because the product details query below goes through the billing
            // client.
            ensureBillingReady()
            val backendProducts = api.fetchWalletIapProducts().items
            if (backendProducts.isEmpty()) {
                products = emptyList()
                error = "Продукты сердечек пока не настроены."
                return
            }

            // For example, the backend lists a (50 hearts), b (10) and c (100), but Play returns
            // details only for a and b. Then products becomes [b, a] and c is dropped.
            val details = queryProductDetails(backendProducts.map { it.productId })
            val detailsById = details.associateBy { it.productId }
            products = backendProducts
                .mapNotNull { backend ->
                    detailsById[backend.productId]?.let { details ->
                        WalletPurchaseProduct(
                            productId = backend.productId,
                            hearts = backend.hearts,
                            productDetails = details
                        )
                    }
                }
                .sortedBy { it.hearts }

            // Reached when the backend listed products but Play matched none of them.
            if (products.isEmpty()) {
                error = "Продукты сердечек не найдены в Google Play."
            }
            // Launched, not awaited, so isLoading turns false without waiting for re-verification.
            refreshUnverifiedPurchases()
        } catch (throwable: Throwable) {
            error = throwable.localizedMessage ?: "Не удалось загрузить продукты."
        } finally {
            isLoading = false
        }
    }

    /**
     * Returns true only when the Play flow was launched. The purchase result arrives later in
     * onPurchasesUpdated, so isPurchasing stays true until then.
     */
    fun purchase(activity: Activity, product: WalletPurchaseProduct, appAccountToken: String?): Boolean {
        error = null
        if (appAccountToken.isNullOrBlank()) {
            error = "Кошелёк не готов для покупки."
            return false
        }

        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(
                listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(product.productDetails)
                        .build()
                )
            )
            .setObfuscatedAccountId(appAccountToken)
            .build()

        isPurchasing = true
        val result = billingClient.launchBillingFlow(activity, params)
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            isPurchasing = false
            error = result.debugMessage.ifBlank { "Не удалось запустить покупку." }
            return false
        }
        return true
    }

    /**
     * Receives the result of each billing flow. It also receives purchase updates that Play
     * delivers outside purchase().
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                val list = purchases.orEmpty()
                // An OK result with no purchases leaves nothing to verify, so the purchasing flag
                // is cleared here.
                if (list.isEmpty()) {
                    isPurchasing = false
                    return
                }
                // Each purchase is verified in its own coroutine. The first one to finish clears
                // isPurchasing.
                list.forEach { purchase -> verifyPurchaseAsync(purchase) }
            }
            // Cancelling is not treated as an error, so any earlier message is cleared.
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                isPurchasing = false
                error = null
            }
            else -> {
                isPurchasing = false
                error = billingResult.debugMessage.ifBlank { "Покупка не завершена." }
            }
        }
    }

    /**
     * Turns a verification failure into the error message instead of letting it escape the
     * coroutine.
     */
    private fun verifyPurchaseAsync(purchase: Purchase) {
        scope.launch {
            try {
                verifyPurchase(purchase)
            } catch (throwable: Throwable) {
                error = throwable.localizedMessage ?: "Не удалось подтвердить покупку."
            } finally {
                isPurchasing = false
            }
        }
    }

    /**
     * Uses only the first product id of the purchase and throws if there is none. The backend
     * receives the token, product id and app package name. Exceptions propagate to the caller, and
     * the balance is stored only on success.
     */
    private suspend fun verifyPurchase(purchase: Purchase) {
        val productId = purchase.products.firstOrNull()
            ?: throw IllegalStateException("Missing purchased product id")
        val response = api.verifyWalletIap(
            WalletIapVerifyRequestDto(
                platform = WalletIapPlatformDto.GOOGLE_PLAY,
                purchaseToken = purchase.purchaseToken,
                productId = productId,
                packageName = appContext.packageName
            )
        )
        lastVerifiedBalance = response.balance
    }

    // Re-verifies purchases the user still owns; any failure is silently dropped.
    private fun refreshUnverifiedPurchases() {
        scope.launch {
            runCatching {
                ensureBillingReady()
                // Verifies owned purchases one after another. Because runCatching wraps the whole
                // loop, the first failure skips the remaining ones.
                queryPurchases().forEach { purchase ->
                    verifyPurchase(purchase)
                }
            }
        }
    }

    // Resumes even when setup fails; the failure is only reported through error.
    private suspend fun ensureBillingReady() {
        if (billingClient.isReady) return
        // Every callback path resumes the coroutine: setup success, setup failure and disconnect.
        // The isActive checks prevent a second resume after cancellation or after an earlier
        // callback.
        suspendCancellableCoroutine<Unit> { continuation ->
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    if (continuation.isActive) {
                        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                            continuation.resume(Unit)
                        } else {
                            error = result.debugMessage.ifBlank { "Не удалось подключить Google Play Billing." }
                            continuation.resume(Unit)
                        }
                    }
                }

                override fun onBillingServiceDisconnected() {
                    if (continuation.isActive) continuation.resume(Unit)
                }
            })
        }
    }

    /**
     * Asks for all ids in one request as one-time (INAPP) products. The result code is ignored and
     * a null list becomes empty, so a failed query looks the same as no matches.
     */
    private suspend fun queryProductDetails(productIds: List<String>): List<ProductDetails> {
        return suspendCancellableCoroutine { continuation ->
            val params = QueryProductDetailsParams.newBuilder()
                .setProductList(
                    productIds.map { productId ->
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
                    }
                )
                .build()

            billingClient.queryProductDetailsAsync(params) { _, result ->
                if (continuation.isActive) {
                    continuation.resume(result.productDetailsList ?: emptyList())
                }
            }
        }
    }

    /**
     * Returns the one-time purchases that Play reports as owned. The result code is not checked.
     */
    private suspend fun queryPurchases(): List<Purchase> {
        return suspendCancellableCoroutine { continuation ->
            val params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build()

            billingClient.queryPurchasesAsync(params) { _, purchases ->
                if (continuation.isActive) continuation.resume(purchases)
            }
        }
    }
}
