/*
 * Takes the first image out of a chip's image data group and decodes it to a Bitmap.
 */
package app.passport

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import org.jmrtd.lds.DataGroup
import org.jmrtd.lds.DisplayedImageDataGroup
import org.jmrtd.lds.ImageInfo
import org.jmrtd.lds.icao.DG2File
import org.jmrtd.lds.icao.DG3File

object FaceImageDecoder {
    /**
     * Decodes the first image of a DG2 (face), DG3 (fingerprint), DG5 (portrait) or DG7 (signature).
     * Null when Android cannot decode its format.
     */
    fun decodeImage(context: Context, file: DataGroup): Bitmap? {
        // Entries nested per face or per finger are flattened, so the first image of the first
        // entry is taken. An empty group throws NoSuchElementException, and any other group type
        // throws IllegalArgumentException.
        val image: ImageInfo = when (file) {
            is DG2File -> file.faceInfos.flatMap { it.faceImageInfos }.first()
            is DG3File -> file.fingerInfos.flatMap { it.fingerImageInfos }.first()
            is DisplayedImageDataGroup -> file.images.first()
            else -> throw IllegalArgumentException("${file.javaClass.simpleName} holds no image")
        }
        return BitmapFactory.decodeStream(image.imageInputStream)
    }
}
