/*
 * Returns the shared ScanDocument, creating it on first call with double-checked locking; it is
 * built with four null constructor arguments.
 */
package app.passport;

public final class SessionProvider {

    public final ScanDocument getSession() {
        ScanDocument existing;
        if ((existing = ScanDocument.cachedInstance) == null) {
            synchronized (this) {
                if ((existing = ScanDocument.cachedInstance) == null) {
                    ScanDocument.cachedInstance = existing = new ScanDocument(null, null, null, null);
                }
            }
        }
        return existing;
    }
}
