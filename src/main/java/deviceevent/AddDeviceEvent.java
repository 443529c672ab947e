/*
 * An immutable event carrying the kind of add, the device's id and its device type; the fields are
 * final and set only in the constructors.
 */
package deviceevent;

/** Posted on the event bus when a device was added; type 10 is a device shared on the local network. */
public class AddDeviceEvent {
    private final int type;
    private final String devId;
    private final int devType;

    public AddDeviceEvent(int type, String devId) {
        // The two-argument form sets devType to 0.
        this(type, devId, 0);
    }

    public AddDeviceEvent(int type, String devId, int devType) {
        this.type = type;
        this.devId = devId;
        this.devType = devType;
    }

    public int getType() {
        return type;
    }

    public String getDevId() {
        return devId;
    }

    public int getDevType() {
        return devType;
    }
}
