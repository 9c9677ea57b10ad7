/*
 * Handles a plain-text Volley response: the repository validates it, its local store saves it, and
 * the repository's items go to onSuccess.
 */
package com.fentavio.storyly.data

import com.android.volley.Response

internal class CdnStringResponseListener<T>(
    private val repository: DataRepository,
    private val onSuccess: (List<DataItem>, Boolean) -> Unit,
    private val onError: (String) -> Unit
) : Response.Listener<String> {
    override fun onResponse(response: String) {
        if (repository.isValid(response)) {
            repository.localDataStore.save(response)
            // A null item list becomes an empty list, so onSuccess always receives a list.
            onSuccess.invoke(repository.items.orEmpty(), true)
        } else {
            onError.invoke("Unexpected error has occurred. Data from CDN couldn't be decoded.")
        }
    }
}
