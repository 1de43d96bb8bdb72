package nu.obtalix.bluetoothLE;

/**
 * This class contains UUIDs of the Bluetooth Low-Energy device profiles.
 *
 */
public class GattUuids {
	public static String commInputUuid = "c3fbc9e2-676b-9fb5-3749-2f471dcf07b2";
	public static String commOutputUuid = "d6af9b3c-fe92-1cb2-f74b-7afb7de57e6d";

	/**
	 * Standard 16-bit Bluetooth numbers expanded with the base UUID, e.g. 0x2A19 becomes
	 * 00002a19-0000-1000-8000-00805f9b34fb. They are kept lowercase to match UUID.toString().
	 */
	public static String batteryLevelUuid = "00002a19-0000-1000-8000-00805f9b34fb";	/* Battery level */
	public static String clientConfigUuid = "00002902-0000-1000-8000-00805f9b34fb";	/* Client configuration */
	public static String firmwareRevisionUuid = "00002a26-0000-1000-8000-00805f9b34fb";	/* Firmware revision */							
	
	public static String batteryServiceUuid = "0000180f-0000-1000-8000-00805f9b34fb"; 	/* 0x180F Battery Service Description */
	/**
	 * Short 16-bit form only, so it never equals a full UUID.toString() string.
	 */
	public static String deviceInfoServiceUuid = "180A"; 								/* 0x180A Device Information Service Description */
		
	public static String serviceFfd0Uuid = "f100ffd0-0451-4100-b100-000000000000";
	public static String radCountUuid = "f100ffd1-0451-4100-b100-000000000000";
	
	public static String serviceFfc0Uuid = "f000ffc0-0451-4000-b000-000000000000";
	public static String oadIdentifyUuid = "f000ffc1-0451-4000-b000-000000000000";
	
	public static String oadBlockUuid = "f000ffc2-0451-4000-b000-000000000000";
	
	public static String vendorServiceUuid = "25fb9e91-1616-448d-b5a3-f70a64bda73a";
} /* class GattUuids */
