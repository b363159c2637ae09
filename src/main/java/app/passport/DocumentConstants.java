/*
 * Static accessors that expose PassportSession's transceive-length limits for PACE and secure
 * messaging, and its maximum block size.
 */
package app.passport;

public abstract class DocumentConstants {

    public static int maxTransceiveLengthForPace() {
        return PassportSession.MAX_TRANSCEIVE_LENGTH_FOR_PACE;
    }

    public static int maxTransceiveLengthForSecureMessaging() {
        return PassportSession.MAX_TRANSCEIVE_LENGTH_FOR_SECURE_MESSAGING;
    }

    public static int maxBlockSize() {
        return PassportSession.MAX_BLOCK_SIZE;
    }
}
