/*
 * Gson model of a mobile channel: id, type, flow id and name as nullable strings under their JSON
 * keys.
 */
package co.lanralia.feedback.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class MobileChannel {
    @Expose
    @SerializedName("id")
    var id: String? = null

    @Expose
    @SerializedName("type")
    var type: String? = null

    @Expose
    @SerializedName("flow_id")
    var flowId: String? = null

    @Expose
    @SerializedName("name")
    var name: String? = null
}
