/*
 * Runs a real MINA server and client over loopback with this codec to check the protocol end to
 * end. Each test calls Connect once on fresh acceptor and connector fields, and the @After method
 * disposes both. One test does the license exchange, recovers the secret and sends encrypted
 * traffic both ways. The others check that a plain message split across two writes is joined, and
 * that a passive server drops a plain command.
 */
package Com.IxreNia.Splash;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import Com.IxreNia.Security.*;
import java.net.*;
import java.util.Base64;
import java.util.concurrent.*;
import java.util.regex.*;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.*;
import org.junit.*;

public class FaceIdProtocolCodecFactoryTest {

	/**
	 * Holds the server's answers, queued by the client handler's I/O thread.
	 */
	private final BlockingQueue<Object> ClientReceived = new LinkedBlockingQueue<>();
	private final NioSocketAcceptor Acceptor = new NioSocketAcceptor();
	private final NioSocketConnector Connector = new NioSocketConnector();

	private IoSession Connect(boolean isPassiveEncryption) throws Exception {
		// Only the server's passive flag changes between tests; the client side is always
		// non-server and non-passive.
		Acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(new FaceIdProtocolCodecFactory(UTF_8, true, isPassiveEncryption)));
		Acceptor.setHandler(new IoHandlerAdapter() {
			public void messageReceived(IoSession session, Object message) {
				// Echoes with a Re prefix so assertions can tell the answer from the request.
				session.write("Re" + message);
			}
		});
		Acceptor.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		Connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(new FaceIdProtocolCodecFactory(UTF_8, false, false)));
		Connector.setHandler(new IoHandlerAdapter() {
			public void messageReceived(IoSession session, Object message) {
				ClientReceived.add(message);
			}
		});
		// Port 0 lets the system pick a free port, which the connector reads back from the
		// acceptor.
		return Connector.connect(Acceptor.getLocalAddress()).awaitUninterruptibly().getSession();
	}

	@After
	public void Close() {
		Connector.dispose();
		Acceptor.dispose();
	}

	@Test
	public void KeyExchangeThenEncryptedBothWays() throws Exception {
		final IoSession Session = Connect(true);
		Session.write("GetLicense()");
		// A passive server is expected to answer GetLicense() with an AKE reply carrying the
		// wrapped key in Base64.
		final Matcher Reply = Pattern.compile("AKE\\(result=\"success\" sn=\"Com.IxreNia.Splash\" key=\"(.+)\"\\)").matcher((String) ClientReceived.poll(5, SECONDS));
		assertTrue(Reply.matches());
		final byte[] Source = Base64.getDecoder().decode(Reply.group(1));
		final SM4 Cipher = new SM4(CipherDirection.Decryption, CipherMode.OFB, PaddingMode.PKCS7);
		Cipher.Initialize(new byte[16], new byte[16]);
		final String SecretKey = new String(Cipher.TransformFinalBlock(Source, 0, Source.length), UTF_8);
		// The recovered secret must be 16 to 32 printable ASCII characters with no spaces.
		assertTrue(SecretKey.matches("[!-~]{16,32}"));
		FaceIdProtocolCodecFactory.setEncoderKey(Session, SecretKey);
		FaceIdProtocolCodecFactory.setDecoderKey(Session, SecretKey);
		// Sent as two separate encrypted frames, yet the server is expected to join them into the
		// one message Hello(a=1).
		Session.write("Hello(");
		Session.write("a=1)");
		assertEquals("ReHello(a=1)", ClientReceived.poll(5, SECONDS));
		Session.write("Bye()");
		assertEquals("ReBye()", ClientReceived.poll(5, SECONDS));
	}

	@Test
	public void PlainMessageOverTwoReads() throws Exception {
		final IoSession Session = Connect(false);
		Session.write("Hello(");
		// The pause makes the halves arrive in separate reads, so the server has to join data from
		// two reads into one message.
		Thread.sleep(300);
		Session.write("a=1)");
		assertEquals("ReHello(a=1)", ClientReceived.poll(5, SECONDS));
	}

	@Test
	public void PassiveServerClosesOnPlainMessage() throws Exception {
		final IoSession Session = Connect(true);
		Session.write("Hello()");
		// With no key exchange first, a passive server is expected to close the connection within
		// five seconds.
		assertTrue(Session.getCloseFuture().awaitUninterruptibly(5000));
	}
}
