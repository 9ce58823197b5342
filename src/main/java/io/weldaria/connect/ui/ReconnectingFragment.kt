/*
 * Shows the device whose session is being re-established and lets the user forget it. It reads
 * metadata only when ShowActivity's state is Reconnecting. Any other state leaves all three fields
 * blank. The forget button calls ShowActivity.sessionUnpair.
 */
package io.weldaria.connect.ui

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import io.weldaria.connect.R
import io.weldaria.connect.connection.connection_data.ConnectionState
import io.weldaria.connect.databinding.FragmentReconnectingBinding
import io.weldaria.connect.utils.viewLifecycleLazy

class ReconnectingFragment : Fragment(R.layout.fragment_reconnecting) {

    private val binding by viewLifecycleLazy { FragmentReconnectingBinding.bind(it) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A failed cast gives null instead of throwing, so the view renders with empty fields.
        val sessionMetaData = runCatching {
            (ShowActivity.connectionState.value as ConnectionState.Reconnecting).metaData
        }.getOrNull()

        binding.apply {

            deviceUser.text = sessionMetaData?.device_user ?: ""
            platform.text = sessionMetaData?.platform ?: ""
            osVersion.text = sessionMetaData?.os_version ?: ""


            forgetDeviceBtn.setOnClickListener {
                ShowActivity.sessionUnpair()
            }

        }
    }
}
