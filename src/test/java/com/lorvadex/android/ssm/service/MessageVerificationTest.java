package com.lorvadex.android.ssm.service;

import static com.lorvadex.android.ssm.service.RunningService.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

/**
 * Key pairs are made once for the class. The server key signs the genuine messages, and the forger
 * key's certificate is never given to the service.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageVerificationTest {

	private static final String MESSAGE = "register space";

	private static KeyStore.PrivateKeyEntry server;
	private static KeyStore.PrivateKeyEntry forger;

	/** Key pairs with self-signed certificates, made by the JDK's keytool. */
	@BeforeClass
	public static void makeKeys() throws Exception {
		File dir = Files.createTempDirectory("keys").toFile();
		server = keyPair(dir, "server");
		forger = keyPair(dir, "forger");
	}

	private static KeyStore.PrivateKeyEntry keyPair(File dir, String alias) throws Exception {
		File store = new File(dir, alias + ".p12");
		// keytool from the running JDK writes a PKCS12 store holding a 2048-bit RSA key and a
		// self-signed certificate valid for 2 days. The store and the key share one password.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + alias, "-validity", "2",
				"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret")
				.inheritIO().start();
		// A non-zero exit fails setup here, before the store file is opened.
		assertEquals(0, keytool.waitFor());
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store)) {
			keyStore.load(in, "secret".toCharArray());
		}
		return (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias,
				new KeyStore.PasswordProtection("secret".toCharArray()));
	}

	private static String certificate(KeyStore.PrivateKeyEntry entry) throws Exception {
		// This is PEM form: MIME Base64 with line breaks, between the BEGIN and END markers.
		return "-----BEGIN CERTIFICATE-----\n"
				+ Base64.getMimeEncoder().encodeToString(entry.getCertificate().getEncoded())
				+ "\n-----END CERTIFICATE-----\n";
	}

	private static String sign(KeyStore.PrivateKeyEntry entry, String message) throws Exception {
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign((PrivateKey) entry.getPrivateKey());
		signature.update(message.getBytes(StandardCharsets.UTF_8));
		// The signature is sent as plain Base64 with no line breaks.
		return Base64.getEncoder().encodeToString(signature.sign());
	}

	@Test
	public void messagingServiceMessagesVerifyAgainstTheInstalledCertificate() throws Exception {
		RunningService host = new RunningService();
		String signed = sign(server, MESSAGE);

		// Before any certificate is given, a correctly signed message returns -2.
		assertEquals(-2, (int) call(() -> host.binder.addSpaceAlias(MESSAGE, signed, true)));
		// Giving the server's certificate here is what the later calls are checked against.
		assertTrue(call(() -> host.binder.isPackageProtected(certificate(server))));

		assertEquals(0, (int) call(() -> host.binder.addSpaceAlias(MESSAGE, signed, true)));
		// For a good signature, the boolean argument does not change the result.
		assertEquals(0, (int) call(() -> host.binder.addSpaceAlias(MESSAGE, signed, false)));
		// A signature from another key and a message other than the one signed both return -1.
		assertEquals(-1, (int) call(() -> host.binder.addSpaceAlias(MESSAGE, sign(forger, MESSAGE), true)));
		assertEquals(-1, (int) call(() -> host.binder.addSpaceAlias("other message", signed, false)));
	}

	@Test
	public void serverCertificatesHoldForTheirOwnSpaceOnly() throws Exception {
		RunningService host = new RunningService();
		int space = call(() -> host.binder.getSpaceUser("Work", 0)).getIdentifier();
		int other = call(() -> host.binder.getSpaceUser("Home", 0)).getIdentifier();
		String signed = sign(server, MESSAGE);

		// The certificate is given for this space only.
		assertTrue(call(() -> host.binder.hasPackageAccess(certificate(server), space)));

		// Only the space that was given the certificate becomes visible.
		assertTrue(call(() -> host.binder.isSpaceVisible(space)));
		assertFalse(call(() -> host.binder.isSpaceVisible(other)));
		assertEquals(0, (int) call(() -> host.binder.registerPackage(MESSAGE, signed, true, space)));
		assertEquals(0, (int) call(() -> host.binder.registerPackage(MESSAGE, signed, false, space)));
		assertEquals(-1, (int) call(() -> host.binder.registerPackage(MESSAGE, sign(forger, MESSAGE), true, space)));
		// The other space never got a certificate, so the same signed message returns -2 there.
		assertEquals(-2, (int) call(() -> host.binder.registerPackage(MESSAGE, signed, true, other)));
	}
}
