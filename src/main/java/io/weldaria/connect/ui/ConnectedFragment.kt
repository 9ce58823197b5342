/*
 * Shows the session details of a connected device and lets the user forget it. It reads
 * ShowActivity's current connection state once, fills three text fields from its metadata and
 * sends the forget button to ShowActivity.sessionUnpair.
 */
package io.weldaria.connect.ui

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import io.weldaria.connect.R
import io.weldaria.connect.connection.connection_data.ConnectionState
import io.weldaria.connect.databinding.FragmentConnectedBinding
import io.weldaria.connect.utils.viewLifecycleLazy

class ConnectedFragment : Fragment(R.layout.fragment_connected) {

    private val binding by viewLifecycleLazy { FragmentConnectedBinding.bind(it) }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The cast throws for any state other than Connected, and runCatching turns that into
        // null, so the screen still renders.
        val sessionMetaData = runCatching {
            (ShowActivity.connectionState.value as ConnectionState.Connected).metaData
        }.getOrNull()

        binding.apply {

            // Null metadata or a null field shows as blank text.
            deviceUser.text = sessionMetaData?.device_user ?: ""
            platform.text = sessionMetaData?.platform ?: ""
            osVersion.text = sessionMetaData?.os_version ?: ""


            forgetDeviceBtn.setOnClickListener {
                ShowActivity.sessionUnpair()
            }

        }
    }
}
