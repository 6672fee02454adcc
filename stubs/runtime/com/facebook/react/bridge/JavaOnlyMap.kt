// Stand-in for the React Native runtime (react-android does not load on a JVM): only what the app calls.
package com.facebook.react.bridge

import org.json.JSONObject

/** A map kept on the Java side; its text is the JSON that JavaScript would see. */
class JavaOnlyMap : WritableMap {
    private val values = LinkedHashMap<String, Any?>()

    private fun value(name: String): Any = values[name] ?: throw NoSuchElementException("No such key: $name")

    override fun hasKey(name: String) = values.containsKey(name)

    override fun getInt(name: String) = (value(name) as Number).toInt()

    override fun getDouble(name: String) = (value(name) as Number).toDouble()

    override fun getBoolean(name: String) = value(name) as Boolean

    override fun getString(name: String) = values[name] as String?

    override fun putInt(key: String, value: Int) = values.set(key, value)

    override fun putDouble(key: String, value: Double) = values.set(key, value)

    override fun putBoolean(key: String, value: Boolean) = values.set(key, value)

    override fun putString(key: String, value: String?) = values.set(key, value)

    override fun putMap(key: String, value: ReadableMap?) = values.set(key, value)

    override fun toString() = values.entries.joinToString(",", "{", "}") { (key, value) ->
        JSONObject.quote(key) + ":" + when (value) {
            is String -> JSONObject.quote(value)
            is Number -> JSONObject.numberToString(value)
            else -> value.toString()
        }
    }
}
