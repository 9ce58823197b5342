/*
 * Binds fragment_connection_error, which shows an error text and a button to try connecting again.
 */
package io.weldaria.connect.databinding

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.view.ViewCompat.requireViewById
import io.weldaria.connect.R

/** View binding of fragment_connection_error, written by hand. */
class FragmentConnectionErrorBinding private constructor(
    val root: View,
    val errorText: TextView,
    val tryAgainBtn: Button
) {
    companion object {
        /**
         * The view is not inflated here; a missing errorText or tryAgainBtn below it throws.
         */
        fun bind(view: View) = FragmentConnectionErrorBinding(
            view,
            requireViewById(view, R.id.errorText),
            requireViewById(view, R.id.tryAgainBtn)
        )
    }
}
