// Example: the codec between a MINA server and client
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;

import Com.IxreNia.Security.*;
import Com.IxreNia.Splash.FaceIdProtocolCodecFactory;
import java.net.*;
import java.util.Base64;
import java.util.concurrent.*;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.*;

public class FaceIdExample {

	public static void main(String[] args) throws Exception {
		final NioSocketAcceptor Acceptor = new NioSocketAcceptor();
		// Server codec: isServer and isPassiveEncryption are both true, while the client's codec
		// below has both false.
		Acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(new FaceIdProtocolCodecFactory(UTF_8, true, true)));
		Acceptor.setHandler(new IoHandlerAdapter() {
			public void messageReceived(IoSession session, Object message) {
				System.out.println("server received: " + message);
				// Every decoded message gets an answer, which the client's queue collects.
				session.write("Answer(" + message + ")");
			}
		});
		Acceptor.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));

		// Filled by the connector's I/O thread and drained by main with a timeout, so a missing
		// answer yields null rather than a hang.
		final BlockingQueue<Object> Answers = new LinkedBlockingQueue<>();
		final NioSocketConnector Connector = new NioSocketConnector();
		Connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(new FaceIdProtocolCodecFactory(UTF_8, false, false)));
		Connector.setHandler(new IoHandlerAdapter() {
			public void messageReceived(IoSession session, Object message) {
				Answers.add(message);
			}
		});
		// Blocks until the connection is up; this session's encoder starts in plain text because
		// no key is set yet.
		final IoSession Session = Connector.connect(Acceptor.getLocalAddress()).awaitUninterruptibly().getSession();
		Session.write("GetLicense()");
		// Waits up to five seconds; a null here makes the regex step below throw.
		final String Reply = (String) Answers.poll(5, SECONDS);
		System.out.println("client received: " + Reply);
		// Keeps only the quoted value from the reply's closing key="...") part, then decodes it
		// from Base64.
		final byte[] Source = Base64.getDecoder().decode(Reply.replaceAll(".* key=\"(.*)\"\\)", "$1"));
		final SM4 Cipher = new SM4(CipherDirection.Decryption, CipherMode.OFB, PaddingMode.PKCS7);
		Cipher.Initialize(new byte[16], new byte[16]);
		// Decrypting with SM4-OFB under the given key and IV recovers the session secret as UTF-8
		// text.
		final String SecretKey = new String(Cipher.TransformFinalBlock(Source, 0, Source.length), UTF_8);
		// Both directions are set before any further write, so the first argument already goes out
		// encrypted.
		FaceIdProtocolCodecFactory.setEncoderKey(Session, SecretKey);
		FaceIdProtocolCodecFactory.setDecoderKey(Session, SecretKey);
		// Sends each command-line argument in turn and prints its answer, or null if none came
		// within five seconds.
		for (final String Message : args) {
			Session.write(Message);
			System.out.println("client received: " + Answers.poll(5, SECONDS));
		}
		// Disposing stops the I/O threads so the JVM can exit.
		Connector.dispose();
		Acceptor.dispose();
	}
}
