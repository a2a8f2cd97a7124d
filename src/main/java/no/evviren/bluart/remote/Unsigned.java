/*
 * Writes and reads unsigned 8-, 16- and 32-bit values in little-endian order at an offset in a
 * byte array, without bounds checks.
 */
package no.evviren.bluart.remote;

public class Unsigned {
	public static void fromByte(byte[] buffer, int location, short value) {
		buffer[location] = (byte)(value & 0xff);
	}
	
	public static void fromShort(byte[] buffer, int location, int value) {
		buffer[location] = (byte)(value & 0xff);
		// Only the low 16 bits are kept; higher bits are dropped.
		buffer[location+1] = (byte)((value & 0xff00) >> 8);
	}

	public static void fromInteger(byte[] buffer, int location, long value) {
		buffer[location] = (byte)(value & 0xff);
		buffer[location+1] = (byte)((value & 0xff00) >> 8);
		buffer[location+2] = (byte)((value & 0xff0000) >> 16);
		// The long mask 0xff000000 stays positive, so the shift yields the top byte.
		buffer[location+3] = (byte)((value & 0xff000000) >> 24);
	}

	public static short toByte(byte[] buffer, int location) {
	        return (short) (buffer[location] & 0xff);
	}
	
	public static int toShort(byte[] buffer, int location) {
	        final int unsignedByte0 = buffer[location] & 0xff;
	        final int unsignedByte1 = buffer[location + 1] & 0xff;
	        // Result ranges from 0 to 65535.
	        return (unsignedByte1 << 8) | unsignedByte0;
	}
	
	public static long toInteger(byte[] buffer, int location) {
	        final int unsignedByte0 = buffer[location] & 0xff;
	        final int unsignedByte1 = buffer[location + 1] & 0xff;
	        final int unsignedByte2 = buffer[location + 2] & 0xff;
	        final int unsignedByte3 = buffer[location + 3] & 0xff;

	        // The int goes negative when the top byte is 0x80 or more; the long mask restores the
	        // unsigned value, e.g. 00 00 00 80 gives 2147483648.
	        return ((unsignedByte3 << 24) | (unsignedByte2 << 16) |
	          (unsignedByte1 << 8) | unsignedByte0) & 0xffffffffL;
	}
}
