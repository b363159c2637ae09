/*
 * One shared java.util.logging Logger under a fixed name, for all callers.
 */
package app.common;

import java.util.logging.Logger;

public final class LogConfig {
    public static final Logger logger = Logger.getLogger("rentabex.verify.sdk");
}
