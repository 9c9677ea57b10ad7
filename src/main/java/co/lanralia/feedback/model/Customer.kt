/*
 * Gson model of a customer whose nullable string fields and attribute map are exposed under
 * snake_case JSON keys.
 */
package co.lanralia.feedback.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Customer {
    @Expose
    @SerializedName("name")
    var name: String? = null

    @Expose
    @SerializedName("external_id")
    var externalId: String? = null

    @Expose
    @SerializedName("node_id")
    var nodeId: String? = null

    @Expose
    @SerializedName("email")
    var email: String? = null

    @Expose
    @SerializedName("phone_number")
    var phoneNumber: String? = null

    /**
     * Values are typed Any, so Gson chooses each value's runtime type when reading JSON.
     */
    @Expose
    @SerializedName("custom_attrs")
    var customAttrs: HashMap<String, Any>? = null
}
