/*
 * Exception for a pairing step that failed; its message is written for the user and shown as it is.
 */
package expo.modules.photostashuploader.engine

class PairingError(message: String) : Exception(message)
