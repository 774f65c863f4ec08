/*
 * Attaches ANR exit records from the platform to open Crashlytics sessions and removes session
 * folders whose ANR event does not mention the SDK package. The main method pulls the reporting
 * coordinator, its persistence and data capture, and the background worker out of the controller
 * by reflection. For each open session it matches an ANR exit, reads its trace, builds an event,
 * adds the session log and keys, and serializes the event to JSON for the check. The caller's
 * runnable runs after the loop unless a null JSON returns early. The helpers turn key-value maps
 * into sorted custom attributes and delete directories recursively.
 */
package com.google.firebase.crashlytics.internal.metadata

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import com.google.firebase.crashlytics.internal.common.CrashlyticsBackgroundWorker
import com.google.firebase.crashlytics.internal.common.CrashlyticsReportDataCapture
import com.google.firebase.crashlytics.internal.common.CrashlyticsVersion
import com.google.firebase.crashlytics.internal.common.PassFirebaseCrashlytics
import com.google.firebase.crashlytics.internal.common.SessionReportingCoordinator
import com.google.firebase.crashlytics.internal.model.CrashlyticsReport
import com.google.firebase.crashlytics.internal.model.serialization.CrashlyticsReportJsonTransform
import com.google.firebase.crashlytics.internal.persistence.CrashlyticsReportPersistence
import com.google.firebase.crashlytics.internal.persistence.FileStore
import vng.com.sdk.internal.ReflectionHelper
import vng.com.sdk.internal.SdkLogger
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.Collections
import java.util.Comparator

object AnrUtils {
  private const val logTag = "FirebaseCrashlytics"

  private const val bufferSize = 8 * 1024
  /**
   * For each open session, finds the ANR exit record and builds an event with that session's log
   * and keys. If the event JSON lacks "vng.com.sdk", the session directory is deleted. A session
   * with a null event is skipped; a null JSON returns at once, which also skips the remaining
   * sessions and runnable.
   */
  fun attachAnrEventsToSessions(
    context: Context,
    fileStore: FileStore,
    controller: Any,
    runnable: Runnable,
  ) {
    // Fields are read by name; if the coordinator or the worker comes back null, the session loop
    // is skipped but runnable still runs.
    val reportingCoordinator = ReflectionHelper.getFieldValue(controller::class.java, "reportingCoordinator", controller) as SessionReportingCoordinator?
    val reportPersistence: CrashlyticsReportPersistence?
    val dataCapture: CrashlyticsReportDataCapture?
    if (reportingCoordinator != null) {
      // These casts are to non-null types, so a null field here throws instead of reaching the
      // null branch.
      reportPersistence = ReflectionHelper.getFieldValue(reportingCoordinator::class.java, "reportPersistence", reportingCoordinator) as CrashlyticsReportPersistence
      dataCapture = ReflectionHelper.getFieldValue(reportingCoordinator::class.java, "dataCapture", reportingCoordinator) as CrashlyticsReportDataCapture
    } else {
      reportPersistence = null
      dataCapture = null
    }
    val backgroundWorker = ReflectionHelper.getFieldValue(controller::class.java, "backgroundWorker", controller) as CrashlyticsBackgroundWorker?
    if (reportingCoordinator != null && reportPersistence != null && dataCapture != null && backgroundWorker != null) {
      // Copies the ids into a new list so the loop does not walk the coordinator's own collection.
      val sortedOpenSessions: List<String> = ArrayList(reportingCoordinator.listSortedOpenSessionIds())
      SdkLogger.log(logTag, "Session size: " + sortedOpenSessions.size)
      for (session in sortedOpenSessions) {
        SdkLogger.log(logTag, session)
        var relevantApplicationExitInfo: ApplicationExitInfo? = null

        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A null package name, pid 0 and max 0 ask for every recorded exit of this app's
        // processes, newest first; the same list is fetched again for each session.
        val applicationExitInfoList: List<ApplicationExitInfo> = manager.getHistoricalProcessExitReasons(null, 0, 0)
        // Start time of the session; exit infos older than it are not exported.
        val sessionStartTime = reportPersistence.getStartTimestampMillis(session)
        // Find the first ANR exit info, stopping at the first one older than the session start.
        for (applicationExitInfo in applicationExitInfoList) {
          // Since the list is newest first, the first record older than the session ends the
          // search; with a session start of 1000 and exits at 1500 (non-ANR) and 900 (ANR), 1500
          // is skipped and 900 stops the loop, so nothing matches.
          if (applicationExitInfo.timestamp < sessionStartTime) {
            SdkLogger.log(logTag,
              "applicationExitInfo.getTimestamp() < sessionStartTime "
                + applicationExitInfo.timestamp + " - " + sessionStartTime + " = "
                + (applicationExitInfo.timestamp - sessionStartTime) + "\n"
                + applicationExitInfo)
            break
          }
          if (applicationExitInfo.reason != ApplicationExitInfo.REASON_ANR) {
            continue
          }
          relevantApplicationExitInfo = applicationExitInfo
          break
        }
        if (relevantApplicationExitInfo == null) {
          SdkLogger.log(logTag, "No relevant ApplicationExitInfo occurred during session: $session")
          continue
        }
        SdkLogger.log(logTag, "relevantApplicationExitInfo not null: $session")
        var trace: String? = null
        try {
          // The trace stream is only read on API 30 and above; below that trace stays null and the
          // exit info is built without a trace file.
          val traceInputStream = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            relevantApplicationExitInfo.traceInputStream
          } else {
            null
          }
          if (traceInputStream != null) traceInputStream.use {
            val byteArrayOutputStream = ByteArrayOutputStream()
            val buffer = ByteArray(bufferSize)
            // Read trace from traceInputStream and output it to byteArrayOutputStream.
            var read = traceInputStream.read(buffer)
            // read returns -1 at end of stream, and each chunk is at most bufferSize bytes.
            while (read != -1) {
              byteArrayOutputStream.write(buffer, 0, read)
              read = traceInputStream.read(buffer)
            }
            // Decoding once after all chunks are gathered keeps multibyte UTF-8 characters that
            // straddle a chunk boundary intact.
            trace = byteArrayOutputStream.toString(StandardCharsets.UTF_8.name())
          }
        } catch (e: IOException) {
          // A read failure leaves trace null, and the event is still built from the other exit
          // fields.
          SdkLogger.log(logTag, "Could not get input trace in application exit info: " +
            "$relevantApplicationExitInfo Error: $e")
        }

        val applicationExitInfo = CrashlyticsReport.ApplicationExitInfo.builder()
            .setImportance(relevantApplicationExitInfo.importance)
            .setProcessName(relevantApplicationExitInfo.processName)
            .setReasonCode(relevantApplicationExitInfo.reason)
            .setTimestamp(relevantApplicationExitInfo.timestamp)
            .setPid(relevantApplicationExitInfo.pid)
            .setPss(relevantApplicationExitInfo.pss)
            .setRss(relevantApplicationExitInfo.rss)
            .setTraceFile(trace)
            .build()
        // A null event skips this session through the else branch below.
        val event = dataCapture.captureAnrEventData(applicationExitInfo)
        // Both read the stored user log and keys of this session from the file store.
        val userLog = LogFileManager(fileStore, session)
        val userMetadata = UserMetadata.loadFromExistingSession(
          session,
          fileStore,
          backgroundWorker
        )
        if (event != null) {
          val eventBuilder: CrashlyticsReport.Session.Event.Builder = event.toBuilder()
          userLog.logString?.let {
            eventBuilder.setLog(
              CrashlyticsReport.Session.Event.Log.builder()
                  .setContent(it).build()
            )
          } ?: run {
            SdkLogger.log(logTag, "No log data to include with this event.")
          }
          val customAttributes = userMetadata.customKeys.sortedAttributes()
          val internalKeyAttributes = userMetadata.internalKeys.sortedAttributes()
          SdkLogger.log(logTag, "sortedInternalKeys: $internalKeyAttributes, sortedCustomAttributes $customAttributes")
          // The app part is rebuilt only when at least one custom or internal key exists;
          // otherwise the event keeps the app as captured.
          if (customAttributes.isNotEmpty() || internalKeyAttributes.isNotEmpty()) {
            val appBuilder = event.app.toBuilder()
            // VERSION_16 takes plain lists; the others take ImmutableList.
            when (PassFirebaseCrashlytics.crashlyticsVersion.value) {
              CrashlyticsVersion.VERSION_16 -> {
                ReflectionHelper.invokeMethod(CrashlyticsReport.Session.Event.Application.Builder::class.java, "setCustomAttributes", appBuilder, arrayOf(customAttributes))
                ReflectionHelper.invokeMethod(CrashlyticsReport.Session.Event.Application.Builder::class.java, "setInternalKeys", appBuilder, arrayOf(internalKeyAttributes))
              }
              else -> {
                // ImmutableList.from is called statically by name to wrap the sorted list before
                // it reaches the setter.
                ReflectionHelper.invokeMethod(CrashlyticsReport.Session.Event.Application.Builder::class.java, "setCustomAttributes", appBuilder, arrayOf(
                  ReflectionHelper.invokeMethod(Class.forName("com.google.firebase.crashlytics.internal.model.ImmutableList"), "from", null, arrayOf(customAttributes))
                ))
                ReflectionHelper.invokeMethod(CrashlyticsReport.Session.Event.Application.Builder::class.java, "setInternalKeys", appBuilder, arrayOf(
                  ReflectionHelper.invokeMethod(Class.forName("com.google.firebase.crashlytics.internal.model.ImmutableList"), "from", null, arrayOf(internalKeyAttributes))
                ))
              }
            }
            eventBuilder.setApp(appBuilder.build())
          }

          val eventWithCustomAttributes = eventBuilder.build()
          val exportEvent = CrashlyticsReportJsonTransform().eventToJson(eventWithCustomAttributes) ?: return

          // A plain substring test on the whole JSON, so the SDK package name anywhere in the
          // event, such as in a stack frame, keeps the session.
          if (!exportEvent.contains("vng.com.sdk")) {
            SdkLogger.log(logTag, "delete folder not PASSSDK")
            try {
              // The user log file's parent is treated as the session directory, so the whole
              // folder with all its files is removed.
              val sessionsFile = fileStore.getSessionFile(session, "userlog")
              val sessionsDirectory = sessionsFile.parentFile
              sessionsDirectory?.let {
                if (it.exists()) {
                  deleteRecursively(it)
                }
              }
            } catch (e: Exception){
              // A failure while deleting is only printed, and the loop goes on with the next
              // session.
              e.printStackTrace()
            }
          }
        } else {
          continue
        }
      }
    }

    // Reached after every session is processed, and also when the reflected fields were missing.
    runnable.run()
  }

  // Builds custom attributes from the map, sorted by key on API 24 and above.
  fun Map<String, String>.sortedAttributes(): ArrayList<CrashlyticsReport.CustomAttribute> {
    val customAttributes = ArrayList<CrashlyticsReport.CustomAttribute>()
    customAttributes.ensureCapacity(size)
    for ((key, value) in this) {
      customAttributes.add(CrashlyticsReport.CustomAttribute.builder().setKey(key).setValue(value).build())
    }
    // Below API 24 the list keeps the map's iteration order; from API 24 keys "b" and "a" come out
    // as "a", "b".
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      Collections.sort(customAttributes, Comparator.comparing(CrashlyticsReport.CustomAttribute::getKey))
    }
    return customAttributes
  }

  /**
   * Children are deleted before their parent because File.delete fails on a non-empty directory;
   * listFiles gives null for a plain file, so then only delete runs, and delete results are
   * ignored.
   */
  fun deleteRecursively(directory: File) {
    directory.listFiles()?.forEach {
      deleteRecursively(it)
    }
    directory.delete()
  }
}
