/*
 * Album value with id, name, optional cover and an ordered list of item strings.
 */
package expo.modules.photostashuploader.engine

data class LibraryAlbum(
    val albumId: String,
    val name: String,
    val cover: String?,
    val items: List<String>,
)
