/*
 * The phone's cryptography, on the JDK's own providers only: P-256 key pairs and ECDH, HKDF-SHA256
 * key derivation, AES-256-GCM sealing, and the associated data (Aad) that ties each sealed message
 * to what it is for. A sealed message is a 12-byte random nonce followed by the ciphertext and its
 * 16-byte tag. Every label and field list is length-prefixed, so no two different argument lists
 * give the same bytes.
 */
package expo.modules.photostashuploader.engine

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.math.BigInteger
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECFieldFp
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPrivateKeySpec
import java.security.spec.ECPublicKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object PsCrypto {
  private const val NONCE_BYTES = 12
  private const val TAG_BITS = 128
  private const val KEY_BYTES = 32
  /** Bytes in one P-256 coordinate or private scalar. */
  private const val FIELD_BYTES = 32
  private const val GCM = "AES/GCM/NoPadding"
  private const val HMAC = "HmacSHA256"

  private val random = SecureRandom()

  /**
   * The P-256 domain parameters as this runtime's provider spells them, taken from a key it
   * generated, so its KeyFactory takes them back on Android and on a plain JVM alike.
   */
  private val curve: ECParameterSpec by lazy { (generateKeyPair().public as ECPublicKey).params }

  /** A fresh P-256 (secp256r1) key pair. */
  fun generateKeyPair(): KeyPair =
    KeyPairGenerator.getInstance("EC").run {
      initialize(ECGenParameterSpec("secp256r1"), random)
      generateKeyPair()
    }

  /** Lowercase hex of the uncompressed point 04 || X || Y: 65 bytes, 130 characters. */
  fun publicKeyHex(key: ECPublicKey): String =
    (byteArrayOf(4) + fixed(key.w.affineX) + fixed(key.w.affineY)).toHex()

  /**
   * The key written by [publicKeyHex], or null when [hex] isn't lowercase hex, isn't 65 bytes
   * starting with 04, or isn't a point on P-256.
   */
  fun parsePublicKey(hex: String): ECPublicKey? {
    val bytes = hex.fromHexOrNull() ?: return null
    // fromHexOrNull also reads non-ASCII digits; comparing with toHex keeps the one ASCII spelling.
    if (bytes.size != 1 + 2 * FIELD_BYTES || bytes[0] != 4.toByte() || bytes.toHex() != hex) return null
    val x = BigInteger(1, bytes.copyOfRange(1, 1 + FIELD_BYTES))
    val y = BigInteger(1, bytes.copyOfRange(1 + FIELD_BYTES, bytes.size))
    if (!onCurve(x, y)) return null
    return try {
      KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(ECPoint(x, y), curve)) as ECPublicKey
    } catch (_: GeneralSecurityException) {
      null
    }
  }

  /** The private scalar as exactly 32 big-endian bytes. */
  fun privateBytes(key: ECPrivateKey): ByteArray = fixed(key.s)

  /**
   * The P-256 private key whose scalar is [bytes], as written by [privateBytes]. Throws
   * IllegalArgumentException for anything but 32 bytes holding a scalar in 1 until the curve order.
   */
  fun privateKey(bytes: ByteArray): ECPrivateKey {
    val s = BigInteger(1, bytes)
    require(bytes.size == FIELD_BYTES && s.signum() > 0 && s < curve.order) { "not a P-256 private key" }
    return KeyFactory.getInstance("EC").generatePrivate(ECPrivateKeySpec(s, curve)) as ECPrivateKey
  }

  /**
   * The 32-byte ECDH secret (X of the shared point) between [phonePrivate] and the desktop key in
   * [desktopPublicHex], or null when that key is unusable.
   */
  fun sharedSecret(phonePrivate: PrivateKey, desktopPublicHex: String): ByteArray? {
    val desktop = parsePublicKey(desktopPublicHex) ?: return null
    return try {
      KeyAgreement.getInstance("ECDH").run {
        init(phonePrivate)
        doPhase(desktop, true)
        generateSecret()
      }
    } catch (_: GeneralSecurityException) {
      null
    }
  }

  /** The 32-byte key that seals the pairing request and its answer. */
  fun pairKey(shared: ByteArray, serverId: String): ByteArray =
    hkdf(shared, fields("ps2/pair-key", serverId))

  /** The 32-byte key this device uses with the library [serverId] once paired as [deviceId]. */
  fun deviceKey(shared: ByteArray, serverId: String, deviceId: String): ByteArray =
    hkdf(shared, fields("ps2/device-key", serverId, deviceId))

  /** 12-byte random nonce || AES-256-GCM ciphertext || 16-byte tag, over [plain] and [aad]. */
  fun seal(key: ByteArray, plain: ByteArray, aad: ByteArray): ByteArray {
    require(key.size == KEY_BYTES) { "a sealing key is 32 bytes" }
    val nonce = ByteArray(NONCE_BYTES).also(random::nextBytes)
    val cipher = Cipher.getInstance(GCM)
    cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, nonce))
    cipher.updateAAD(aad)
    // Written straight after the nonce, so a 16 MiB chunk isn't copied once more.
    val out = ByteArray(NONCE_BYTES + cipher.getOutputSize(plain.size))
    nonce.copyInto(out)
    val written = cipher.doFinal(plain, 0, plain.size, out, NONCE_BYTES)
    return if (NONCE_BYTES + written == out.size) out else out.copyOf(NONCE_BYTES + written)
  }

  /**
   * The plaintext of [sealed], or null when it doesn't open under [key] and [aad]: changed, cut
   * short, sealed for something else, or a key of the wrong size. Never throws.
   */
  fun open(key: ByteArray, sealed: ByteArray, aad: ByteArray): ByteArray? {
    if (key.size != KEY_BYTES || sealed.size < NONCE_BYTES + TAG_BITS / 8) return null
    return try {
      val cipher = Cipher.getInstance(GCM)
      cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, sealed, 0, NONCE_BYTES))
      cipher.updateAAD(aad)
      cipher.doFinal(sealed, NONCE_BYTES, sealed.size - NONCE_BYTES)
    } catch (_: Exception) {
      null
    }
  }

  /**
   * Associated data for each kind of sealed message: a label of its own, then every argument, each
   * length-prefixed (see [fields]). Numbers go in as decimal text.
   */
  object Aad {
    /** The auth token: an empty plaintext sealed for one request. */
    fun auth(deviceId: String, method: String, path: String): ByteArray =
      fields("ps2/auth", deviceId, method, path)

    fun request(deviceId: String, method: String, path: String): ByteArray =
      fields("ps2/request", deviceId, method, path)

    /** [nonceHex] is the lowercase hex of the request's auth-token nonce. */
    fun response(deviceId: String, method: String, path: String, status: Int, nonceHex: String): ByteArray =
      fields("ps2/response", deviceId, method, path, status.toString(), nonceHex)

    fun chunk(deviceId: String, uploadId: String, index: Int, chunkSize: Int): ByteArray =
      fields("ps2/chunk", deviceId, uploadId, index.toString(), chunkSize.toString())

    fun pair(phonePubHex: String): ByteArray =
      fields("ps2/pair", phonePubHex)

    fun pairResponse(phonePubHex: String, status: Int): ByteArray =
      fields("ps2/pair-response", phonePubHex, status.toString())
  }

  /**
   * Checks this object against the desktop public key in [hex] and reports to JavaScript:
   *  - "ok": true when every check passed;
   *  - "checks": check name to whether it passed;
   *  - "error": why the test stopped early, when it did;
   *  - and, once the key agreement worked, "phonePublic" (a fresh key pair's public hex, its private
   *    half is dropped), random "serverId" and "deviceId", random "plain" bytes, "pairSealed" =
   *    seal(pairKey(shared, serverId), plain, Aad.pair(phonePublic)) and "deviceSealed" =
   *    seal(deviceKey(shared, serverId, deviceId), plain, Aad.request(deviceId, "POST", "/self-test")),
   *    all as lowercase hex, so the holder of the desktop key can check they open.
   */
  fun selfTest(hex: String): Map<String, Any?> {
    val result = LinkedHashMap<String, Any?>()
    val checks = LinkedHashMap<String, Boolean>()
    result["ok"] = false
    result["checks"] = checks
    try {
      val desktop = parsePublicKey(hex)
      checks["desktopKeyParses"] = desktop != null
      if (desktop == null) {
        result["error"] = "not a P-256 public key as lowercase hex of 04 || X || Y"
        return result
      }
      checks["desktopKeyRoundTrip"] = publicKeyHex(desktop) == hex
      // The same key with the last bit of Y flipped is off the curve and must be refused.
      val lastFlipped = "0123456789abcdef"[Character.digit(hex.last(), 16) xor 1]
      checks["refusesPointOffCurve"] = parsePublicKey(hex.dropLast(1) + lastFlipped) == null

      val phone = generateKeyPair()
      val phonePublic = publicKeyHex(phone.public as ECPublicKey)
      checks["publicKeyRoundTrip"] = parsePublicKey(phonePublic)?.w == (phone.public as ECPublicKey).w
      val restored = privateKey(privateBytes(phone.private as ECPrivateKey))
      checks["privateKeyRoundTrip"] = restored.s == (phone.private as ECPrivateKey).s

      val shared = sharedSecret(phone.private, hex)
      val sharedAgain = sharedSecret(restored, hex)
      checks["sharedSecret"] = shared != null && shared.size == 32 && shared.contentEquals(sharedAgain)
      if (shared == null) {
        result["error"] = "key agreement with the desktop key failed"
        return result
      }

      val serverId = randomBytes(16).toHex()
      val deviceId = randomBytes(16).toHex()
      val pairKey = pairKey(shared, serverId)
      val deviceKey = deviceKey(shared, serverId, deviceId)
      checks["keysDeterministic"] =
        pairKey.contentEquals(pairKey(shared, serverId)) && deviceKey.contentEquals(deviceKey(shared, serverId, deviceId))
      checks["keysDistinct"] =
        pairKey.size == 32 && deviceKey.size == 32 && !pairKey.contentEquals(deviceKey) &&
          !deviceKey.contentEquals(deviceKey(shared, serverId, deviceId + "0")) &&
          !pairKey.contentEquals(pairKey(shared, serverId + "0"))

      val plain = randomBytes(64)
      val pairAad = Aad.pair(phonePublic)
      val pairSealed = seal(pairKey, plain, pairAad)
      val requestAad = Aad.request(deviceId, "POST", "/self-test")
      val deviceSealed = seal(deviceKey, plain, requestAad)
      checks["opens"] =
        open(pairKey, pairSealed, pairAad)?.contentEquals(plain) == true &&
          open(deviceKey, deviceSealed, requestAad)?.contentEquals(plain) == true
      checks["layout"] = deviceSealed.size == NONCE_BYTES + plain.size + TAG_BITS / 8
      checks["freshNonce"] =
        !seal(deviceKey, plain, requestAad).copyOf(NONCE_BYTES).contentEquals(deviceSealed.copyOf(NONCE_BYTES))
      checks["refusesChangedNonce"] = open(deviceKey, flipped(deviceSealed, 0), requestAad) == null
      checks["refusesChangedCiphertext"] = open(deviceKey, flipped(deviceSealed, NONCE_BYTES), requestAad) == null
      checks["refusesChangedTag"] = open(deviceKey, flipped(deviceSealed, deviceSealed.size - 1), requestAad) == null
      checks["refusesTruncated"] = open(deviceKey, deviceSealed.copyOf(deviceSealed.size - 1), requestAad) == null
      checks["refusesOtherAad"] =
        open(deviceKey, deviceSealed, Aad.request(deviceId, "PUT", "/self-test")) == null &&
          open(deviceKey, deviceSealed, Aad.auth(deviceId, "POST", "/self-test")) == null
      checks["refusesOtherKey"] =
        open(pairKey, deviceSealed, requestAad) == null && open(deviceKey, pairSealed, pairAad) == null
      // Every kind has its own label, and a field boundary can't be moved without changing the bytes.
      val aads = listOf(
        Aad.auth(deviceId, "POST", "/self-test"),
        requestAad,
        Aad.response(deviceId, "POST", "/self-test", 200, "00"),
        Aad.response(deviceId, "POST", "/self-test", 20, "000"),
        Aad.chunk(deviceId, serverId, 1, 23),
        Aad.chunk(deviceId, serverId, 12, 3),
        pairAad,
        Aad.pairResponse(phonePublic, 200),
        Aad.request("a", "b", "c"),
        Aad.request("ab", "", "c"),
      )
      checks["aadUnambiguous"] = aads.map { it.toHex() }.toSet().size == aads.size

      result["phonePublic"] = phonePublic
      result["serverId"] = serverId
      result["deviceId"] = deviceId
      result["plain"] = plain.toHex()
      result["pairSealed"] = pairSealed.toHex()
      result["deviceSealed"] = deviceSealed.toHex()
    } catch (e: Exception) {
      result["error"] = e.toString()
      return result
    }
    result["ok"] = checks.values.all { it }
    return result
  }

  private fun onCurve(x: BigInteger, y: BigInteger): Boolean {
    val c = curve.curve
    val p = (c.field as ECFieldFp).p
    if (x >= p || y >= p) return false
    // P-256's cofactor is 1, so a point on the curve is in the group; 04 || X || Y can't spell
    // the point at infinity.
    return y.multiply(y).mod(p) == x.multiply(x).multiply(x).add(c.a.multiply(x)).add(c.b).mod(p)
  }

  /** HKDF-SHA256 (RFC 5869) with no salt, so 32 zero bytes, giving one 32-byte block. */
  private fun hkdf(ikm: ByteArray, info: ByteArray): ByteArray {
    val prk = hmac(ByteArray(32), ikm)
    // T(1) = HMAC(PRK, info || 0x01) is already the 32 bytes wanted.
    return hmac(prk, info + byteArrayOf(1))
  }

  private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
    Mac.getInstance(HMAC).run {
      init(SecretKeySpec(key, HMAC))
      doFinal(data)
    }

  /** Each part as its UTF-8 byte count (4 bytes, big-endian) followed by those bytes, in order. */
  private fun fields(vararg parts: String): ByteArray {
    val bytes = ByteArrayOutputStream()
    DataOutputStream(bytes).use { out ->
      for (part in parts) {
        val utf8 = part.toByteArray(Charsets.UTF_8)
        out.writeInt(utf8.size)
        out.write(utf8)
      }
    }
    return bytes.toByteArray()
  }

  /** [n] (0 ≤ n < 2^256) as exactly 32 unsigned big-endian bytes. */
  private fun fixed(n: BigInteger): ByteArray {
    require(n.signum() >= 0 && n.bitLength() <= FIELD_BYTES * 8) { "not a 32-byte value" }
    // toByteArray may add a sign byte in front or be shorter than 32 bytes.
    val raw = n.toByteArray()
    val len = minOf(raw.size, FIELD_BYTES)
    val out = ByteArray(FIELD_BYTES)
    raw.copyInto(out, FIELD_BYTES - len, raw.size - len, raw.size)
    return out
  }

  private fun randomBytes(n: Int): ByteArray = ByteArray(n).also(random::nextBytes)

  private fun flipped(bytes: ByteArray, index: Int): ByteArray =
    bytes.copyOf().also { it[index] = (it[index].toInt() xor 1).toByte() }
}
