/*
 * Hosts a bottom sheet whose screen follows a shared connection state. showConnection first stores
 * the state flow and the connect, unpair and stop callbacks in the companion, then starts the
 * activity. onCreate reads those fields, so they must be set first. It expands the sheet, finishes
 * once the sheet is hidden, and collects the flow, navigating to one destination per state with
 * the back stack cleared each time. Fragments reach the callbacks through the companion.
 */
package io.weldaria.connect.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.navOptions
import com.google.android.material.bottomsheet.BottomSheetBehavior
import io.weldaria.connect.R
import io.weldaria.connect.connection.connection_data.ConnectionState
import io.weldaria.connect.connection.connection_data.ConnectionType
import io.weldaria.connect.databinding.ActivityShowBinding
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal class ShowActivity : AppCompatActivity() {

    private var _binding: ActivityShowBinding? = null
    /**
     * Throws if read before onCreate inflates the layout or after onDestroy clears it.
     */
    private val binding get() = _binding!!
    private lateinit var navController: NavController

    /**
     * Static slots shared by this activity and its fragments; reading any of them before
     * showConnection sets it throws UninitializedPropertyAccessException.
     */
    companion object {
        internal lateinit var connectionState: StateFlow<ConnectionState>
        internal lateinit var stopConnection: (ConnectionType) -> Unit
        internal lateinit var sessionUnpair: () -> Unit
        internal lateinit var startConnection: (ConnectionType) -> Unit

        internal fun showConnection(
            context: Context,
            connectionState: MutableStateFlow<ConnectionState>,
            connect: (ConnectionType) -> Unit,
            unpair: () -> Unit,
            stop: (ConnectionType) -> Unit
        ) {
            // Assigned before startActivity, so the fields are in place by the time onCreate
            // collects connectionState.
            this.connectionState = connectionState
            this.startConnection = connect
            this.sessionUnpair = unpair
            this.stopConnection = stop

            val intent = Intent(context, ShowActivity::class.java).apply {
                // NEW_TASK lets a non-Activity context, such as an application context, start the
                // activity.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
            }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _binding = ActivityShowBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val navHostFragment =
            supportFragmentManager.findFragmentById(binding.fragmentContainer.id) as NavHostFragment
        navController = navHostFragment.navController


        val behavior = BottomSheetBehavior.from(binding.bottomContainer)
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        // With collapsing skipped, a downward drag takes the expanded sheet straight to hidden,
        // which the callback below turns into finish().
        behavior.skipCollapsed = true


        behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                when (newState) {
                    BottomSheetBehavior.STATE_HIDDEN -> finish()
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) = Unit
        })

        binding.version.text="2.1.25"

        // Navigate to the screen matching each connection state
        lifecycleScope.launch {
            // A StateFlow hands over its current value first, so a screen appears at once;
            // collection stops when the activity's lifecycle is destroyed.
            connectionState
                .collect { state ->
                    val destId = when (state) {
                       is ConnectionState.Idle -> R.id.startConnectionFragment
                        is ConnectionState.Connecting -> R.id.connectingFragment
                        is ConnectionState.Connected -> R.id.sessionFragment
                        is ConnectionState.Reconnecting -> R.id.reconnectingFragment
                        is ConnectionState.Failed -> R.id.ErrorFragment

                    }
                    // Each emitted state replaces the current screen, so Back leaves the sheet.
                    navController.navigate(destId, null, navOptions {
                        // Popping the whole graph inclusively empties the back stack, so
                        // Connecting followed by Connected leaves only sessionFragment.
                        popUpTo(R.id.nav_graph) { inclusive = true }
                    })
                }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the view references so the binding does not outlive the views.
        _binding = null
    }
}
