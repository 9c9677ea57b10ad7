/*
 * Handles a Volley JSON response by validating its text through the repository, saving it locally
 * when valid, then passing on the repository's items or an error message.
 */
package com.fentavio.storyly.data

import com.android.volley.Response
import org.json.JSONObject

internal class CdnJsonResponseListener<T>(
    private val repository: DataRepository,
    private val onSuccess: (List<DataItem>, Boolean) -> Unit,
    private val onError: (String) -> Unit
) : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) {
        // The object is turned back into a string because validation and storage work on text.
        val responseStr = response.toString()
        if (repository.isValid(responseStr)) {

            repository.localDataStore.save(responseStr)
            onSuccess.invoke(repository.items.orEmpty(), true)
        } else {
            onError.invoke("Unexpected error has occurred. Data couldn't be decoded.")
        }
    }
}
