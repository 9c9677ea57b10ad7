/*
 * Gson model wrapping a list of string-to-string maps under the key payload.
 */
package co.lanralia.feedback.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Payload {
    @Expose
    @SerializedName("payload")
    var payload: ArrayList<HashMap<String, String>>? = null
}
