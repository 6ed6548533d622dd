/*
 * Starts BaseActivity or LoginActivity from any Context, and swaps fragments into the
 * content_fragment container of a FragmentActivity.
 */
package com.dallefen.vaillant.utils

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.dallefen.vaillant.BaseActivity
import com.dallefen.vaillant.HomeFragment
import com.dallefen.vaillant.LoginActivity
import com.dallefen.vaillant.R

class Navigator {
    fun main(context: Context) {
        context.startActivity(Intent(context, BaseActivity::class.java))
    }

    fun login(context: Context) {
        context.startActivity(Intent(context, LoginActivity::class.java))
    }

    fun home(activity: FragmentActivity) {
        changeFragment(activity, HomeFragment())
    }

    fun changeFragment(
        activity: FragmentActivity,
        newFragment: Fragment,
        fragmentTag: String = FRAGMENT_TAG
    ) {
        // replace drops whatever fragment held the container, and addToBackStack lets Back undo
        // the swap. commit runs later on the main thread and throws if called after the activity
        // has saved its state.
        activity.supportFragmentManager.beginTransaction()
            .replace(FRAGMENT_ID, newFragment, fragmentTag)
            .addToBackStack("instalxpert").commit()
    }

    companion object {
        val FRAGMENT_ID = R.id.content_fragment
        const val FRAGMENT_TAG = "CURRENT_FRAGMENT"
    }
}
