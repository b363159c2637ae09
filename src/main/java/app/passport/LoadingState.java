/*
 * UiState variant meaning work is in progress; isLoading is always true, so all instances are
 * equal and hash alike.
 */
package app.passport;

public final class LoadingState extends UiState {
    public final boolean isLoading;

    public LoadingState() {
        // Mask 6 has bit 4 set, so the message is dropped and payload and message both end up
        // null.
        super(null, 6);
        this.isLoading = true;
    }

    public String toString() {
        return "Loading(isLoading=" + this.isLoading + ")";
    }

    public int hashCode() {
        return Boolean.hashCode(this.isLoading);
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LoadingState)) {
            return false;
        }
        LoadingState that = (LoadingState) obj;
        return this.isLoading == that.isLoading;
    }
}
