/*
 * Supplies one shared Json builder action that turns on ignoreUnknownKeys, so extra response
 * fields do not fail decoding.
 */
package com.fentavio.storyly.storylypresenter.storylylayer

import kotlinx.serialization.json.JsonBuilder

internal class JsonConfigBuilder : (JsonBuilder) -> Unit {
    override fun invoke(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
    }

    companion object {
        val Instance: (JsonBuilder) -> Unit = JsonConfigBuilder()
    }
}
