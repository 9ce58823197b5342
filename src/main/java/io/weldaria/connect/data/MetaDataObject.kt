package io.weldaria.connect.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * What a client tells about itself when it connects; the JSON keys are the property names.
 */
@Serializable
data class MetaDataObject(
    val device_user: String? = null,
    val platform: String? = null,
    val os_version: String? = null
) {
    companion object {
        fun toJsonString(metaData: MetaDataObject?): String? =
            metaData?.let { Json.encodeToString(it) }

        /** Text that is not a MetaDataObject's JSON gives null. */
        fun valueOf(json: String): MetaDataObject? =
            runCatching { Json.decodeFromString<MetaDataObject>(json) }.getOrNull()
    }
}
