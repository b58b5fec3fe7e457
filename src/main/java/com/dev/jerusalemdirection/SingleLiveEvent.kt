package com.dev.jerusalemdirection

import android.util.Log

import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import java.util.concurrent.atomic.AtomicBoolean

/**
 * A lifecycle-aware observable that notifies its observer only once for each
 * explicit call to setValue() or call().
 *
 *
 * Note that only one observer is going to be notified of changes.
 */
class SingleLiveEvent<T> : MutableLiveData<T>() {
    /**
     * Set by each setValue and cleared by the first wrapped observer that delivers it. When an
     * observer re-subscribes, for example after rotation, the stored value is not delivered again.
     */
    private val pending = AtomicBoolean(false)
    @MainThread
    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        if (hasActiveObservers()) {
            // The first observer to dispatch clears pending, so the others see false and are
            // skipped.
            Log.w(TAG, "Multiple observers registered but only one will be notified of changes.")
        }

        // Observe the internal MutableLiveData
        super.observe(owner, Observer<T> { t ->
            if (pending.compareAndSet(true, false)) {
                observer.onChanged(t)
            }
        })
    }

    @MainThread
    override fun setValue(t: T?) {
        // Set before super.setValue because dispatch happens inside that call.
        pending.set(true)
        super.setValue(t)
    }

    /**
     * Sets a null value, for cases where T is Void.
     */
    @MainThread
    fun call() {
        // This goes through setValue above, so pending is set even for null.
        value = null
    }

    companion object {
        private const val TAG = "SingleLiveEvent"
    }
}
