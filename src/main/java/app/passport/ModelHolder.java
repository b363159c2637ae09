/*
 * Wraps one ScanViewModel in a final field fixed at construction.
 */
package app.passport;

import app.launcher.ScanViewModel;

public final class ModelHolder {

    public final ScanViewModel model;

    public ModelHolder(ScanViewModel model) {
        this.model = model;
    }
}
