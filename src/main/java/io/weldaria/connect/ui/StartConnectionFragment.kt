/*
 * Shows the sheet's idle screen, which ShowActivity picks for ConnectionState.Idle; its button
 * requests a web socket connection through the callback stored in ShowActivity's companion.
 */
package io.weldaria.connect.ui

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import io.weldaria.connect.R
import io.weldaria.connect.connection.connection_data.ConnectionType
import io.weldaria.connect.databinding.FragmentStartConnectionBinding
import io.weldaria.connect.utils.viewLifecycleLazy

internal class StartConnectionFragment : Fragment(R.layout.fragment_start_connection) {
    private val binding by viewLifecycleLazy(FragmentStartConnectionBinding::bind)


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.connectBtn.setOnClickListener {
            // Throws if showConnection has not yet set startConnection.
            ShowActivity.startConnection.invoke(ConnectionType.WEB_SOCKET)

        }
    }
}
