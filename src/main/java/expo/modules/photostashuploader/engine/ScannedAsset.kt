package expo.modules.photostashuploader.engine

/** One row of a MediaStore scan: its local id and epoch-second creation and modification times. */
data class ScannedAsset(val localId: String, val createdTs: Double, val modifiedTs: Double?)
