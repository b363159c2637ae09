/*
 * Static, mutable slot for a Koin container; null until some caller assigns it.
 */
package app.passport;

import org.koin.core.Koin;

public abstract class KoinHolder {
    public static Koin koin;
}
