/*
 * Pairs this phone with a desktop and keeps the result in one private preferences file. claimCode
 * turns a 6-digit code into QR JSON through the relay. pair then reads that JSON and reuses or
 * creates a handshake keypair, kept under pending_* keys. It posts one sealed request to each
 * candidate address in turn, and on the first sealed 200 answer it replaces the handshake fields
 * with the pairing. current reads the pairing back, and forget clears it. Every private secret
 * goes through wrap and unwrap, which use an AES-GCM key in the Android Keystore.
 */
package expo.modules.photostashuploader.engine

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import expo.modules.photostashuploader.NativeLog
import java.security.KeyStore
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

/**
 * Pairs this phone with a PhotoStash desktop and keeps the pairing. Secrets are stored wrapped
 * with an AES-GCM key held in the Android Keystore.
 */
object PairingStore {
  /**
   * Pairing fields, handshake fields and the revoked flag all live in this one file, so a single
   * clear() removes all three.
   */
  private const val PREFS = "photostash-pairing"
  /**
   * Alias under which wrappingKey stores the key the first time and finds it on later calls.
   */
  private const val WRAP_ALIAS = "photostash-wrap"

  private fun prefs(context: Context) =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  /**
   * The persisted pairing, or null when this phone isn't paired or its key can't be unwrapped.
   */
  fun current(context: Context): Pairing? {
    val p = prefs(context)
    // Any missing field, or a device key that no longer unwraps, makes the whole result null, so a
    // half-written state reads as unpaired.
    val serverId = p.getString("server_id", null) ?: return null
    val desktopPublic = p.getString("desktop_public", null) ?: return null
    val deviceId = p.getString("device_id", null) ?: return null
    val key = p.getString("device_key", null)?.let { unwrap(it) } ?: return null
    return Pairing(serverId, desktopPublic, deviceId, p.getString("desktop_name", null) ?: "your desktop", key)
  }

  data class Pairing(
    val serverId: String,
    val desktopPublic: String,
    val deviceId: String,
    val desktopName: String,
    val key: ByteArray,
  )

  /**
   * Marks this device as revoked. Unlike [forget], the pairing itself stays saved.
   */
  fun markRevoked(context: Context) {
    /**
     * commit() writes synchronously, so the flag is on disk when this returns; the flag is dropped
     * again by forget and by a successful pair.
     */
    prefs(context).edit().putBoolean("revoked", true).commit()
  }

  /** Whether this device was marked revoked (see [markRevoked]). */
  fun isRevoked(context: Context): Boolean = prefs(context).getBoolean("revoked", false)

  /** Forget the pairing (and any in-flight handshake). */
  fun forget(context: Context) {
    prefs(context).edit().clear().commit()
  }

  data class PairResult(
    val deviceId: String,
    val desktopName: String,
    val replaced: Boolean,
    /** The first direct address from the code, if it had any. */
    val url: String?,
    /** The relay origin from the code, when it had one. */
    val relayOrigin: String?,
    val pending: Boolean,
  )

  /**
   * Redeems a 6-digit code from the desktop at the relay and returns the QR payload it stands
   * for, as JSON text. Throws [PairingError] with a user-facing message.
   */
  fun claimCode(
    code: String,
    relayOrigin: String,
  ): String {
    /**
     * Checked before any network call: "012345" passes, while "12345" or "12 345" throws.
     */
    if (!code.matches(Regex("[0-9]{6}"))) {
      throw PairingError("A pairing code is 6 digits.")
    }
    /**
     * trimEnd('/') makes "origin/" and "origin" give the same claim URL.
     */
    val r =
      HttpCall(
        "POST",
        "${relayOrigin.trimEnd('/')}/v1/codes/claim",
        mapOf("Content-Type" to "application/json"),
        body = JSONObject().put("code", code).toString().toByteArray(),
        timeoutMs = 20_000,
      ).execute()
    /**
     * Status 0 is handled as no response at all, with r.message saying why; other statuses fall
     * through to the check below.
     */
    when (r.status) {
      0 ->
        throw PairingError("Couldn't reach PhotoStash's relay (${r.message}). Is the phone online?")
      404 -> throw PairingError(
        "That code is wrong, already used or expired. Check it, or show a new one on the desktop.",
      )
      429 -> throw PairingError("Too many tries. Wait a minute, then try again.")
    }
    /**
     * Success needs both an ok response and a "qr" object. It is returned as text so pair can
     * parse it exactly like a scanned code.
     */
    val qr = r.json?.optJSONObject("qr")
    if (!r.ok || qr == null) {
      throw PairingError("The relay couldn't look up the code (${r.message}).")
    }
    return qr.toString()
  }

  /**
   * Pairs with the desktop in [qrText]: seals a request with a key agreed against the desktop's,
   * posts it to each direct address in the code and then to the relay, and saves the pairing
   * from the first sealed answer.
   *  - [phoneName] is sent as this device's name, cut to 64 characters.
   *  - throws [PairingError] with a user-facing message.
   */
  fun pair(
    context: Context,
    qrText: String,
    phoneName: String,
  ): PairResult {
    val code = runCatching { JSONObject(qrText) }.getOrNull() ?: throw PairingError("That isn't a PhotoStash pairing code.")
    // A missing "ps" reads as 0 through optInt, so it is rejected like any other value but 2.
    if (code.optInt("ps") != 2) {
      throw PairingError("That isn't a PhotoStash pairing code (or it's from another version).")
    }
    val serverId = code.optString("id")
    val desktopPublic = code.optString("k")
    val token = code.optString("t")
    val addrs = code.optJSONArray("a")
    // The token must be exactly 32 characters and the "a" array must exist, though it may be
    // empty.
    if (serverId.isEmpty() || PsCrypto.parsePublicKey(desktopPublic) == null || token.length != 32 || addrs == null) {
      throw PairingError("The pairing code is incomplete.")
    }
    // The relay is used only with an http or https scheme; any other value leaves no relay
    // candidate.
    val relayUrl = code.optString("r").takeIf { it.startsWith("https://") || it.startsWith("http://") }

    // One handshake keypair per code, kept so that a retry of the same code reuses it.
    val p = prefs(context)
    // The stored handshake is resumed only when both the token and the server id match.
    val resume =
      p.getString("pending_token", null) == token && p.getString("pending_server", null) == serverId
    val (pendingPrivate, phonePubHex) =
      (
        if (resume) {
          val priv = p.getString("pending_private", null)?.let { unwrap(it) }?.let { PsCrypto.privateKey(it) }
          // If the stored private key fails to unwrap, this yields null and a fresh keypair
          // replaces it below; the !! relies on pending_public being written in the same commit as
          // pending_private.
          if (priv != null) priv to p.getString("pending_public", null)!! else null
        } else {
          null
        }
      ) ?: run {
        // The keypair is saved before any request, so a retry of the same code after a network
        // failure sends the same public key.
        val kp = PsCrypto.generateKeyPair()
        val pubHex = PsCrypto.publicKeyHex(kp.public as ECPublicKey)
        p.edit()
          .putString("pending_token", token)
          .putString("pending_server", serverId)
          .putString("pending_public", pubHex)
          .putString("pending_private", wrap(PsCrypto.privateBytes(kp.private as ECPrivateKey)))
          .commit()
        kp.private to pubHex
      }

    val shared =
      PsCrypto.sharedSecret(pendingPrivate, desktopPublic)
        ?: throw PairingError("The pairing code's key is unusable.")
    // One key seals the request and opens the answer.
    val pairKey = PsCrypto.pairKey(shared, serverId)

    // The sealed request, posted unchanged to every candidate.
    val plain =
      JSONObject()
        .put("token", token)
        .put("name", phoneName.take(64))
        .put("platform", "android")
        .toString().toByteArray()
    // The phone's public hex is bound in the AAD and also sent in the X-PS-Pair-Key header of
    // every request.
    val sealed = PsCrypto.seal(pairKey, plain, PsCrypto.Aad.pair(phonePubHex))

    // The candidates in order: the code's direct addresses, then the relay when the code names one.
    val direct = ArrayList<Pair<String, Int>>() // (base, connect timeout ms)
    for (i in 0 until addrs.length()) direct += "http://${addrs.getString(i)}" to 5_000
    // The relay goes last, with a 20-second connect timeout.
    val candidates = direct + listOfNotNull(relayUrl?.let { relayBase(it, serverId) to 20_000 })

    // Only the most recent failure is kept, and it is shown if no candidate succeeds.
    var lastError = "no address in the code"
    for ((base, connectTimeoutMs) in candidates) {
      val r =
        HttpCall(
          "POST",
          "$base/v2/pair",
          mapOf("X-PS-Pair-Key" to phonePubHex, "Content-Type" to "application/x-photostash-sealed"),
          body = sealed,
          timeoutMs = 20_000,
          connectTimeoutMs = connectTimeoutMs,
        ).execute()
      if (r.status == 0) {
        lastError = "$base: ${r.message}"
        continue
      }
      // An unsealed answer is a refusal, unless it asks to be retried later.
      if (r.contentType != "application/x-photostash-sealed") {
        // An unsealed refusal ends pairing at once, so the remaining candidates are never tried.
        if (r.retry != "later") {
          throw PairingError("The desktop at $base refused the code (HTTP ${r.status}).")
        }
        lastError = "$base: ${r.json?.optJSONObject("error")?.optString("message") ?: "HTTP ${r.status}"}"
        continue
      }
      // The AAD includes the HTTP status, so a status changed in transit fails to open. A null
      // body is opened as empty and fails.
      val open =
        PsCrypto.open(pairKey, r.body ?: ByteArray(0), PsCrypto.Aad.pairResponse(phonePubHex, r.status))
          ?: throw PairingError("The answer from $base isn't from the desktop in the code.")
      val answer = JSONObject(String(open))
      // A sealed non-200 answer is final; "pairing_refused" gets its own message.
      if (r.status != 200) {
        val errCode = answer.optJSONObject("error")?.optString("code")
        throw PairingError(
          if (errCode == "pairing_refused") {
            "This code was already used or has expired. Show a new one on the desktop."
          } else {
            "Pairing failed: ${answer.optJSONObject("error")?.optString("message") ?: "HTTP ${r.status}"}"
          },
        )
      }
      // A valid seal is not enough: the answer must also name the server id from the code.
      if (answer.optString("server_id") != serverId) {
        throw PairingError("The desktop answered for another library.")
      }
      val deviceId = answer.getString("device_id")
      val desktopName = answer.optString("desktop_name", "your desktop")
      // The device key comes from the same shared secret plus both ids. The clear() below drops
      // the pending_* fields and the revoked flag before the pairing is written.
      val deviceKey = PsCrypto.deviceKey(shared, serverId, deviceId)
      // Replace the handshake's fields with the pairing.
      p.edit()
        .clear()
        .putString("server_id", serverId)
        .putString("desktop_public", desktopPublic)
        .putString("device_id", deviceId)
        .putString("desktop_name", desktopName)
        .putString("device_key", wrap(deviceKey))
        .commit()
      // pending is true while the desktop still waits for Allow; the caller gets it in PairResult.
      val pending = answer.optBoolean("pending")
      NativeLog.info(
        "paired with $desktopName as $deviceId via $base" +
          (if (answer.optBoolean("replaced")) " (replacing an earlier install)" else "") +
          (if (pending) "; waiting for Allow on the desktop" else ""),
      )
      // url is always the first direct address, whichever candidate actually answered.
      return PairResult(
        deviceId,
        desktopName,
        answer.optBoolean("replaced"),
        direct.firstOrNull()?.first,
        relayUrl,
        pending,
      )
    }
    // This is reached only when every candidate was unreachable or asked to retry later, and the
    // hint depends on whether a relay was present.
    throw PairingError(
      if (relayUrl != null) {
        "Couldn't reach the desktop ($lastError). Is it switched on, with PhotoStash running?"
      } else {
        "Couldn't reach the desktop ($lastError). Is it on the same Wi-Fi?"
      },
    )
  }

  /** The Keystore AES key that wraps stored secrets, created on first use. */
  private fun wrappingKey(): SecretKey {
    val keyStore = KeyStore.getInstance("AndroidKeyStore")
    // load(null) must come before getKey on the Android Keystore.
    keyStore.load(null)
    (keyStore.getKey(WRAP_ALIAS, null) as? SecretKey)?.let { return it }
    // A new key is created only when the alias holds none: 256-bit AES for GCM with no padding, so
    // later calls keep returning the same key.
    val generator = KeyGenerator.getInstance("AES", "AndroidKeyStore")
    generator.init(
      KeyGenParameterSpec.Builder(WRAP_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256)
        .build(),
    )
    return generator.generateKey()
  }

  /** Encrypts [secret] as hex of the 12-byte IV followed by the ciphertext. */
  private fun wrap(secret: ByteArray): String {
    // The IV is not supplied, so the Keystore picks a fresh one on each init, and it is read back
    // from the cipher.
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, wrappingKey())
    val iv = cipher.iv
    // The output is the 12-byte IV followed by the ciphertext with the GCM tag appended, all as
    // one hex string.
    return (iv + cipher.doFinal(secret)).toHex()
  }

  /** Reverses [wrap]; null when the text or the key doesn't fit. */
  private fun unwrap(hex: String): ByteArray? =
    runCatching {
      // Bad hex throws at the !!, and a blob shorter than 12 bytes or a tag mismatch throws in the
      // cipher; runCatching turns each into null.
      val blob = hex.fromHexOrNull()!!
      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      // The 128-bit tag length and the 12-byte IV offset match what wrap writes.
      cipher.init(Cipher.DECRYPT_MODE, wrappingKey(), GCMParameterSpec(128, blob, 0, 12))
      cipher.doFinal(blob, 12, blob.size - 12)
    }.getOrNull()
}
