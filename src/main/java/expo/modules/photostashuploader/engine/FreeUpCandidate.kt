/*
 * Groups an asset's local id, key, optional timestamp, byte size and hashes.
 */
package expo.modules.photostashuploader.engine

data class FreeUpCandidate(val localId: String, val assetKey: String, val modifiedTs: Double?, val bytes: Long, val hashes: List<String>)
