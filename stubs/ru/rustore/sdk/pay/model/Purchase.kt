/*
 * Stand-in for the RuStore Pay SDK's purchase model (billing; no registry here serves it): the
 * types and fields the app reads.
 */
package ru.rustore.sdk.pay.model

import java.util.Date

@JvmInline
value class ProductId(val value: String)

sealed class Purchase {
    abstract val productId: ProductId
    abstract val status: Enum<*>
    abstract val sandbox: Boolean
}

enum class ProductPurchaseStatus { CONFIRMED, REFUNDING, REFUNDED, REVERSED }

enum class SubscriptionPurchaseStatus { ACTIVE, TERMINATED }

data class ProductPurchase(
    override val productId: ProductId,
    override val status: ProductPurchaseStatus,
    override val sandbox: Boolean = false,
) : Purchase()

data class SubscriptionPurchase(
    override val productId: ProductId,
    override val status: SubscriptionPurchaseStatus,
    val expirationDate: Date,
    override val sandbox: Boolean = false,
) : Purchase()
