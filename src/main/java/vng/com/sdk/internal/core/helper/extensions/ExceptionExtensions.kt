/*
 * Logs throwables at error level, with their stack trace, under the fixed tag ExceptionExtensions,
 * which the core-builder test counts.
 */
package vng.com.sdk.internal.core.helper.extensions

import android.util.Log

object ExceptionExtensions {
  /** Logs the throwable with its stack trace. */
  fun logException(throwable: Throwable) {
    Log.e("ExceptionExtensions", throwable.toString(), throwable)
  }
}
