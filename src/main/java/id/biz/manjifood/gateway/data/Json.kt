/*
 * Extension helpers for org.json: list an array's elements as objects, and read a string where
 * JSON null or blank becomes null.
 */
package id.biz.manjifood.gateway.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * getJSONObject throws JSONException if any element is not an object.
 */
fun JSONArray.objects(): List<JSONObject> =
    (0 until length()).map { getJSONObject(it) }

internal fun JSONObject.nullable(key: String): String? =
    if (isNull(key)) null else optString(key).ifBlank { null }
