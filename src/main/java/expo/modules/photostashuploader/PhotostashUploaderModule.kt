/*
 * Bridges JavaScript to the phone's native backup and library code: each exposed function forwards
 * to one of the engine or settings objects and returns its value, or settles a promise when the
 * engine calls back. Callback-style library calls settle their promises through answer, and
 * pairing calls run on their own thread through pairInBackground. Events travel the other way only
 * between OnStartObserving and OnStopObserving, which install and then clear the engines'
 * listeners. OnCreate sets up logging before the engine, and any call that reads context throws if
 * the React context is gone.
 */
package expo.modules.photostashuploader

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.WindowInsets
import expo.modules.photostashuploader.engine.PsCrypto
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps
import expo.modules.photostashuploader.engine.BackupEngine
import expo.modules.photostashuploader.engine.LibraryEngine
import expo.modules.photostashuploader.engine.LogShipper
import expo.modules.photostashuploader.engine.MediaAccess
import expo.modules.photostashuploader.engine.PairingError
import expo.modules.photostashuploader.engine.PairingStore

class PhotostashUploaderModule : Module() {
  /**
   * Read fresh on every access rather than cached, so each call sees the current React context;
   * when there is none it throws ReactContextLost, failing whichever function touched it.
   */
  internal val context: Context
    get() = appContext.reactContext?.applicationContext ?: throw Exceptions.ReactContextLost()

  override fun definition() = ModuleDefinition {
    Name("PhotostashUploader")

    // Open the phone's log file first so every later log line has a
    // file to land in, then start the engine and resume it if enabled.
    OnCreate {
      NativeLog.init(context)
      NativeLog.info("module loaded (${platformSummary()})")
      BackupEngine.init(context)
      BackupEngine.resumeIfEnabled()
    }

    // Kotlin -> JavaScript: a simple check that the bridge works.
    Function("hello") { "Hello from Kotlin: ${platformSummary()}" }

    // The phone's identity with the desktop.
    Function("getDeviceId") { StoredSettings.deviceId(context) }

    // Diagnostics from JavaScript, landing in the native log.
    Function("log") { level: String, message: String ->
      NativeLog.write(level, "js", message)
    }

    // The desktop this phone talks to, current value and change.
    Function("getServerUrl") { StoredSettings.serverUrl(context) }
    // The value goes to StoredSettings as given and is then echoed into the log.
    Function("setServerUrl") { value: String ->
      StoredSettings.setServerUrl(context, value)
      NativeLog.info("desktop address set to $value")
    }

    // Pairing: who we're paired with (null when not), and the two ways
    // in. Both do network work, so they run off the calling thread.
    Function("getPairing") {
      // JavaScript gets null when no pairing is stored; the revoked flag comes from a separate
      // PairingStore call rather than from the pairing record.
      PairingStore.current(context)?.let { p ->
        mapOf(
          "deviceId" to p.deviceId,
          "serverId" to p.serverId,
          "desktopName" to p.desktopName,
          "revoked" to PairingStore.isRevoked(context),
        )
      }
    }
    // The context is read here, on the calling thread, so a lost React context throws at once
    // instead of inside the pairing thread.
    AsyncFunction("pairWithCode") { code: String, promise: Promise ->
      val ctx = context
      pairInBackground(promise, PairFromQr(ctx, code))
    }
    AsyncFunction("pairWithSixDigitCode") { code: String, promise: Promise ->
      val ctx = context
      pairInBackground(promise, PairFromCode(ctx, code))
    }
    Function("getRelayOrigin") { StoredSettings.relayOrigin(context) }

    // Mobile data setting.
    Function("getAllowMobileData") { StoredSettings.allowMobileData(context) }
    Function("setAllowMobileData") { value: Boolean ->
      StoredSettings.setAllowMobileData(context, value)
      // The log line records only on or off, e.g. false gives "backing up over mobile data: off".
      NativeLog.info("backing up over mobile data: ${if (value) "on" else "off"}")
      // Let the engine pick up the new setting right away.
      BackupEngine.kick()
    }

    // Forget this device's pairing on the phone; backups stop.
    Function("unpair") {
      PairingStore.forget(context)
      BackupEngine.pause()
      NativeLog.warn("pairing forgotten on the phone")
    }

    // A self-test of the crypto layer.
    AsyncFunction("cryptoSelfTest") { hex: String -> PsCrypto.selfTest(hex) }

    // Read the on-phone log back to JavaScript.
    AsyncFunction("readLogs") { NativeLog.readRecent(900000) }

    // Empty the on-phone log files.
    AsyncFunction("clearLogs") { NativeLog.clear() }

    // Find desktops on the local network. The search runs on its own
    // thread and resolves the promise when it's done.
    AsyncFunction("discoverDesktops") { timeoutMs: Double, promise: Promise ->
      val ctx = context
      // timeoutMs is a Double because JavaScript numbers arrive as doubles; the task takes seconds.
      Thread(FindDesktopsTask(ctx, timeoutMs / 1000, promise)).start()
    }

    // Push the on-phone log up to the desktop; reports the bytes sent
    // and any error.
    AsyncFunction("shipLogs") {
      // ship returns a pair; a null error becomes an empty string so JavaScript always gets a
      // string, e.g. (2048, null) gives bytes 2048 and error "".
      val (bytes, error) = LogShipper.ship(context)
      mapOf("bytes" to bytes, "error" to (error ?: ""))
    }

    // Events pushed to open JavaScript screens.
    Events("onBackupStatus", "onLibraryChanged", "onDownloadProgress", "onFreeUpProgress")

    // Engine -> JavaScript, push instead of poll: while something is
    // observing, the engines forward their events to JavaScript.
    OnStartObserving {
      // These listeners exist only while JavaScript observes, so this module does not forward
      // engine events sent outside that window.
      BackupEngine.setStatusListener { status ->
        sendEvent("onBackupStatus", status)
      }
      // The engine picks the event name, and it is passed through unchanged, so it must be one of
      // the names declared in Events.
      LibraryEngine.setEventListener { name, body ->
        sendEvent(name, body)
      }
    }
    // Passing null detaches both listeners, so sendEvent is no longer called once nothing
    // observes.
    OnStopObserving {
      BackupEngine.setStatusListener(null)
      LibraryEngine.setEventListener(null)
    }

    // The engine reports back through a callback, and answer turns its Result into resolve or
    // reject.
    AsyncFunction("syncLibrary") { promise: Promise ->
      LibraryEngine.sync { r -> answer(promise, r) }
    }

    // The whole grid at once.
    AsyncFunction("libraryItems") { LibraryEngine.items() }

    AsyncFunction("libraryAlbums") { LibraryEngine.albums() }

    AsyncFunction("itemDetails") { id: String -> LibraryEngine.details(id) }

    AsyncFunction("createAlbum") { name: String, ids: List<String>, promise: Promise ->
      LibraryEngine.createAlbum(name, ids) { r -> answer(promise, r) }
    }

    // Expo injects the Promise only as the last parameter, so the JavaScript caller passes id, add
    // and remove.
    AsyncFunction("changeAlbum") {
      id: String,
      add: List<String>,
      remove: List<String>,
      promise: Promise,
      ->
      LibraryEngine.changeAlbum(id, add, remove) { r -> answer(promise, r) }
    }

    // Thumbnails for the grid and previews for the viewer.
    AsyncFunction("thumbnails") { ids: List<String>, promise: Promise ->
      LibraryEngine.thumbnails(ids) { r -> answer(promise, r) }
    }

    AsyncFunction("preview") { id: String, promise: Promise ->
      LibraryEngine.preview(id) { r -> answer(promise, r) }
    }

    // Originals for the viewer. cancelOriginal stops one request;
    // releaseOriginals lets go of everything the viewer held.
    AsyncFunction("original") { id: String, version: Int, promise: Promise ->
      LibraryEngine.original(id, version) { r -> answer(promise, r) }
    }

    // Runs synchronously; the id and version pair names the same request that original was called
    // with.
    Function("cancelOriginal") { id: String, version: Int -> LibraryEngine.cancelOriginal(id, version) }
    Function("releaseOriginals") { LibraryEngine.releaseOriginals() }

    // Library cache: its total size, and clearing it.
    AsyncFunction("libraryCacheSize") { LibraryEngine.cacheSize() }
    AsyncFunction("clearLibraryCache") { LibraryEngine.clearCache() }

    // Free up: a summary of what can be freed, a check of the
    // candidates, and the free-up itself.
    AsyncFunction("freeUpSummary") { LibraryEngine.freeUpSummary() }

    AsyncFunction("checkForFreeUp") { promise: Promise -> LibraryEngine.checkForFreeUp { r -> answer(promise, r) } }
    // Pairs with checkForFreeUp, whose promise is settled through answer when the engine calls
    // back.
    Function("stopFreeUpCheck") { LibraryEngine.stopFreeUpCheck() }

    // Free-up needs a foreground activity, which the engine receives; without one it rejects with
    // the same ERR_LIBRARY code answer uses, so JavaScript can handle both failures alike.
    AsyncFunction("freeUp") { promise: Promise ->
      val activity = appContext.currentActivity
      if (activity == null) {
        promise.reject("ERR_LIBRARY", "The app isn't on screen.", null)
      } else {
        LibraryEngine.freeUp(activity) { r -> answer(promise, r) }
      }
    }

    // Every activity result is forwarded with its request and result codes, and any filtering by
    // request code is left to LibraryEngine.
    OnActivityResult { _, payload ->
      LibraryEngine.onActivityResult(payload.requestCode, payload.resultCode)
    }

    // Backup folders and whether each one is included.
    AsyncFunction("backupFolders") { BackupEngine.backupFolders() }

    // The id, key and included flag are passed to the engine as given.
    Function("setFolderIncluded") { id: String, key: String, included: Boolean ->
      BackupEngine.setFolderIncluded(id, key, included)
    }

    // Chrome look preference.
    Function("getLook") { StoredSettings.look(context) }
    Function("setLook") { look: String -> StoredSettings.setLook(context, look) }

    // The top and bottom areas the system bars and display cutout
    // cover, converted from pixels to dp with the display density.
    Function("getSafeInsets") {
      val activity = appContext.currentActivity
      val decor = activity?.window?.decorView
      // Insets are null when there is no activity or decor view, and then both edges come out as
      // 0.
      val insets =
        if (activity != null && decor != null) decor.rootWindowInsets
        else null
      // Dividing pixels by density gives dp, e.g. a 72 px top bar at density 3.0 returns top 24.0.
      val density = context.resources.displayMetrics.density.toDouble()
      val edges =
        if (insets == null) {
          0 to 0
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          val bars =
            insets.getInsets(
              WindowInsets.Type.systemBars() or
                WindowInsets.Type.displayCutout()
            )
          bars.top to bars.bottom
        } else {
          @Suppress("DEPRECATION")
          insets.systemWindowInsetTop to insets.systemWindowInsetBottom
        }
      mapOf(
        "top" to edges.first / density,
        "bottom" to edges.second / density,
      )
    }

    // Open this app's system settings page, where battery use can be set.
    Function("openBatterySettings") {
      // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
      // context, not from an activity.
      val intent =
        Intent(
          Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          Uri.fromParts("package", context.packageName, null),
        )
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      context.startActivity(intent)
    }

    // The viewer's video: a native view for playback.
    View(PhotostashVideoView::class) {
      // Lets the view take standard CSS style props from JavaScript alongside the custom props
      // below.
      UseCSSProps()

      // The source is nullable, so JavaScript can pass null and it reaches setSource as null.
      Prop("source") { view: PhotostashVideoView, source: String? ->
        view.setSource(source)
      }

      Prop("muted") { view: PhotostashVideoView, muted: Boolean ->
        view.setMuted(muted)
      }

      Prop("loop") { view: PhotostashVideoView, loop: Boolean ->
        view.setLoop(loop)
      }

      Prop("controls") { view: PhotostashVideoView, controls: Boolean ->
        view.setControls(controls)
      }
    }

    // Photo access.

    // Where photo access stands right now, without asking anything.
    Function("getPhotoAccess") { MediaAccess.current(context) }

    // Ask for photo access; resolves with the resulting access state.
    AsyncFunction("requestPhotoAccess") { promise: Promise ->
      val permissions = appContext.permissions
      if (permissions == null) {
        // No permissions registry means Expo cannot ask; report the
        // current state instead.
        promise.resolve(MediaAccess.current(context))
      } else {
        // The listener ignores the permission response and re-reads MediaAccess.current, so the
        // promise resolves with the same kind of value getPhotoAccess returns.
        permissions.askForPermissions(
          PhotoAccessListener(this@PhotostashUploaderModule, promise),
          *MediaAccess.permissionsToRequest(),
        )
      }
    }

    // Backup engine controls.

    Function("startBackup") { limit: Int? -> BackupEngine.start(limit) }
    // Pausing is also called from unpair, so both paths stop the engine in the same way.
    Function("pauseBackup") { BackupEngine.pause() }
    Function("lookForNewPhotos") { BackupEngine.kick() }
    Function("retryFailed") { BackupEngine.retryFailed() }

    // Current backup status.
    AsyncFunction("getBackupStatus") { BackupEngine.status() }

    // Resolving with null only once the reset is done lets JavaScript await the reset.
    AsyncFunction("resetQueue") { promise: Promise ->
      BackupEngine.reset { promise.resolve(null) }
    }
  }

  /**
   * Used by hello and the startup log line, so both show the same text.
   */
  private fun platformSummary(): String = BackupEngine.platformSummary()

  // Settles a promise from an engine result: resolve on success,
  // reject with the error's message on failure.
  fun <T> answer(promise: Promise, result: Result<T>) {
    // A success whose value is null still resolves, with null; only a stored exception leads to
    // reject.
    val e = result.exceptionOrNull()
    if (e == null) {
      promise.resolve(result.getOrNull())
      return
    }
    // An exception with no message falls back to toString, e.g. a message-less IOException rejects
    // with "java.io.IOException".
    promise.reject("ERR_LIBRARY", e.message ?: e.toString(), e)
  }

  // Runs a pairing attempt on its own thread and settles the promise
  // once the engine has taken the new pairing.
  private fun pairInBackground(promise: Promise, pair: () -> PairingStore.PairResult) {
    // Each attempt gets a new thread, so the network work never blocks the JavaScript thread.
    Thread {
      try {
        val result = pair()
        // The promise resolves inside the callback, so JavaScript hears of success only once
        // BackupEngine.paired has invoked it with the new pairing.
        BackupEngine.paired(result) {
          promise.resolve(
            mapOf(
              "deviceId" to result.deviceId,
              "desktopName" to result.desktopName,
              "replaced" to result.replaced,
              "pending" to result.pending,
            )
          )
        }
      } catch (e: PairingError) {
        NativeLog.warn("pairing failed: ${e.message}")
        // PairingError messages go to JavaScript as they are, while other exceptions below are
        // wrapped with their class name through toString.
        promise.reject("ERR_PAIRING", e.message ?: "pairing failed", e)
      } catch (e: Exception) {
        NativeLog.error("pairing failed: $e")
        promise.reject("ERR_PAIRING", "Pairing failed: $e", e)
      }
    }.start()
  }
}
