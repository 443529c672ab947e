package deviceevent;

/** Posted on the event bus when a device was deleted. */
public class DeleteDeviceEvent {
}
