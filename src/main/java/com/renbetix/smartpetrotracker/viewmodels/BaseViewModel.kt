/*
 * Base for view models that also receive single-item and list data events as listeners.
 */
package com.renbetix.smartpetrotracker.viewmodels

import android.arch.lifecycle.ViewModel
import com.renbetix.smartpetrotracker.ListDataEventListener
import com.renbetix.smartpetrotracker.SingleDataEventListener

abstract class BaseViewModel : ViewModel(), SingleDataEventListener<Any>, ListDataEventListener<Any>
