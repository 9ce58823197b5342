/*
 * An established session: its transport type, a UUID identifying it, and optional metadata.
 */
package io.weldaria.connect.connection.connection_data

import io.weldaria.connect.data.MetaDataObject
import java.util.UUID

data class SessionData(
    val connectionType: ConnectionType, val sessionUUID: UUID, val metaData: MetaDataObject?
)
