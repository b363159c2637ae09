package app.passport;

/**
 * Static accessors that only forward PassportSession constants and hold no state of their own.
 */
public abstract class DocumentConstants {

    public static int getFirst() {
        return PassportSession.FIRST;
    }

    public static int getSecond() {
        return PassportSession.SECOND;
    }

    public static int getThird() {
        return PassportSession.THIRD;
    }
}
