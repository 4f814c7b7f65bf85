/*
 * Serializable contact record: business flag and names are required, while address, company and
 * VAT fields default to null.
 */
package quarivia.core.user

import kotlinx.serialization.Serializable

@Serializable
data class UserContact(
    val business: Boolean,
    val firstName: String,
    val lastName: String,
    val street: String? = null,
    val postalCode: String? = null,
    val city: String? = null,
    val countryCode: String? = null,
    val companyName: String? = null,
    val vatId: String? = null
)
