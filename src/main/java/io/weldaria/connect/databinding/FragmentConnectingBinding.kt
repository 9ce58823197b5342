/*
 * Binds fragment_connecting: its cancel button and, through LayoutWebsocketBinding, the included
 * layout that shows the server's address and port.
 */
package io.weldaria.connect.databinding

import android.view.View
import android.widget.Button
import androidx.core.view.ViewCompat.requireViewById
import io.weldaria.connect.R

/** View binding of fragment_connecting, written by hand. */
class FragmentConnectingBinding private constructor(
    val root: View,
    val websocketLayout: LayoutWebsocketBinding,
    val cancelBtn: Button
) {
    companion object {
        /**
         * The included layout's root is found by its include id websocketLayout and bound in turn,
         * so its own ids are searched only below it.
         */
        fun bind(view: View) = FragmentConnectingBinding(
            view,
            LayoutWebsocketBinding.bind(requireViewById(view, R.id.websocketLayout)),
            requireViewById(view, R.id.cancelBtn)
        )
    }
}
