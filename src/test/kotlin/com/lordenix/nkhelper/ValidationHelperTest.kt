/*
 * Checks ValidationHelper's email, password and phone rules against real EditText fields. Each
 * check returns false on failure and sets the field's error. The expected messages show which
 * source each case uses. An empty email takes the message passed in, while a malformed one takes a
 * string resource. An empty password takes a resource, while a too-short one takes the passed
 * message.
 */
package com.lordenix.nkhelper

import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The field rules the login and settings screens rest on.
 */
@RunWith(RobolectricTestRunner::class)
class ValidationHelperTest {
    private val context = RuntimeEnvironment.getApplication()
    private val helper = ValidationHelper(context)

    /**
     * A fresh field per case, so an error set by one check cannot carry into the next.
     */
    private fun field(text: String) = EditText(context).apply { setText(text) }

    @Test
    fun emailMustBeWellFormed() {
        assertTrue(helper.isEmailValid(field("inspector@example.com"), ""))

        val malformed = field("inspector@")
        assertFalse(helper.isEmailValid(malformed, ""))
        // The empty second argument is not used here; a malformed address gets the resource
        // message.
        assertEquals(context.getString(R.string.enter_valid_email), malformed.error.toString())

        val empty = field("")
        assertFalse(helper.isEmailValid(empty, "Enter your e-mail"))
        assertEquals("Enter your e-mail", empty.error.toString())
    }

    @Test
    fun passwordMustHaveSixCharacters() {
        val empty = field("")
        // Empty input gets the resource message even though "Too short" is passed.
        assertFalse(helper.isPasswordValid(empty, "", "Too short"))
        assertEquals(context.getString(R.string.enter_valid_password), empty.error.toString())

        // Five characters, one below the six the rule needs.
        val short = field("abcde")
        assertFalse(helper.isPasswordValid(short, "", "Too short"))
        assertEquals("Too short", short.error.toString())

        val enough = field("abcdef")
        assertTrue(helper.isPasswordValid(enough, "", "Too short"))
        // A passing check leaves the error unset.
        assertNull(enough.error)
    }

    @Test
    fun phoneMustHaveTenCharacters() {
        // Nine digits, one below the ten the rule needs.
        val short = field("012345678")
        assertFalse(helper.isContactValid(short))
        assertEquals(context.getString(R.string.invalid_phone), short.error.toString())

        assertTrue(helper.isContactValid(field("0123456789")))
    }
}
