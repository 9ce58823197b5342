package io.weldaria.connect.databinding

/** fragment_reconnecting holds the same views, under the same ids, as fragment_connected. */
typealias FragmentReconnectingBinding = FragmentConnectedBinding
