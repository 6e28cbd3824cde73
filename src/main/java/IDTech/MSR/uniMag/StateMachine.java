package IDTech.MSR.uniMag;

/**
 * The reader's shared state: the pending command and what DataManage expects as its reply, and
 * the connection state. commandID 0 means no command is pending.
 */
public class StateMachine {
	public static volatile int commandID = 0;
	public static volatile int commandRequireType = 0;
	public static volatile boolean connectedState = false;
	public static volatile int uniMagUnit = 0;
	public static volatile boolean isTriedSetBaudRate = false;
	public static volatile boolean setBaudRateState = false;

	public static void reset() {
		commandID = 0;
		commandRequireType = 0;
		connectedState = false;
		uniMagUnit = 0;
		isTriedSetBaudRate = false;
		setBaudRateState = false;
	}
}
