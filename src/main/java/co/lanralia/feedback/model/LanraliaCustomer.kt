/*
 * Immutable customer value whose fields are all optional and default to null.
 */
package co.lanralia.feedback.model

data class LanraliaCustomer(
    val name : String? = null, val externalId : String? = null,
    val email : String? = null, val phoneNumber : String? = null,
    val customAttributes : HashMap<String, Any>? = null
)
