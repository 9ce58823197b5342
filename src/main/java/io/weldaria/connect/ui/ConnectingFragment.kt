/*
 * Shows the details of a connection that is being set up and lets the user cancel it. It reads
 * ShowActivity's current state once and requires Connecting. It fills the info section that
 * matches the ConnectingData subtype. Then it binds the cancel button to stop that connection
 * type.
 */
package io.weldaria.connect.ui

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import io.weldaria.connect.R
import io.weldaria.connect.connection.connection_data.ConnectingData
import io.weldaria.connect.connection.connection_data.ConnectionState
import io.weldaria.connect.databinding.FragmentConnectingBinding
import io.weldaria.connect.utils.viewLifecycleLazy

class ConnectingFragment : Fragment(R.layout.fragment_connecting) {

    private val binding by viewLifecycleLazy { FragmentConnectingBinding.bind(it) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // If the state is not Connecting, the cast fails. The fragment then navigates back and
        // returns early, so the cancel button is never wired.
        val connectingData = runCatching {
            (ShowActivity.connectionState.value as ConnectionState.Connecting).connectingData
        }.getOrElse {
            findNavController().navigateUp()
            return
        }


        // Picks the info section by ConnectingData subtype. A WebSocket connection fills the
        // address and port fields.
        when (connectingData) {
            is ConnectingData.WebSocket -> showWebSocketInfo(connectingData)
        }

        binding.apply {


            cancelBtn.setOnClickListener {
                // Uses the connection type captured when the view was created, not the state at
                // click time.
                ShowActivity.stopConnection(connectingData.connectionType)
            }
        }
    }

    private fun showWebSocketInfo(webSocket: ConnectingData.WebSocket) {

        binding.apply {

            websocketLayout.ipAddressValue.text = webSocket.hostIpv4Address
            websocketLayout.portValue.text = webSocket.hostPort

        }

    }

}
