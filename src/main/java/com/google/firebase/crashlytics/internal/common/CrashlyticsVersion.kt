package com.google.firebase.crashlytics.internal.common

/** The forms of the Crashlytics library that the hooks know, by CrashlyticsCore's constructor. */
enum class CrashlyticsVersion {
  /** Eight constructor arguments. */
  VERSION_13,

  /** Nine: a sessions subscriber too. */
  VERSION_14,

  /** Ten or more: a Remote Config proxy too; the event builders take plain lists. */
  VERSION_16,
}
