/*
 * Pairs one encoder and one decoder for a MINA codec filter and hands the same instances to every
 * session, so per-session state lives in session attributes. isServer goes to both;
 * isPassiveEncryption goes only to the decoder. The two static setters store the secret for each
 * direction separately, and both are needed before traffic is encrypted both ways.
 */
package Com.IxreNia.Splash;

import java.nio.charset.Charset;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

public class FaceIdProtocolCodecFactory implements ProtocolCodecFactory {

	public FaceIdProtocolCodecFactory(Charset charset, boolean isServer, boolean isPassiveEncryption) {
		Encoder = new FaceIdEncoderAdapter(charset, isServer);
		Decoder = new FaceIdDecoderAdapter(charset, isServer, isPassiveEncryption);
	}

	public ProtocolEncoder getEncoder(IoSession session) {
		return Encoder;
	}

	public ProtocolDecoder getDecoder(IoSession session) {
		return Decoder;
	}

	public static void setEncoderKey(IoSession session, String key) {
		FaceIdEncoderAdapter.setSecretKey(session, key);
	}

	public static void setDecoderKey(IoSession session, String key) {
		FaceIdDecoderAdapter.setSecretKey(session, key);
	}

	private final FaceIdEncoderAdapter Encoder;
	private final FaceIdDecoderAdapter Decoder;
}
