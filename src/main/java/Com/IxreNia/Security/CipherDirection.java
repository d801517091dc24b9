/*
 * Tells SM4 whether Initialize sets its cipher to encrypt or decrypt.
 */
package Com.IxreNia.Security;

public enum CipherDirection {
	Encryption, Decryption
}
