/*
 * The desktop a connection talks to: its base URL, the library it serves, this phone's device id
 * and key there, the chunk size it asked for, and whether the URL goes through the relay.
 */
package expo.modules.photostashuploader.engine

data class ServerInfo(
  val baseUrl: String,
  val deviceId: String,
  val serverId: String,
  /** The 32-byte device key from [PsCrypto.deviceKey]; it authenticates and seals every call. */
  val key: ByteArray,
  val chunkSize: Int,
  val viaRelay: Boolean,
)
