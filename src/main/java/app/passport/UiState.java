/*
 * Base for UI states that carry a payload and a message. The three-argument constructor ignores
 * its index and delegates to the two-argument one, which just stores both values as given.
 */
package app.passport;

public abstract class UiState {
    public final Object payload;
    public final String message;

    public UiState(Object payload, String message) {
        this.payload = payload;
        this.message = message;
    }

    // Bit 4 of the mask drops the message; the payload is always null.
    public UiState(String message, int mask) {
        this(null, (mask & 4) != 0 ? null : message, 0);
    }

    public UiState(Object payload, String message, int index) {
        this(payload, message);
    }

    public final Object getPayload() {
        return this.payload;
    }

    public final String getMessage() {
        return this.message;
    }
}
