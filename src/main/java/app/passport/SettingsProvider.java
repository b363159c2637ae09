/*
 * Returns the shared ScanSession, creating it on first call; the locked re-check keeps concurrent
 * first callers from each building their own.
 */
package app.passport;

public final class SettingsProvider {

    public final ScanSession getSettings() {
        ScanSession existing;
        if ((existing = ScanSession.cachedInstance) == null) {
            synchronized (this) {
                if ((existing = ScanSession.cachedInstance) == null) {
                    ScanSession.cachedInstance = existing = new ScanSession();
                }
            }
        }
        return existing;
    }
}
