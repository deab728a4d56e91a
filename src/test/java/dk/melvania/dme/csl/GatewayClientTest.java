package dk.melvania.dme.csl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import dk.melvania.dme.TestApp;

/** The secure file API of the gateway client started at login (posix-like modes and whence). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GatewayClientTest {
	private static final int READ_ONLY = 0, WRITE_ONLY = 1, CREAT = 64, TRUNC = 512;
	private static final int SEEK_SET = 0, SEEK_CUR = 1, SEEK_END = 2;

	private TestApp app;

	@Before
	public void start() throws Exception {
		app = new TestApp();
	}

	@After
	public void stop() {
		app.close();
	}

	@Test
	public void secureFilesAreWrittenSoughtReadAndCopiedOut() throws Exception {
		app.loggedIn();
		GatewayClient gateway = GatewayClient.getInstance();
		int out = gateway.fileOpen("notes/today.txt", WRITE_ONLY | CREAT | TRUNC);
		assertEquals(11, gateway.fileWrite(out, "hello world".getBytes(), 11));
		assertEquals(11, gateway.fileSize(out));
		assertTrue(gateway.fileClose(out));

		int in = gateway.fileOpen("notes/today.txt", READ_ONLY);
		byte[] buffer = new byte[5];
		assertEquals(6, gateway.fileSeek(in, 6, SEEK_SET));
		assertEquals(5, gateway.fileRead(in, buffer, 5));
		assertEquals("world", new String(buffer));
		assertEquals(2, gateway.fileSeek(in, -9, SEEK_END));
		assertEquals(4, gateway.fileSeek(in, 2, SEEK_CUR));
		assertEquals(-1, gateway.fileWrite(in, buffer, 5));
		assertTrue(gateway.fileClose(in));
		// a closed handle and a missing file
		assertEquals(-1, gateway.fileRead(in, buffer, 5));
		assertFalse(gateway.fileClose(in));
		assertEquals(-1, gateway.fileOpen("notes/missing.txt", READ_ONLY));

		// out of the secure storage, as an attachment is exported
		File plain = new File(app.context.getCacheDir(), "today.txt");
		gateway.copyFileFromSecureStorage("notes/today.txt", plain.getPath());
		assertEquals("hello world", new String(Files.readAllBytes(plain.toPath())));
	}
}
