/*
 * Wraps the JDK's standard Base64 encoder to turn bytes into text.
 */
package Com.IxreNia.Security;

public class Base64 {

	public static String Encode(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}
}
