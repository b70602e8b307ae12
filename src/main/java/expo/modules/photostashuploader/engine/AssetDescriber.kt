/*
 * Derives a per-device asset key and builds the upload manifest JSON for a queued asset and its
 * resources. The key hashes device id and local id together, so the same local id on two devices
 * gives two different keys. The manifest fills missing asset or resource fields with fixed
 * defaults or JSON null, so every field is always present.
 */
package expo.modules.photostashuploader.engine

import java.security.MessageDigest
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * asset_key and manifest construction.
 */
object AssetDescriber {

  /** asset_key = hex SHA-256 of `${deviceId}:${localId}`. */
  fun assetKey(deviceId: String, localId: String): String {
    val digest = MessageDigest.getInstance("SHA-256")
    // The colon separates the two ids inside the hashed text.
    val hash = digest.digest("$deviceId:$localId".toByteArray(Charsets.UTF_8))
    return hash.toHex()
  }

  /**
   * RFC 3339 in the device's own timezone, truncated to seconds
   * ("2023-11-14T22:13:20+02:00" style). Null for missing or non-positive timestamps.
   */
  fun rfc3339(epochMs: Long?): String? {
    // Zero and negative timestamps are treated as missing.
    if (epochMs == null || epochMs <= 0) return null
    // Truncating to seconds leaves no fractional part in the output, and a zero offset prints as
    // "Z".
    return OffsetDateTime
      .ofInstant(Instant.ofEpochMilli(epochMs), ZoneId.systemDefault())
      .truncatedTo(ChronoUnit.SECONDS)
      .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
  }

  /**
   * Build the manifest JSON. Field names are snake_case to match the wire format,
   * not Kotlin convention.
   */
  fun manifest(
    deviceId: String,
    asset: QueuedAsset,
    resources: List<QueuedResource>
  ): JSONObject = JSONObject()
    .put("manifest_version", 1)
    .put("device_id", deviceId)
    .put("local_id", asset.localId)
    .put("media_type", asset.mediaType ?: "photo")
    .put("captured_at", asset.capturedAt ?: JSONObject.NULL)
    .put("modified_at", asset.modifiedAt ?: JSONObject.NULL)
    .put("resources", JSONArray().apply {
      // A missing sha256 becomes "" and a missing size 0, while a missing mime becomes JSON null.
      for (resource in resources) {
        put(
          JSONObject()
            .put("role", resource.role)
            .put("sha256", resource.sha256 ?: "")
            .put("size", resource.size ?: 0L)
            .put("filename", resource.filename)
            .put("mime", resource.mime ?: JSONObject.NULL)
        )
      }
    })
    .put("platform", asset.platformJson?.let {
      // Only a JSON object parses here; unparseable text becomes JSON null rather than failing the
      // manifest.
      try { JSONObject(it) } catch (e: Throwable) { null }
    } ?: JSONObject.NULL)
}
