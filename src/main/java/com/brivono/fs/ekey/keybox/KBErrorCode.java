/*
 * Holds integer status codes in three groups: SUCCESS at zero, codes reported by the keybox at
 * FIRST_KEYBOX_ERROR plus an offset, and codes raised by the app at FIRST_APP_ERROR plus an
 * offset. The static toString turns a code into text for display or logging. Each declared code
 * constant has its own case, and that case returns the constant's name. Any other int falls
 * through to an upper-case hex rendering. All codes are compile-time constants used directly as
 * switch labels, so two constants sharing a value would stop the switch from compiling.
 */
package com.brivono.fs.ekey.keybox;

/**
 * Keybox Error Code class.  Errors reported by the keybox are offset from FIRST_KEYBOX_ERROR, while the App's own
 * error codes are offset from FIRST_APP_ERROR.  Unknown codes are rendered as upper case hex strings.
 */
public final class KBErrorCode {

	//App Errors begin here
	public static final int FIRST_APP_ERROR = 0x9A00;

	//Keybox Errors begin here
	public static final int FIRST_KEYBOX_ERROR = 0x9000; 

	/**
	 * Zero sits below both bands, so it cannot clash with any offset code. toString returns
	 * "SUCCESS" for it instead of the hex fallback "0".
	 */
	public static final int SUCCESS                    = 0;
	/**
	 * The compiler computes each value from the base plus the offset. The trailing hex comments
	 * are not checked, so when they disagree the arithmetic wins. Keybox offsets must stay below
	 * 0xA00, or a code would reach the app band starting at 0x9A00. For example, 0x9000 + 0xA01
	 * equals NO_DEVICES_FOUND, and the two identical case labels would not compile.
	 */
	public static final int BAD_COOKIE                 = FIRST_KEYBOX_ERROR + 0x26; //0x9026
	public static final int KEY_EXPIRED                = FIRST_KEYBOX_ERROR + 0x27; //0x9027
	public static final int NOT_ENOUGH_DATA            = FIRST_KEYBOX_ERROR + 0x28; //0x9028
	public static final int COMMAND_DENIED             = FIRST_KEYBOX_ERROR + 0x29; //0x9029
	public static final int UNKNOWN_COOKIE_TYPE        = FIRST_KEYBOX_ERROR + 0x2A; //0x902A
	public static final int INVALID_OPERATION_MODE     = FIRST_KEYBOX_ERROR + 0x2B; //0x902B
	public static final int BAD_COMMAND                = FIRST_KEYBOX_ERROR + 0x2C; //0x902C
	public static final int INVALID_EXPIRATION_CODE    = FIRST_KEYBOX_ERROR + 0x2D; //0x902D

	/**
	 * The offsets jump from 0x2D to 0x41. Values in between, such as 0x9030, have no constant and
	 * render as hex.
	 */
	public static final int BAD_COOKIE_LOCKOUT         = FIRST_KEYBOX_ERROR + 0x41; //0x9041
	public static final int BAD_ID_COOKIE              = FIRST_KEYBOX_ERROR + 0x42; //0x9042
	public static final int BAD_CONFIG_COOKIE          = FIRST_KEYBOX_ERROR + 0x43; //0x9043
	public static final int NOT_OWNER_OF_KEYBOX        = FIRST_KEYBOX_ERROR + 0x44; //0x9044
	public static final int INVALID_CHALLENGE_RESPONSE = FIRST_KEYBOX_ERROR + 0x45; //0x9045
	public static final int COPY_PROTECTION_VIOLATION  = FIRST_KEYBOX_ERROR + 0x46; //0x9046
	public static final int NO_PUBLIC_INFORMATION_AREA = FIRST_KEYBOX_ERROR + 0x47; //0x9047
	public static final int CLOCK_NOT_ADJUSTED         = FIRST_KEYBOX_ERROR + 0x48; //0x9048
	public static final int KEY_LOCKED_OUT             = FIRST_KEYBOX_ERROR + 0x49; //0x9049
	public static final int CRYPTO_KEYS_ALREADY_ROLLED = FIRST_KEYBOX_ERROR + 0x4A; //0x904A

	/**
	 * Memory access group at offsets 0x6A to 0x6C. Like every keybox code, each one needs a
	 * matching case in toString to be shown by name.
	 */
	public static final int INVALID_MEMORY_ADDRESS          = FIRST_KEYBOX_ERROR + 0x6A; //0x906A
	public static final int READ_WRITE_PERMISSION_DENIED    = FIRST_KEYBOX_ERROR + 0x6B; //0x906B
	public static final int EEPROM_FAILED                   = FIRST_KEYBOX_ERROR + 0x6C; //0x906C

	/**
	 * Runs without gaps from 0x71 to 0x80. The last entry, 0x80, carries the low byte past 0x7F,
	 * giving 0x9080.
	 */
	public static final int INCORRECT_PIN                 = FIRST_KEYBOX_ERROR + 0x71; //0x9071
	public static final int INCORRECT_SHACKLE             = FIRST_KEYBOX_ERROR + 0x72; //0x9072
	public static final int INCORRECT_PROGRAMMING_CODE    = FIRST_KEYBOX_ERROR + 0x73; //0x9073
	public static final int BAD_CODE_LOCKOUT              = FIRST_KEYBOX_ERROR + 0x74; //0x9074
	public static final int OBTAIN_KEY_LOCKOUT            = FIRST_KEYBOX_ERROR + 0x75; //0x9075
	public static final int KEY_NOT_UPDATED               = FIRST_KEYBOX_ERROR + 0x76; //0x9076
	public static final int WRONG_CBS_CODE                = FIRST_KEYBOX_ERROR + 0x77; //0x9077
	public static final int WRONG_PERMISSIONS             = FIRST_KEYBOX_ERROR + 0x78; //0x9078
	public static final int WRONG_SERIAL_OR_SYSCODE       = FIRST_KEYBOX_ERROR + 0x79; //0x9079
	public static final int ACCESS_HOUR_RESTRICTION       = FIRST_KEYBOX_ERROR + 0x7A; //0x907A
	public static final int KEY_CONTAINER_TIMEOUT         = FIRST_KEYBOX_ERROR + 0x7B; //0x907B
	public static final int CHARGE_PUMP_FAILURE           = FIRST_KEYBOX_ERROR + 0x7C; //0x907C
	public static final int INVALID_UPDATE_CODE           = FIRST_KEYBOX_ERROR + 0x7D; //0x907D
	public static final int NO_MORE_ENTRIES               = FIRST_KEYBOX_ERROR + 0x7E; //0x907E
	public static final int INVALID_TIME                  = FIRST_KEYBOX_ERROR + 0x7F; //0x907F
	public static final int LOW_BATTERY_CHARGE_PUMP       = FIRST_KEYBOX_ERROR + 0x80; //0x9080

	//Firmware Flashing specific errors
	public static final int MEMORY_VERIFICATION_ERROR     = FIRST_KEYBOX_ERROR + 0xE2; //0x90E2
	/**
	 * The firmware group is not contiguous: 0xE3 and 0xE4 are unused after
	 * MEMORY_VERIFICATION_ERROR at 0xE2. So 0x90E3 would render as "90E3".
	 */
	public static final int FIRMWARE_FLASHING_STARTED     = FIRST_KEYBOX_ERROR + 0xE5; //0x90E5
	public static final int INVALID_CHECKSUM              = FIRST_KEYBOX_ERROR + 0xE6; //0x90E6
	public static final int INVALID_S_RECORD              = FIRST_KEYBOX_ERROR + 0xE7; //0x90E7
	public static final int INVALID_CONTROLLER_INDEX      = FIRST_KEYBOX_ERROR + 0xE8; //0x90E8

	//App specific errors
	public static final int NO_DEVICES_FOUND            = FIRST_APP_ERROR + 0x01; //0x9A01
	/**
	 * The app numbering starts at offset 0x01 and leaves 0x00 unused. FIRST_APP_ERROR itself
	 * (0x9A00) therefore has no case and renders as "9A00".
	 */
	public static final int INVALID_FRAME               = FIRST_APP_ERROR + 0x02; //0x9A02
	public static final int INVALID_FRAME_ACK           = FIRST_APP_ERROR + 0x03; //0x9A03
	public static final int RECEIVE_IO_ERROR            = FIRST_APP_ERROR + 0x04; //0x9A04
	public static final int SEND_IO_ERROR               = FIRST_APP_ERROR + 0x05; //0x9A05
	public static final int PARSE_FAILED                = FIRST_APP_ERROR + 0x06; //0x9A06
	public static final int KPIN_LOOKUP_FAILURE         = FIRST_APP_ERROR + 0x07; //0x9A07
	public static final int NULL_CODE                   = FIRST_APP_ERROR + 0x08; //0x9A08
	public static final int CODE_TOO_LONG               = FIRST_APP_ERROR + 0x09; //0x9A09
	public static final int CLIENT_BUSY                 = FIRST_APP_ERROR + 0x0A; //0x9A0A
	public static final int COOKIE_LOOKUP_FAILURE       = FIRST_APP_ERROR + 0x0B; //0x9A0B
	public static final int DISCOVER_BLUETOOTH_ERROR    = FIRST_APP_ERROR + 0x0C; //0x9A0C
	public static final int CONNECT_IO_ERROR            = FIRST_APP_ERROR + 0x0D; //0x9A0D
	public static final int NO_AUTH_COOKIES             = FIRST_APP_ERROR + 0x0E; //0x9A0E
	public static final int UPDATE_KEYBOX_FAILURE       = FIRST_APP_ERROR + 0x0F; //0x9A0F
	public static final int UPDATE_PENDING_SW_CHANGE_FAILURE = FIRST_APP_ERROR + 0x10; //0x9A10

	/**
	 * Continues the app sequence directly after UPDATE_PENDING_SW_CHANGE_FAILURE at 0x10, with no
	 * gap.
	 */
	public static final int NO_RESPONSE                 = FIRST_APP_ERROR + 0x11; //0x9A11
	public static final int RECEIVE_TIMEOUT             = FIRST_APP_ERROR + 0x12; //0x9A12
	public static final int AUTHORIZATION_COOKIE_LOOKUP_FAILURE = FIRST_APP_ERROR + 0x13; //0x9A13
	public static final int BLUETOOTH_DISABLED          = FIRST_APP_ERROR + 0x14; //0x9A14
	public static final int PLUG_DISCONNECTED           = FIRST_APP_ERROR + 0x15; //0x9A15
	public static final int PROGRAM_WRONG_KEYBOX        = FIRST_APP_ERROR + 0x16; //0x9A16

	/**
	 * The Bluetooth setup codes carry on from 0x17. The last of them are declared on the following
	 * lines, up to 0x1D.
	 */
	public static final int INVALID_BLUETOOTH_NAME      = FIRST_APP_ERROR + 0x17; //0x9A17
	public static final int BLUETOOTH_NAME_TOO_LONG     = FIRST_APP_ERROR + 0x18; //0x9A18
	public static final int SET_DISCOVERABLE_FAILED     = FIRST_APP_ERROR + 0x19; //0x9A19
	public static final int BLUETOOTH_BOND_FAILED       = FIRST_APP_ERROR + 0x1A; //0x9A1A
	public static final int BLUETOOTH_SET_PAIRING_CONFIRMATION_FAILED = FIRST_APP_ERROR + 0x1B; //0x9A1B
	public static final int BLUETOOTH_SET_TRUST_FAILED  = FIRST_APP_ERROR + 0x1C; //0x9A1C
	public static final int BLUETOOTH_REMOVE_BOND_FAILED = FIRST_APP_ERROR + 0x1D; //0x9A1D

	/**
	 * Goes up to 0x21. New app codes can take 0x22 to 0xFD without meeting INTERRUPTED and
	 * UNHANDLED_ERROR below.
	 */
	public static final int BLUETOOTH_SET_PIN_FAILED    = FIRST_APP_ERROR + 0x1E; //0x9A1E
	public static final int INVALID_FIRMWARE_FILE       = FIRST_APP_ERROR + 0x1F; //0x9A1F
	public static final int BLUETOOTH_SERVICE_DISCOVERY_FAILED = FIRST_APP_ERROR + 0x20; //0x9A20
	public static final int CONNECT_TIMEOUT             = FIRST_APP_ERROR + 0x21; //0x9A21

	/**
	 * These two take the top offsets 0xFE and 0xFF, the last low-byte values in the app band. This
	 * keeps them apart from the sequential codes that grow upward from 0x01.
	 */
	public static final int INTERRUPTED                 = FIRST_APP_ERROR + 0xFE; //0x9AFE
	public static final int UNHANDLED_ERROR             = FIRST_APP_ERROR + 0xFF; //0x9AFF

	/**
	 * This is a static method with an int parameter, so it overloads Object.toString() rather than
	 * overriding it. It must be called as KBErrorCode.toString(code). For example, 0x9026 returns
	 * "BAD_COOKIE", while 0x9050 has no case and returns "9050". Since each case's text equals its
	 * constant's name, renaming a constant needs the matching string changed by hand.
	 */
	public final static String toString( final int errorCode ){

		// The cases are matched by value, so their order does not matter. They do not follow
		// declaration order, for example BAD_COOKIE_LOCKOUT (0x9041) is listed just after
		// BAD_COOKIE (0x9026).
		switch( errorCode ){

		case SUCCESS:
			return "SUCCESS";
		// The two bases, FIRST_KEYBOX_ERROR and FIRST_APP_ERROR, have no case of their own. They
		// only produce text through the hex fallback.
		case BAD_COOKIE:
			return "BAD_COOKIE";
		case BAD_COOKIE_LOCKOUT:
			return "BAD_COOKIE_LOCKOUT";
		case KEY_EXPIRED:
			return "KEY_EXPIRED";
		case NOT_ENOUGH_DATA:
			return "NOT_ENOUGH_DATA";
		case COMMAND_DENIED:
			return "COMMAND_DENIED";
		case UNKNOWN_COOKIE_TYPE:
			return "UNKNOWN_COOKIE_TYPE";
		case INVALID_OPERATION_MODE:
			return "INVALID_OPERATION_MODE";

		// A code added to the constants above without a case here still compiles. It then shows up
		// as hex instead of by name.
		case BAD_COMMAND:
			return "BAD_COMMAND";
		case INVALID_EXPIRATION_CODE:
			return "INVALID_EXPIRATION_CODE";

		case BAD_ID_COOKIE:
			return "BAD_ID_COOKIE";
		case BAD_CONFIG_COOKIE:
			return "BAD_CONFIG_COOKIE";
		case NOT_OWNER_OF_KEYBOX:
			return "NOT_OWNER_OF_KEYBOX";
		case INVALID_CHALLENGE_RESPONSE:
			return "INVALID_CHALLENGE_RESPONSE";
		case COPY_PROTECTION_VIOLATION:
			return "COPY_PROTECTION_VIOLATION";
		case NO_PUBLIC_INFORMATION_AREA:
			return "NO_PUBLIC_INFORMATION_AREA";
		case CLOCK_NOT_ADJUSTED:
			return "CLOCK_NOT_ADJUSTED";
		case KEY_LOCKED_OUT:
			return "KEY_LOCKED_OUT";
		case CRYPTO_KEYS_ALREADY_ROLLED:
			return "CRYPTO_KEYS_ALREADY_ROLLED";
		// The memory access codes are grouped here with the 0x4x codes and have no blank line
		// between them. All three cases return their constant names.
		case INVALID_MEMORY_ADDRESS:
			return "INVALID_MEMORY_ADDRESS";
		case READ_WRITE_PERMISSION_DENIED:
			return "READ_WRITE_PERMISSION_DENIED";
		case EEPROM_FAILED:
			return "EEPROM_FAILED";

		// OBTAIN_KEY_LOCKOUT (0x75) comes before BAD_CODE_LOCKOUT (0x74) here, the reverse of
		// their numeric order. This has no effect on the result.
		case INCORRECT_PIN:
			return "INCORRECT_PIN";
		case INCORRECT_SHACKLE:
			return "INCORRECT_SHACKLE";
		case INCORRECT_PROGRAMMING_CODE:
			return "INCORRECT_PROGRAMMING_CODE";
		case OBTAIN_KEY_LOCKOUT:
			return "OBTAIN_KEY_LOCKOUT";
		case BAD_CODE_LOCKOUT:
			return "BAD_CODE_LOCKOUT";
		case KEY_NOT_UPDATED:
			return "KEY_NOT_UPDATED";
		case WRONG_CBS_CODE:
			return "WRONG_CBS_CODE";
		case WRONG_PERMISSIONS:
			return "WRONG_PERMISSIONS";
		case WRONG_SERIAL_OR_SYSCODE:
			return "WRONG_SERIAL_OR_SYSCODE";
		case ACCESS_HOUR_RESTRICTION:
			return "ACCESS_HOUR_RESTRICTION";
		case KEY_CONTAINER_TIMEOUT:
			return "KEY_CONTAINER_TIMEOUT";
		case CHARGE_PUMP_FAILURE:
			return "CHARGE_PUMP_FAILURE";
		case INVALID_UPDATE_CODE:
			return "INVALID_UPDATE_CODE";
		case NO_MORE_ENTRIES:
			return "NO_MORE_ENTRIES";
		case INVALID_TIME:
			return "INVALID_TIME";
		case LOW_BATTERY_CHARGE_PUMP:
			return "LOW_BATTERY_CHARGE_PUMP";

		// Each of the five firmware flashing codes has a case. This includes
		// FIRMWARE_FLASHING_STARTED, even though its name reads like a status rather than a
		// failure.
		case MEMORY_VERIFICATION_ERROR:
			return "MEMORY_VERIFICATION_ERROR";
		case FIRMWARE_FLASHING_STARTED:
			return "FIRMWARE_FLASHING_STARTED";
		case INVALID_CHECKSUM:
			return "INVALID_CHECKSUM";
		case INVALID_S_RECORD:
			return "INVALID_S_RECORD";
		case INVALID_CONTROLLER_INDEX:
			return "INVALID_CONTROLLER_INDEX";

		//App specific errors
		case NO_DEVICES_FOUND:
			// From here on the cases cover the app band at 0x9A01 and above. Their values cannot
			// overlap the keybox cases above, which stop at 0x90E8.
			return "NO_DEVICES_FOUND"; 
		case INVALID_FRAME:
			return "INVALID_FRAME"; 
		case INVALID_FRAME_ACK:
			return "INVALID_FRAME_ACK"; 
		case RECEIVE_IO_ERROR:
			return "RECEIVE_IO_ERROR"; 
		case SEND_IO_ERROR:
			return "SEND_IO_ERROR"; 
		case PARSE_FAILED:
			return "PARSE_FAILED"; 
		case KPIN_LOOKUP_FAILURE:
			return "KPIN_LOOKUP_FAILURE"; 
		case NULL_CODE:
			return "NULL_CODE"; 
		case CODE_TOO_LONG:
			return "CODE_TOO_LONG"; 
		case CLIENT_BUSY:
			return "CLIENT_BUSY"; 
		case COOKIE_LOOKUP_FAILURE:
			return "COOKIE_LOOKUP_FAILURE"; 
		case DISCOVER_BLUETOOTH_ERROR:
			return "DISCOVER_BLUETOOTH_ERROR"; 
		case CONNECT_IO_ERROR:
			return "CONNECT_IO_ERROR"; 
		case NO_AUTH_COOKIES:
			return "NO_AUTH_COOKIES";
		case UPDATE_KEYBOX_FAILURE:
			return "UPDATE_KEYBOX_FAILURE"; 
		case UPDATE_PENDING_SW_CHANGE_FAILURE:
			return "UPDATE_PENDING_SW_CHANGE_FAILURE"; 

		// Covers the app codes 0x11 to 0x16.
		case NO_RESPONSE:
			return "NO_RESPONSE"; 
		case RECEIVE_TIMEOUT:
			return "RECEIVE_TIMEOUT"; 
		case AUTHORIZATION_COOKIE_LOOKUP_FAILURE:
			return "AUTHORIZATION_COOKIE_LOOKUP_FAILURE"; 
		case BLUETOOTH_DISABLED:
			return "BLUETOOTH_DISABLED"; 
		case PLUG_DISCONNECTED:
			return "PLUG_DISCONNECTED"; 
		case PROGRAM_WRONG_KEYBOX:
			return "PROGRAM_WRONG_KEYBOX"; 

		// CONNECT_TIMEOUT (0x21) is matched here before the Bluetooth name codes (0x17 onward).
		// The switch still returns the same text for each.
		case CONNECT_TIMEOUT:
			return "CONNECT_TIMEOUT"; 
		case INVALID_BLUETOOTH_NAME:
			return "INVALID_BLUETOOTH_NAME";
		case BLUETOOTH_NAME_TOO_LONG:
			return "BLUETOOTH_NAME_TOO_LONG";
		case SET_DISCOVERABLE_FAILED:
			return "SET_DISCOVERABLE_FAILED";
		case BLUETOOTH_BOND_FAILED:
			return "BLUETOOTH_BOND_FAILED";
		case BLUETOOTH_SET_PAIRING_CONFIRMATION_FAILED:
			return "BLUETOOTH_SET_PAIRING_CONFIRMATION_FAILED"; 
		case BLUETOOTH_SET_TRUST_FAILED:
			return "BLUETOOTH_SET_TRUST_FAILED"; 
		case BLUETOOTH_REMOVE_BOND_FAILED:
			return "BLUETOOTH_REMOVE_BOND_FAILED"; 
		case BLUETOOTH_SET_PIN_FAILED:
			return "BLUETOOTH_SET_PIN_FAILED"; 
		case INVALID_FIRMWARE_FILE:
			return "INVALID_FIRMWARE_FILE"; 
		case BLUETOOTH_SERVICE_DISCOVERY_FAILED:
			return "BLUETOOTH_SERVICE_DISCOVERY_FAILED"; 

		// Returns names for the two top app offsets, 0x9AFE and 0x9AFF.
		case INTERRUPTED:
			return "INTERRUPTED";
		case UNHANDLED_ERROR:
			return "UNHANDLED_ERROR";


		default:
				// Integer.toHexString adds no "0x" prefix and no zero padding, so 5 becomes "5"
				// and 0x9030 becomes "9030". A negative int is shown as its unsigned 32-bit value,
				// so -1 becomes "FFFFFFFF".
				return Integer.toHexString( errorCode ).toUpperCase();
		}
	}

}
