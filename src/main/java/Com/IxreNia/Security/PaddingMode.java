/*
 * Names the padding SM4's constructor takes; PKCS7 is its one value.
 */
package Com.IxreNia.Security;

public enum PaddingMode {
	PKCS7
}
