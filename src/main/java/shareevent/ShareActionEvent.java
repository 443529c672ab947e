/*
 * Immutable event: a device serial, the kind of action, and an untyped payload whose type the
 * receiver must know for each action.
 */
package shareevent;

/** Posted on the event bus when a share was accepted or a shared device added. */
public class ShareActionEvent {
    public enum Action { SHARE_ACCEPT, ADD_DEV }

    private final String devId;
    private final Action action;
    /**
     * Not typed; a receiver has to cast it according to the action.
     */
    private final Object data;

    public ShareActionEvent(String devId, Action action, Object data) {
        this.devId = devId;
        this.action = action;
        this.data = data;
    }

    public String getDevId() {
        return devId;
    }

    public Action getAction() {
        return action;
    }

    public Object getData() {
        return data;
    }
}
