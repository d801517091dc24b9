/*
 * Small helpers: the null-or-empty test the encoder uses to decide on encryption, and a four-byte
 * integer read.
 */
package Com.IxreNia.Security;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Utils {

	public static boolean IsNullOrEmpty(String value) {
		return value == null || value.isEmpty();
	}

	public static int ToInt32(byte[] source, int offset, ByteOrder order) {
		return ByteBuffer.wrap(source, offset, 4).order(order).getInt();
	}
}
