/*
 * Writes SDK messages to the Android debug log under the caller's tag.
 */
package vng.com.sdk.internal

import android.util.Log

object SdkLogger {
  fun log(tag: String, message: String) {
    Log.d(tag, message)
  }
}
