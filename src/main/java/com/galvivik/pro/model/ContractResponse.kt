/*
 * Immutable pair of a contract id and its price, held as a Double.
 */
package com.galvivik.pro.model

data class ContractResponse(
    val contractId: String,
    val price: Double
)
