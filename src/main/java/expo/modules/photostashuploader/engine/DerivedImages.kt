/*
 * make finds the media item, returns early if it is gone or its modification time differs, and
 * then decodes it exactly once. decode reads a photo or the first sync frame of a video, falls
 * back to the gallery thumbnail on failure, and redraws the result to at most PREVIEW_LONG_SIDE.
 * Each requested kind is then encoded from that shared base, either directly or after redraw
 * shrinks it to thumb size. encode lowers the quality in steps until the JPEG fits MAX_JPEG_BYTES.
 * Every intermediate bitmap is recycled by whichever code created it.
 */
package expo.modules.photostashuploader.engine

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorSpace
import android.graphics.ImageDecoder
import android.graphics.Paint
import android.graphics.Rect
import android.media.MediaMetadataRetriever
import android.os.SystemClock
import android.util.Size
import expo.modules.photostashuploader.NativeLog
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.LinkedHashMap
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Generates a stash item's on-device display derivatives (thumbnail and preview JPEGs) from the
 * original file.
 *
 * Upscaling is refused: a small original stays small. The original is decoded once, capped at
 * [PREVIEW_LONG_SIDE], and every smaller derivative is drawn from that bitmap through halving
 * passes.
 */
internal object DerivedImages {
    /** The preview long side. */
    const val PREVIEW_LONG_SIDE = 1600

    /** The thumbnail short side. */
    const val THUMB_SHORT_SIDE = 400

    /** The largest JPEG a derivative may be. */
    private const val MAX_JPEG_BYTES = 1_900_000

    /**
     * Starting preview quality; encode may fall back to 67 and then 52.
     */
    private const val PREVIEW_QUALITY = 82

    /**
     * Starting thumb quality; encode may fall back to 65 and then 50.
     */
    private const val THUMB_QUALITY = 80

    /**
     * width and height are the pixel size of the bitmap that was encoded.
     */
    class Image(val jpeg: ByteArray, val width: Int, val height: Int)

    sealed class Outcome {
        /**
         * images is keyed by kind in request order. millis covers lookup, decoding and every
         * encode.
         */
        class Made(val images: Map<String, Image>, val millis: Long) : Outcome()

        /** The item is no longer in the media library. */
        object Gone : Outcome()

        /** The item's modification time no longer matches the one the client queued for. */
        object Changed : Outcome()
    }

    /**
     * Decodes the original once and produces the JPEG derivative for each of [kinds]: `thumb`
     * (small JPEG) and/or `preview` (long-side-capped JPEG). [modifiedTs], the file's modification
     * time at queue time, guards against racing an edit; null skips the check.
     */
    fun make(context: Context, localId: String, modifiedTs: Double?, kinds: List<String>): Outcome {
        val started = SystemClock.elapsedRealtime()
        val item = MediaLibrary.item(context, localId) ?: return Outcome.Gone
        // This is an exact Double equality test against dateModifiedS.
        if (modifiedTs != null && item.dateModifiedS != modifiedTs) return Outcome.Changed

        val base = decode(context, item)
        try {
            val images = LinkedHashMap<String, Image>()
            for (kind in kinds) {
                // A repeated kind overwrites its own map entry after encoding a second time.
                images[kind] = if (kind == "thumb") {
                    val (w, h) = thumbSize(base.width, base.height)
                    // When the short side is already 400 or less, thumbSize returns the base size
                    // and base is encoded directly. Only a newly drawn bitmap is recycled.
                    val scaled = if (w == base.width && h == base.height) base else redraw(base, w, h)
                    try {
                        Image(encode(scaled, THUMB_QUALITY), scaled.width, scaled.height)
                    } finally {
                        if (scaled !== base) scaled.recycle()
                    }
                } else {
                    // anything that isn't thumb is the preview
                    Image(encode(base, PREVIEW_QUALITY), base.width, base.height)
                }
            }
            return Outcome.Made(images, SystemClock.elapsedRealtime() - started)
        } finally {
            base.recycle()
        }
    }

    // MARK: Decoding

    private fun decode(context: Context, item: MediaItem): Bitmap {
        // Any exception from photo or video decoding triggers the fallback. A failure inside
        // loadThumbnail itself is not caught and propagates out of make.
        val decoded = try {
            if (MediaLibrary.mediaTypeName(item) == "video") videoFrame(context, item)
            else photo(context, item)
        } catch (error: Exception) {
            // Fall back to the MediaStore thumbnail when the original can't be decoded.
            val fallback = context.contentResolver.loadThumbnail(item.uri, Size(PREVIEW_LONG_SIDE, PREVIEW_LONG_SIDE), null)
            NativeLog.warn("${item.filename}: decoding failed ($error); using the gallery's thumbnail, ${fallback.width}x${fallback.height}")
            fallback
        }
        try {
            // 4000×3000 gives scale 0.4 and 1600×1200. 800×600 keeps scale 1 and is still redrawn
            // at the same size, which yields a software ARGB_8888 copy on white.
            val scale = minOf(1.0, PREVIEW_LONG_SIDE.toDouble() / maxOf(decoded.width, decoded.height))
            val targetW = max(1, (decoded.width * scale).roundToInt())
            val targetH = max(1, (decoded.height * scale).roundToInt())
            return redraw(decoded, targetW, targetH)
        } finally {
            // redraw always returns a bitmap that draw just created, so recycling decoded leaves
            // the result intact.
            decoded.recycle()
        }
    }

    private fun photo(context: Context, item: MediaItem): Bitmap =
        ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.contentResolver, item.uri)) { decoder, info, _ ->
            // Decode straight to the preview size when the original is larger.
            val long = maxOf(info.size.width, info.size.height)
            // The decoder is only ever told to shrink; smaller originals decode at full size.
            if (long > PREVIEW_LONG_SIDE) {
                val scale = PREVIEW_LONG_SIDE.toDouble() / long
                decoder.setTargetSize(
                    max(1, (info.size.width * scale).roundToInt()),
                    max(1, (info.size.height * scale).roundToInt()),
                )
            }
            // The software allocator and the sRGB target give CPU-readable pixels for the later
            // Canvas draw and JPEG compress.
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB))
        }

    private fun videoFrame(context: Context, item: MediaItem): Bitmap {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(context, item.uri)
            // The sync frame closest to time zero, scaled to fit the preview size.
            retriever.getScaledFrameAtTime(
                0L,
                MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                PREVIEW_LONG_SIDE,
                PREVIEW_LONG_SIDE,
            ) ?: throw IOException("no frame could be read from ${item.filename}")
        } finally {
            // A failure in release is ignored so it cannot replace the frame or the exception
            // already in flight.
            runCatching { retriever.release() }
        }
    }

    // MARK: Resizing

    /** Scales so the short side is at most [THUMB_SHORT_SIDE]; never upscales. */
    private fun thumbSize(width: Int, height: Int): Pair<Int, Int> {
        // 1600×1200 gives scale 400/1200, so 533×400. 300×200 keeps scale 1 and stays 300×200.
        val scale = minOf(1.0, THUMB_SHORT_SIDE.toDouble() / minOf(width, height))
        return Pair(max(1, (width * scale).roundToInt()), max(1, (height * scale).roundToInt()))
    }

    /**
     * [source] at [targetW]×[targetH], first through repeated halving passes, then one bilinear
     * draw for the exact size. Draw targets are always software [Bitmap.Config.ARGB_8888]: a
     * hardware-config bitmap has no pixels the CPU can read back, and everything downstream needs
     * encoder-readable ones.
     */
    private fun redraw(source: Bitmap, targetW: Int, targetH: Int): Bitmap {
        var current = source
        // The software copy is not source, so the checks below recycle it once it has been used.
        if (current.config == Bitmap.Config.HARDWARE) {
            current = current.copy(Bitmap.Config.ARGB_8888, false)
        }
        // Halving continues only while both halves still meet the target. For 1600×1200 down to
        // 533×400, one pass gives 800×600, since 400 < 533 stops the loop, and the final draw then
        // gives 533×400.
        while (current.width / 2 >= targetW && current.height / 2 >= targetH) {
            val halved = draw(current, current.width / 2, current.height / 2)
            // The caller's source is never recycled here; only intermediates are.
            if (current !== source) current.recycle()
            current = halved
        }
        val finished = draw(current, targetW, targetH)
        if (current !== source) current.recycle()
        return finished
    }

    private fun draw(source: Bitmap, width: Int, height: Int): Bitmap {
        val out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawColor(Color.WHITE) // transparency flattens to white, not JPEG's black
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        // A null source rect scales the whole bitmap into the destination, and FILTER_BITMAP_FLAG
        // makes that scaling bilinear.
        canvas.drawBitmap(source, null, Rect(0, 0, width, height), paint)
        return out
    }

    // MARK: Encoding

    /** JPEG under [MAX_JPEG_BYTES]: the requested [quality], then two predetermined tiers below. */
    private fun encode(bitmap: Bitmap, quality: Int): ByteArray {
        for (q in listOf(quality, quality - 15, quality - 30)) {
            val out = ByteArrayOutputStream()
            // A failed compress throws at once without trying a lower quality.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, q, out)) throw IOException("couldn't encode a JPEG")
            if (out.size() <= MAX_JPEG_BYTES) return out.toByteArray()
        }
        // If all three qualities are too large, the exception leaves make, and its finally still
        // recycles base.
        throw IOException("the JPEG stays over $MAX_JPEG_BYTES bytes")
    }
}
