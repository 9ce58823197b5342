/*
 * Inflates activity_show and holds its root together with the fragment container, the bottom
 * container and the version text, each looked up by id once, at inflation.
 */
package io.weldaria.connect.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat.requireViewById
import androidx.fragment.app.FragmentContainerView
import io.weldaria.connect.R

/** View binding of activity_show, written by hand as no build plugin generates it here. */
class ActivityShowBinding private constructor(
    val root: View,
    val fragmentContainer: FragmentContainerView,
    val bottomContainer: LinearLayout,
    val version: TextView
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityShowBinding {
            // Inflated with no parent and not attached, so root is shown only once the caller sets
            // it as the content view.
            val root = inflater.inflate(R.layout.activity_show, null, false)
            // requireViewById throws when an id is not found below root, so a renamed or removed
            // view fails here rather than later.
            return ActivityShowBinding(
                root,
                requireViewById(root, R.id.fragmentContainer),
                requireViewById(root, R.id.bottomContainer),
                requireViewById(root, R.id.version)
            )
        }
    }
}
