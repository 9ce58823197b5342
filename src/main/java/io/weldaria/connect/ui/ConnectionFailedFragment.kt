/*
 * Shows why a connection failed and offers a retry. It expects ShowActivity's current state to be
 * Failed and displays that error. If the state is anything else, it navigates back instead. Retry
 * always starts a WebSocket connection.
 */
package io.weldaria.connect.ui

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import io.weldaria.connect.R
import io.weldaria.connect.connection.connection_data.ConnectionState
import io.weldaria.connect.connection.connection_data.ConnectionType
import io.weldaria.connect.databinding.FragmentConnectionErrorBinding
import io.weldaria.connect.utils.viewLifecycleLazy

class ConnectionFailedFragment : Fragment(R.layout.fragment_connection_error) {

    private val binding by viewLifecycleLazy { FragmentConnectionErrorBinding.bind(it) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // A non-Failed state, which makes the cast throw, and any exception inside showErrorUI
        // both reach onFailure. Because onFailure is inline, its return exits onViewCreated, so
        // the retry button stays unwired.
        runCatching {
            showErrorUI((ShowActivity.connectionState.value as ConnectionState.Failed).error)
        }.onFailure {
            findNavController().navigateUp()
            return
        }



        binding.tryAgainBtn.setOnClickListener {
            ShowActivity.startConnection(ConnectionType.WEB_SOCKET)
        }

    }


    private fun showErrorUI(error: String) {

        // An empty message keeps the layout's default error text.
        if (error.isNotEmpty()) {
            binding.errorText.text = error
        }

    }

}
