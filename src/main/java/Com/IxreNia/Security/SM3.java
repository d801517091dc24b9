/*
 * Stretches a secret byte string into klen bytes of key material through Bouncy Castle's KDF2
 * driven by SM3.
 */
package Com.IxreNia.Security;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.generators.KDF2BytesGenerator;
import org.bouncycastle.crypto.params.KDFParameters;

public class SM3 {

	// SM2's key derivation, KDF2 over SM3
	public static byte[] KDF(byte[] z, int klen) {
		final KDF2BytesGenerator Generator = new KDF2BytesGenerator(new SM3Digest());
		// No shared info is passed, so the output depends only on z and klen.
		Generator.init(new KDFParameters(z, null));
		final byte[] Result = new byte[klen];
		Generator.generateBytes(Result, 0, klen);
		return Result;
	}
}
