package app.passport;

/**
 * Static accessors that only forward PassportSession constants and hold no state of their own.
 */
public abstract class DocumentConstants {

    public static int maxTransceiveLengthForPace() {
        return PassportSession.FIRST;
    }

    public static int maxTransceiveLengthForSecureMessaging() {
        return PassportSession.SECOND;
    }

    public static int maxBlockSize() {
        return PassportSession.THIRD;
    }
}
