/*
 * Turns outgoing messages into bytes for a MINA session: plain text until a secret key is stored
 * on the session, encrypted after that. The encryptor is built on the first encrypted write and
 * cached in a session attribute, so later writes reuse its state. The server side XORs with a
 * running key stream, while the client side sends SM4 frames, each prefixed by its length. dispose
 * closes the encryptor and clears both attributes.
 */
package Com.IxreNia.Splash;

import Com.IxreNia.Security.CipherDirection;
import Com.IxreNia.Security.CipherMode;
import Com.IxreNia.Security.PaddingMode;
import Com.IxreNia.Security.SM3;
import Com.IxreNia.Security.SM4;
import Com.IxreNia.Security.Utils;

import java.io.Closeable;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.AttributeKey;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class FaceIdEncoderAdapter extends ProtocolEncoderAdapter {

	public FaceIdEncoderAdapter(Charset charset, boolean isServer) {
		CodePage = charset;
		IsServer = isServer;
	}

	@Override
	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
		byte[] Source = message.toString().getBytes(CodePage);
		final String SecretKey = (String) session.getAttribute(KEY_SECRETKEY);
		// With no key, or an empty one, the text bytes go out unchanged.
		if (!Utils.IsNullOrEmpty(SecretKey)) {
			Object Encryptor = session.getAttribute(KEY_ENCRYPTOR);
			// Built once per session, so a key stored later is not used while this cached
			// encryptor remains.
			if (Encryptor == null) {
				if (IsServer)
					Encryptor = new Xor64Codec(SecretKey);
				else {
					Encryptor = new SM4(CipherDirection.Encryption, CipherMode.OFB, PaddingMode.PKCS7);
					// The 32 derived bytes split into a 16-byte key and a 16-byte IV.
					final byte[] DerivedVector = SM3.KDF(SecretKey.getBytes("UTF-8"), 32);
					((SM4) Encryptor).Initialize(Arrays.copyOfRange(DerivedVector, 0, 16), Arrays.copyOfRange(DerivedVector, 16, 32));
				}
				session.setAttribute(KEY_ENCRYPTOR, Encryptor);
			}
			if (IsServer)
				Source = ((Xor64Codec) Encryptor).Transform(Source, 0, Source.length);
			else {
				final byte[] Frame = ((SM4) Encryptor).TransformFinalBlock(Source, 0, Source.length);
				// The prefix lets the reader find where each frame ends: a 12-byte message
				// encrypts to 16 bytes and goes out as 20.
				Source = IoBuffer.allocate(4 + Frame.length).putInt(Frame.length).put(Frame).array();
			}
		}
		out.write(IoBuffer.wrap(Source));
	}

	@Override
	public void dispose(IoSession session) throws Exception {
		// Both encryptor kinds implement Closeable, so one cast covers the server and client
		// sides.
		final Closeable Encryptor = (Closeable) session.getAttribute(KEY_ENCRYPTOR);
		if (Encryptor != null)
			Encryptor.close();
		session.removeAttribute(KEY_ENCRYPTOR);
		session.removeAttribute(KEY_SECRETKEY);
	}

	public static void setSecretKey(IoSession session, String key) {
		session.setAttribute(KEY_SECRETKEY, key);
	}

	private final static AttributeKey KEY_ENCRYPTOR = new AttributeKey(FaceIdEncoderAdapter.class, "Encryptor");
	private final static AttributeKey KEY_SECRETKEY = new AttributeKey(FaceIdEncoderAdapter.class, "SecretKey");
	private final Charset CodePage;
	private final boolean IsServer;
}
