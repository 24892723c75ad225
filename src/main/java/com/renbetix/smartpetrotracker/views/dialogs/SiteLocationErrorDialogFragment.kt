/*
 * A DialogFragment with no members of its own; all its behaviour comes from DialogFragment.
 */
package com.renbetix.smartpetrotracker.views.dialogs

import android.support.v4.app.DialogFragment

class SiteLocationErrorDialogFragment : DialogFragment()
