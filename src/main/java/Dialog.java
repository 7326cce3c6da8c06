/**
 * The one open dialog.
 */
public final class Dialog {
    /**
     * Closes the dialog.
     */
    public final void close() {
    }
}
