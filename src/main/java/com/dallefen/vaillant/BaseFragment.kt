package com.dallefen.vaillant

import androidx.fragment.app.Fragment

/**
 * Fragment shown in BaseActivity's content_fragment container; BaseActivity reaches it through
 * getCurrentFragment().
 */
abstract class BaseFragment : Fragment() {

    /**
     * url is nullable; each subclass decides what a null url loads.
     */
    abstract fun loadURL(url: String?)

    abstract fun onBackPressed()

    abstract fun manageBackPressed(): Boolean
}
