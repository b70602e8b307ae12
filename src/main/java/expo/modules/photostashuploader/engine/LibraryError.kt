/*
 * Exception that carries only a message and adds nothing else to Exception.
 */
package expo.modules.photostashuploader.engine

class LibraryError(message: String) : Exception(message)
