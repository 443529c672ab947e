/*
 * Immutable result handed to ShareManager.Listener, with every field set once in the constructor.
 */
package result;

import sharing.ShareManager;

/** The outcome of a share action. */
public class ShareResultEvent {
    private final ShareManager.Action action;
    private final boolean success;
    /**
     * ShareManager sets this to NONE exactly when success is true, and never uses
     * DELETE_FROM_SHARED.
     */
    private final ShareManager.ErrorCode errorCode;

    public ShareResultEvent(ShareManager.Action action, boolean success, ShareManager.ErrorCode errorCode) {
        this.action = action;
        this.success = success;
        this.errorCode = errorCode;
    }

    public ShareManager.Action getAction() {
        return action;
    }

    public boolean isSuccess() {
        return success;
    }

    public ShareManager.ErrorCode getErrorCode() {
        return errorCode;
    }
}
