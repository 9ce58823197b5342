/*
 * Holds the two texts of layout_websocket where the listening address and port are shown.
 */
package io.weldaria.connect.databinding

import android.view.View
import android.widget.TextView
import androidx.core.view.ViewCompat.requireViewById
import io.weldaria.connect.R

/** View binding of layout_websocket, the layout fragment_connecting includes; written by hand. */
class LayoutWebsocketBinding private constructor(
    val root: View,
    val ipAddressValue: TextView,
    val portValue: TextView
) {
    companion object {
        /**
         * view must be the included layout's root, as FragmentConnectingBinding passes it; a
         * missing id below it throws.
         */
        fun bind(view: View) = LayoutWebsocketBinding(
            view,
            requireViewById(view, R.id.ipAddressValue),
            requireViewById(view, R.id.portValue)
        )
    }
}
