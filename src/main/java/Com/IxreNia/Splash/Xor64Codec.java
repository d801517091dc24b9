package Com.IxreNia.Splash;

import Com.IxreNia.Security.SM3;

import java.io.Closeable;
import java.nio.charset.StandardCharsets;

// XOR with a 64-byte key stream that repeats; the position carries on from call to call
public class Xor64Codec implements Closeable {

	public Xor64Codec(String secretKey) {
		KeyStream = SM3.KDF(secretKey.getBytes(StandardCharsets.UTF_8), 64);
	}

	public byte[] Transform(byte[] source, int offset, int count) {
		final byte[] Target = new byte[count];
		for (int i = 0; i < count; i++, Position = (Position + 1) % 64)
			Target[i] = (byte) (source[offset + i] ^ KeyStream[Position]);
		return Target;
	}

	public void close() {
		Position = 0;
	}

	private final byte[] KeyStream;
	private int Position;
}
