/*
 * Hands events to greenrobot's default EventBus, so subscribers registered on
 * EventBus.getDefault() receive them; the single instance holds no state.
 */
package bus;

import org.greenrobot.eventbus.EventBus;

/** The app's event bus (the one the device list listens on). */
public class EventBusHelper {
    private static final EventBusHelper INSTANCE = new EventBusHelper();

    public static EventBusHelper getInstance() {
        return INSTANCE;
    }

    public void post(Object event) {
        EventBus.getDefault().post(event);
    }
}
