/*
 * Looks up, in an already inflated fragment_connected view, the three texts describing the
 * connected device and the forget-device button.
 */
package io.weldaria.connect.databinding

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.view.ViewCompat.requireViewById
import io.weldaria.connect.R

/** View binding of fragment_connected, written by hand. */
class FragmentConnectedBinding private constructor(
    val root: View,
    val deviceUser: TextView,
    val platform: TextView,
    val osVersion: TextView,
    val forgetDeviceBtn: Button
) {
    companion object {
        /**
         * Throws if any of the four ids is missing; through the FragmentReconnectingBinding alias
         * the same lookup serves fragment_reconnecting, so both layouts must keep these ids.
         */
        fun bind(view: View) = FragmentConnectedBinding(
            view,
            requireViewById(view, R.id.deviceUser),
            requireViewById(view, R.id.platform),
            requireViewById(view, R.id.osVersion),
            requireViewById(view, R.id.forgetDeviceBtn)
        )
    }
}
