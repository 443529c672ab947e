package devicetype;

/** Device types: 21 is a battery device that sleeps and must be woken before use. */
public class DeviceTypeChecker {
    public static final int TYPE_SLEEPING = 21;

    public static boolean isWakeUpType(int type) {
        return type == TYPE_SLEEPING;
    }
}
