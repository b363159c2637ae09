/*
 * Lazily creates the shared UnicodeDecoder with double-checked locking: once it is set, the
 * unlocked read skips the lock.
 */
package app.passport;

public final class InstanceProvider {

    public final UnicodeDecoder getDecoder() {
        UnicodeDecoder candidate;
        if ((candidate = UnicodeDecoder.instance) == null) {
            synchronized (this) {
                // Re-checking under the lock stops two racing first callers from each building a
                // decoder.
                if ((candidate = UnicodeDecoder.instance) == null) {
                    UnicodeDecoder.instance = candidate = new UnicodeDecoder();
                }
            }
        }
        return candidate;
    }
}
