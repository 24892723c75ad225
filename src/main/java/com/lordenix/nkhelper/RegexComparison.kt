/*
 * Email check: the whole string must match Android's Patterns.EMAIL_ADDRESS, not just a part of
 * it.
 */
package com.lordenix.nkhelper

import android.util.Patterns

object RegexComparison {

    fun isValidEmail(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()
}
