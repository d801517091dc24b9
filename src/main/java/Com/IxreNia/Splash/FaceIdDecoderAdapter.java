/*
 * Decodes text commands whose final received byte is ')' from an Apache MINA session, keeping the
 * secret key, cached decryptor and a partial-message buffer as session attributes. On the server,
 * data before a key is set is read as plain text, and a "GetLicense(" message triggers DoLicense.
 * DoLicense makes a random key, sends it SM4-encrypted in an "AKE(...)" reply and installs it.
 * After that, input arrives as 4-byte big-endian length-prefixed SM4 frames handled by doDecode
 * through the cumulative decoder. On the client, each chunk is passed through Xor64Codec once a
 * key exists. dispose releases the per-session state.
 */
package Com.IxreNia.Splash;

import Com.IxreNia.Security.Base64;
import Com.IxreNia.Security.CipherDirection;
import Com.IxreNia.Security.CipherMode;
import Com.IxreNia.Security.PaddingMode;
import Com.IxreNia.Security.SM3;
import Com.IxreNia.Security.SM4;
import Com.IxreNia.Security.Utils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.AttributeKey;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class FaceIdDecoderAdapter extends CumulativeProtocolDecoder {

	public FaceIdDecoderAdapter(Charset charset, boolean isServer, boolean isPassiveEncryption) {
		CodePage = charset;
		IsServer = isServer;
		IsPassiveEncryption = isPassiveEncryption;
	}

	@Override
	public void decode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
		// The key is read on every call, so once DoLicense stores it the server switches from
		// plain-text mode to the length-prefixed framed mode.
		final String SecretKey = (String) session.getAttribute(KEY_SECRETKEY);
		if (IsServer) {
			if (Utils.IsNullOrEmpty(SecretKey)) {
				final int size = in.remaining();
				if (size > 0) {
					final byte[] Source = new byte[size];
					in.get(Source);

					final ByteArrayOutputStream MemoryStream = getMemoryStream(session);
					// A message counts as complete only when the last byte of the current chunk is
					// ')'; otherwise the bytes are buffered and joined with later chunks.
					if (Source[Source.length - 1] == ')') {
						String Message;
						if (MemoryStream.size() == 0)
							Message = new String(Source, CodePage);
						else {
							MemoryStream.write(Source);
							Message = new String(MemoryStream.toByteArray(), CodePage);
							MemoryStream.reset();
						}
						// Any other complete message closes the session when passive encryption is
						// required, and is otherwise passed on as plain text.
						if (Message.startsWith("GetLicense(")) {
							DoLicense(session, Message);
						} else if (IsPassiveEncryption)
							session.closeNow();
						else
							out.write(Message);
					} else
						MemoryStream.write(Source);
				}
			} else
				super.decode(session, in, out);
		} else {
			final int size = in.remaining();
			if (size > 0) {
				byte[] Source = new byte[size];
				in.get(Source);
				if (!Utils.IsNullOrEmpty(SecretKey)) {
					// Only the first call builds the decryptor; later chunks reuse the cached
					// instance from the session.
					final Xor64Codec Decryptor = (Xor64Codec) getDecryptor(session, SecretKey);
					Source = Decryptor.Transform(Source, 0, size);
				}

				final ByteArrayOutputStream MemoryStream = getMemoryStream(session);
				if (Source[Source.length - 1] == ')') {
					if (MemoryStream.size() == 0)
						out.write(new String(Source, CodePage));
					else {
						MemoryStream.write(Source);
						out.write(new String(MemoryStream.toByteArray(), CodePage));
						MemoryStream.reset();
					}
				} else
					MemoryStream.write(Source);
			}
		}
	}

	protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
		if (in.remaining() >= 4) {
			in.mark();
			byte[] SizeByteArray = new byte[4];
			in.get(SizeByteArray);
			// For example, prefix bytes 00 00 01 00 give Size 256, so 256 more bytes must be
			// present before the frame is read.
			final int Size = Utils.ToInt32(SizeByteArray, 0, ByteOrder.BIG_ENDIAN);
			// A zero-length frame consumes only its prefix; returning hasRemaining() makes the
			// cumulative decoder call again while bytes are left.
			if (Size == 0)
				return in.hasRemaining();
			// On a short frame, reset rewinds to the mark so the prefix is read again, and
			// returning false makes the base class wait for more data.
			if (in.remaining() >= Size) {
				byte[] Source = new byte[Size];
				in.get(Source);

				final String SecretKey = (String) session.getAttribute(KEY_SECRETKEY);
				final SM4 Decryptor = (SM4) getDecryptor(session, SecretKey);
				Source = Decryptor.TransformFinalBlock(Source, 0, Size);
				final ByteArrayOutputStream MemoryStream = getMemoryStream(session);
				if (Source[Source.length - 1] == ')') {
					if (MemoryStream.size() == 0)
						out.write(new String(Source, CodePage));
					else {
						MemoryStream.write(Source);
						out.write(new String(MemoryStream.toByteArray(), CodePage));
						MemoryStream.reset();
					}
				} else
					MemoryStream.write(Source);
				return in.hasRemaining();
			} else
				in.reset();
		}
		return false;
	}

	public void dispose(IoSession session) throws Exception {
		// The cast requires every stored decryptor, SM4 or Xor64Codec, to be Closeable.
		final Closeable Decryptor = (Closeable) session.getAttribute(KEY_DECRYPTOR);
		if (Decryptor != null)
			Decryptor.close();
		session.removeAttribute(KEY_DECRYPTOR);
		session.removeAttribute(KEY_SECRETKEY);
		final ByteArrayOutputStream MemoryStream = (ByteArrayOutputStream) session.getAttribute(KEY_MEMORYSTREAM);
		if (MemoryStream != null)
			MemoryStream.close();
		session.removeAttribute(KEY_MEMORYSTREAM);
	}

	private Object getDecryptor(IoSession session, String secretKey) throws IOException {
		Object Decryptor = session.getAttribute(KEY_DECRYPTOR);
		// Once a decryptor is cached, the secretKey argument is ignored, so a later key change
		// does not replace it.
		if (Decryptor == null && !Utils.IsNullOrEmpty(secretKey)) {
			if (IsServer) {
				Decryptor = new SM4(CipherDirection.Decryption, CipherMode.OFB, PaddingMode.PKCS7);
				// The 32 derived bytes are split into the first 16 as the SM4 key and the last 16
				// as the IV.
				final byte[] DerivedVector = SM3.KDF(secretKey.getBytes("UTF-8"), 32);
				((SM4) Decryptor).Initialize(
						Arrays.copyOfRange(DerivedVector, 0, 16),
						Arrays.copyOfRange(DerivedVector, 16, 32));

			} else
				Decryptor = new Xor64Codec(secretKey);
			session.setAttribute(KEY_DECRYPTOR, Decryptor);
		}
		return Decryptor;
	}

	private ByteArrayOutputStream getMemoryStream(IoSession session) {
		ByteArrayOutputStream MemoryStream = (ByteArrayOutputStream) session.getAttribute(KEY_MEMORYSTREAM);
		if (MemoryStream == null) {
			// 2048 is only the starting capacity; the stream grows for longer partial messages.
			MemoryStream = new ByteArrayOutputStream(2048);
			session.setAttribute(KEY_MEMORYSTREAM, MemoryStream);
		}

		return MemoryStream;
	}

	public Charset getCharset() {
		return CodePage;
	}
	
	public boolean getIsServer() {
		return IsServer;
	}
	
	public boolean getIsPassiveEncryption() {
		return IsPassiveEncryption;
	}

	public static void setSecretKey(IoSession session, String key) {
		session.setAttribute(KEY_SECRETKEY, key);
	}

	public static String getSecretKey(IoSession session) {
		return (String) session.getAttribute(KEY_SECRETKEY);
	}

	private void DoLicense(IoSession session, String message) throws UnsupportedEncodingException, IOException, InterruptedException {
		final Random random = new SecureRandom();
		final int Length = 16 + random.nextInt(17);	// 随机生成16~32长度的字符串
		StringBuilder sb = new StringBuilder(Length);
		for (int i = 0; i < Length; i++)
			sb.append((char) (33 + random.nextInt(94)));	// 生成33~126范围内的字符
		final String SecretKey = sb.toString();

		String Command;

		// try-with-resources closes the one-off encryption cipher once the reply has been written.
		try (final SM4 cipher = new SM4(CipherDirection.Encryption, CipherMode.OFB, PaddingMode.PKCS7)) {
			cipher.Initialize(AKE_KEY, AKE_IV);
			final byte[] Source = SecretKey.getBytes("UTF-8");
			Command = "AKE(result=\"success\" sn=\"Com.IxreNia.Splash\" key=\""
					+ Base64.Encode(cipher.TransformFinalBlock(Source, 0, Source.length)) + "\")";
			session.write(Command);
		}

		// The new key is installed for both directions only after the AKE reply has been queued.
		FaceIdProtocolCodecFactory.setEncoderKey(session, SecretKey);
		FaceIdProtocolCodecFactory.setDecoderKey(session, SecretKey);
	}

	/**
	 * These keys are scoped to this class, so each session holds its own key, decryptor and
	 * buffer.
	 */
	private final static AttributeKey KEY_DECRYPTOR = new AttributeKey(FaceIdDecoderAdapter.class, "Decryptor");
	private final static AttributeKey KEY_SECRETKEY = new AttributeKey(FaceIdDecoderAdapter.class, "SecretKey");
	private final static AttributeKey KEY_MEMORYSTREAM = new AttributeKey(FaceIdDecoderAdapter.class, "MemoryStream");
	private final Charset CodePage;
	private final boolean IsServer;
	private final boolean IsPassiveEncryption;

	private final static byte[] AKE_KEY = new byte[16];
	private final static byte[] AKE_IV = new byte[16];
}
