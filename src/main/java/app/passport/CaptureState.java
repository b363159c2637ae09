/*
 * Process-wide singleton holding the last captured bitmap and its ScanData; any caller can read or
 * replace either through plain, unsynchronized getters and setters.
 */
package app.passport;

import android.graphics.Bitmap;

public final class CaptureState {
    public static final CaptureState INSTANCE = new CaptureState();

    public Bitmap image;
    public ScanData scanData;

    public final Bitmap getImage() {
        return this.image;
    }

    public final void setImage(Bitmap image) {
        this.image = image;
    }

    public final ScanData getScanData() {
        return this.scanData;
    }

    public final void setScanData(ScanData scanData) {
        this.scanData = scanData;
    }
}
