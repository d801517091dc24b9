/*
 * Wraps Bouncy Castle's SM4 engine in OFB mode with PKCS7 padding behind a key-and-IV setup call
 * and a one-shot transform. Initialize must run before TransformFinalBlock, and since each
 * transform ends in doFinal, every message starts from the same cipher state.
 */
package Com.IxreNia.Security;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.OFBBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

// OFB and PKCS7 are the only mode and padding
public class SM4 implements Closeable {

	/**
	 * Only the direction is kept; the mode and padding arguments do not change the cipher built
	 * below.
	 */
	public SM4(CipherDirection direction, CipherMode mode, PaddingMode padding) {
		Direction = direction;
	}

	public void Initialize(byte[] key, byte[] iv) {
		// The flag decides whether padding is added or stripped; OFB itself always runs the engine
		// forward.
		Cipher.init(Direction == CipherDirection.Encryption, new ParametersWithIV(new KeyParameter(key), iv));
	}

	// doFinal resets the cipher to the key and IV of Initialize
	public byte[] TransformFinalBlock(byte[] source, int offset, int count) throws IOException {
		final byte[] Target = new byte[Cipher.getOutputSize(count)];
		final int Length = Cipher.processBytes(source, offset, count, Target, 0);
		try {
			// Trims the buffer to the real length: 12 bytes encrypt to 16, and 16 bytes to 32
			// because PKCS7 adds a full block; bad padding on decryption surfaces as IOException.
			return Arrays.copyOf(Target, Length + Cipher.doFinal(Target, Length));
		} catch (InvalidCipherTextException e) {
			throw new IOException(e);
		}
	}

	public void close() {
		Cipher.reset();
	}

	private final CipherDirection Direction;
	private final PaddedBufferedBlockCipher Cipher = new PaddedBufferedBlockCipher(new OFBBlockCipher(new SM4Engine(), 128), new PKCS7Padding());
}
