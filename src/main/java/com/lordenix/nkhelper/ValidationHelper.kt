/*
 * Checks the text of EditText fields and returns true only when the text passes. On failure, it
 * sets the field's error to a message the caller supplies or to a string resource looked up
 * through ResourceProvider. Callers can run several checks and combine their results before
 * acting.
 */
package com.lordenix.nkhelper

import android.content.Context
import android.widget.EditText

class ValidationHelper(internal var mContext: Context) {
    private var mResourceProvider: ResourceProvider = ResourceProvider(mContext)

    /**
     * The email passes only when it is non-empty and RegexComparison.isValidEmail accepts it. An
     * empty error argument falls back to the enter_valid_email resource.
     */
    fun isEmailValid(emailEdt: EditText, error: String): Boolean {
        val email = emailEdt.text.toString()
        if (email.isNotEmpty() && RegexComparison.isValidEmail(email)) {
            return true
        } else {
            if (error.isEmpty()) {
                emailEdt.error = mResourceProvider.getString(R.string.enter_valid_email)
            } else {
                emailEdt.error = error
            }
        }
        return false
    }


    /**
     * Empty text reports error, and text of 1 to 5 characters reports minLengthError, each falling
     * back to a resource when the argument is empty. For example, "abc12" fails and "abc123"
     * passes.
     */
    fun isPasswordValid(editTextPass: EditText, error: String, minLengthError: String): Boolean {

        val password = editTextPass.text.toString()
        if (password.isEmpty()) {
            if (error.isEmpty()) {
                editTextPass.error = mResourceProvider.getString(R.string.enter_valid_password)
            } else {
                editTextPass.error = error
            }
            return false

        } else if (password.length < 6) {

            if (minLengthError.isEmpty()) {
                editTextPass.error = mResourceProvider.getString(R.string.min_length_check)
            } else {
                editTextPass.error = minLengthError
            }
            return false
        }
        return true
    }

    fun isUserNameValid(pUserNameEdt: EditText): Boolean {

        val userName = pUserNameEdt.text.toString()
        // Fails only for empty text, so any single character passes.
        if (userName.isEmpty() && userName.length < 1) {
            pUserNameEdt.error = mResourceProvider.getString(R.string.invalid_username)
            return false
        }
        return true
    }

    fun isFullNameValid(pFullNameEdt: EditText): Boolean {

        val fullName = pFullNameEdt.text.toString()
        // Needs at least 3 characters, so "Al" fails and "Ali" passes.
        if (fullName.isEmpty() || fullName.length < 3) {
            pFullNameEdt.error = mResourceProvider.getString(R.string.invalid_username)
            return false
        }
        return true
    }

    fun isContactValid(pContactEdt: EditText): Boolean {

        val contact = pContactEdt.text.toString()
        // Only length is checked, so any 10 or more characters pass, digits or not.
        if (contact.isEmpty() || contact.length < 10) {
            pContactEdt.error = mResourceProvider.getString(R.string.invalid_phone)
            return false
        }
        return true
    }
}
