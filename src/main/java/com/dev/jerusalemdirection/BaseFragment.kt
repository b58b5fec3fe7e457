/*
 * After each fragment's view is destroyed, hands the fragment to the application's refWatcher,
 * reached by casting the application context.
 */
package com.dev.jerusalemdirection

import androidx.fragment.app.Fragment

abstract class BaseFragment : Fragment() {
    override fun onDestroyView() {
        super.onDestroyView()
        val context = activity?.applicationContext as MyCustomApplication
        context.refWatcher.watch(this)
    }
}
