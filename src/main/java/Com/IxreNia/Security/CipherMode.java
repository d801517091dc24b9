/*
 * Names the block mode SM4's constructor takes; OFB is its one value.
 */
package Com.IxreNia.Security;

public enum CipherMode {
	OFB
}
