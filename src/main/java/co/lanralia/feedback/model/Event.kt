/*
 * Gson model of an event with four nullable string fields; customer is a plain string, not a
 * Customer object.
 */
package co.lanralia.feedback.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Event {
    @Expose
    @SerializedName("action")
    var action: String? = null

    /**
     * This key is camelCase flowId, while MobileChannel and Trigger use flow_id.
     */
    @Expose
    @SerializedName("flowId")
    var flowId: String? = null

    @Expose
    @SerializedName("payload")
    var payload: String? = null

    @Expose
    @SerializedName("customer")
    var customer: String? = null
}
