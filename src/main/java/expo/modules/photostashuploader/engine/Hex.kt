/*
 * Decodes hex text into bytes and yields null for any malformed input instead of throwing.
 */
package expo.modules.photostashuploader.engine

/**
 * Parses a lowercase hex string into bytes, or null if it isn't well-formed hex (wrong length, a
 * non-hex character, or an uppercase one).
 *
 * Rejects uppercase deliberately: the canonical form is lowercase, so only that one spelling of a
 * value is accepted.
 */
internal fun String.fromHexOrNull(): ByteArray? {
    if (length % 2 != 0) return null
    ByteArray(length / 2).let { bytes ->
        for (i in bytes.indices) {
            val hi = Character.digit(this[i * 2], 16)
            val lo = Character.digit(this[i * 2 + 1], 16)
            // Character.digit accepts 'A'–'F', so the isUpperCase checks are what reject them:
            // "0a" gives one byte of value 10, "0A" gives null.
            if (hi < 0 || lo < 0 || this[i * 2].isUpperCase() || this[i * 2 + 1].isUpperCase()) return null
            bytes[i] = ((hi shl 4) or lo).toByte()
        }
        return bytes
    }
}
