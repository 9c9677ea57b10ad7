/*
 * Handles a successful JSON response for a remote layer. It decodes the response into a
 * LayerResponse, stores the decoded content on the layer item, and tells the loader that the layer
 * at this url has loaded.
 */
package com.fentavio.storyly.storylypresenter.storylylayer

import com.android.volley.Response
import com.fentavio.storyly.data.RemoteLayerItem
import kotlinx.serialization.json.Json
import org.json.JSONObject

internal class StorylyLayerResponseListener<T>(
    private val layerHost: RemoteLayerLoader,
    private val layerItem: RemoteLayerItem,
    private val url: String
) : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) {
        // Unknown keys are ignored; a malformed body throws SerializationException before the
        // content is stored or the host is notified.
        val layerResponse = Json(builderAction = JsonConfigBuilder.Instance)
            .decodeFromString(RemoteLayerLoader.LayerResponse.serializer(), response.toString())

        layerItem.layer.content = layerResponse.content
        layerHost.onLayerLoaded(layerItem, this.url)
    }
}
