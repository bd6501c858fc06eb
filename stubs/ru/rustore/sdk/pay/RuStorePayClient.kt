/*
 * Stand-in for the RuStore Pay SDK (billing), which no registry here serves: only the members the
 * app calls. It answers unpaid: the purchase list comes back empty and a purchase attempt fails.
 */
package ru.rustore.sdk.pay

import ru.rustore.sdk.pay.model.ProductId
import ru.rustore.sdk.pay.model.Purchase

/** Result of a store call: its listeners run once the answer is set, or at once if it is. */
class Task<T> {
    private var result: T? = null
    private var error: Throwable? = null
    private var done = false
    private val onSuccess = mutableListOf<(T) -> Unit>()
    private val onFailure = mutableListOf<(Throwable) -> Unit>()

    fun addOnSuccessListener(l: (T) -> Unit): Task<T> = apply {
        @Suppress("UNCHECKED_CAST")
        if (!done) onSuccess.add(l) else if (error == null) l(result as T)
    }

    fun addOnFailureListener(l: (Throwable) -> Unit): Task<T> = apply {
        if (!done) onFailure.add(l) else error?.let(l)
    }

    fun setResult(value: T) {
        result = value; done = true
        onSuccess.forEach { it(value) }
    }

    fun setException(e: Throwable) {
        error = e; done = true
        onFailure.forEach { it(e) }
    }
}

open class PurchaseInteractor {
    /** Purchases of this user: none, since nothing can be bought here. */
    open fun getPurchases(): Task<List<Purchase>> = Task<List<Purchase>>().apply { setResult(emptyList()) }

    /** A purchase attempt: refused, there is no store to pay in. */
    open fun purchase(productId: ProductId): Task<Purchase> =
        Task<Purchase>().apply { setException(IllegalStateException("оплата недоступна: ${productId.value}")) }
}

class RuStorePayClient private constructor() {
    private val purchaseInteractor: PurchaseInteractor = PurchaseInteractor()

    fun getPurchaseInteractor(): PurchaseInteractor = purchaseInteractor

    companion object {
        private val instance = RuStorePayClient()

        @JvmStatic
        fun getInstance(): RuStorePayClient = instance
    }
}
