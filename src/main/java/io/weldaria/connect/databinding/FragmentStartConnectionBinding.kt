/*
 * Binds fragment_start_connection, whose only looked-up view is the connect button.
 */
package io.weldaria.connect.databinding

import android.view.View
import android.widget.Button
import androidx.core.view.ViewCompat.requireViewById
import io.weldaria.connect.R

/** View binding of fragment_start_connection, written by hand. */
class FragmentStartConnectionBinding private constructor(val root: View, val connectBtn: Button) {
    companion object {
        /**
         * Throws if connectBtn is not found below view.
         */
        fun bind(view: View) =
            FragmentStartConnectionBinding(view, requireViewById(view, R.id.connectBtn))
    }
}
