/*
 * Gives FileStore a concrete subclass built from a Context, the file store type the core builders
 * take.
 */
package com.google.firebase.crashlytics.internal.persistence

import android.content.Context

class PassFileStore(context: Context) : FileStore(context)
