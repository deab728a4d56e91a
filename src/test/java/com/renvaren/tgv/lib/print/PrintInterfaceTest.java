package com.renvaren.tgv.lib.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.renvaren.tgv.lib.TGVCommandResult;
import com.renvaren.tgv.lib.app.TGVApp;

import dk.melvania.stubs.natives.tgv.TGVEngine;
import dk.melvania.stubs.printer.NetworkPrinter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrintInterfaceTest {
	private static final String MAKE_MODEL = "HP LaserJet 400";
	private static final String DEVICE_ID = "MFG:HP;MDL:LaserJet 400;CMD:PCL,PJL,POSTSCRIPT;";

	private PrintInterface.PrinterInfo[] printers;
	private boolean searched;
	private Integer printResult;

	private final PrintInterfaceEventAdapter listener = new PrintInterfaceEventAdapter() {
		@Override
		public void onSearchForPrintersComplete(PrintInterface.PrinterInfo[] found) {
			printers = found;
			searched = true;
		}

		@Override
		public void onPrintComplete(int result) {
			printResult = result;
		}
	};

	@Before
	public void resetEngine() {
		TGVEngine.reset();
	}

	@Test
	public void printSendsThePageToThePrintersRawPort() throws Exception {
		try (NetworkPrinter printer = new NetworkPrinter("127.0.0.1", "lp1", MAKE_MODEL, DEVICE_ID)) {
			System.setProperty("snmp.port", String.valueOf(printer.snmpPort()));
			Context context = RuntimeEnvironment.getApplication();
			String spoolDir = context.getDir("spool", Context.MODE_PRIVATE).getAbsolutePath();
			File document = new File(context.getCacheDir(), "report.docx");
			try (FileOutputStream out = new FileOutputStream(document)) {
				out.write("report".getBytes(StandardCharsets.US_ASCII));
			}
			assertEquals(TGVCommandResult.COMMAND_QUEUED, TGVApp.getInstance().start("", document.getAbsolutePath(), context));
			shadowOf(Looper.getMainLooper()).idle();
			PrintInterface printInterface = new PrintInterface(context, spoolDir);

			// the raw port comes from the printer's own answer to the search
			printInterface.setListener(listener);
			printInterface.search("127.0.0.1");
			waitFor(() -> searched);
			printInterface.setListener(listener);
			assertEquals(0, printInterface.print(new int[] {1}, 2, printers[0].identifier, false,
					printers[0].emulation, 100, spoolDir));
			waitFor(() -> printResult != null);

			assertEquals(Integer.valueOf(0), printResult);
			byte[] job = printer.takeJob(5000);
			assertNotNull(job);
			String text = new String(job, StandardCharsets.ISO_8859_1);
			assertTrue(text.startsWith("\u001B%-12345X@PJL\r\n@PJL JOB"));
			// LaserJet PCL: the printer makes the two copies, the page is sent once
			assertTrue(text.contains("@PJL SET COPIES=2\r\n"));
			String[] parts = text.split("@PJL ENTER LANGUAGE=JPEG\r\n", -1);
			assertEquals(2, parts.length);
			assertTrue(parts[1].startsWith("\u00FF\u00D8") && parts[1].endsWith("\u00FF\u00D9"));
		}
	}

	@Test
	public void searchReportsThePrinterThatAnswersAtTheAddressOnly() throws Exception {
		try (NetworkPrinter printer = new NetworkPrinter("127.0.0.1", "lp1", MAKE_MODEL, DEVICE_ID)) {
			System.setProperty("snmp.port", String.valueOf(printer.snmpPort()));
			Context context = RuntimeEnvironment.getApplication();
			PrintInterface printInterface = new PrintInterface(context, context.getCacheDir().getAbsolutePath());

			printInterface.setListener(listener);
			printInterface.search("127.0.0.1");
			waitFor(() -> searched);
			assertEquals(1, printers.length);
			assertEquals("127.0.0.1@" + MAKE_MODEL, printers[0].identifier);
			assertEquals("lp1", printers[0].name);
			assertEquals(2, printers[0].emulation);
			assertFalse(printers[0].colour);

			// nothing answers at another address
			searched = false;
			printInterface.setListener(listener);
			printInterface.search("127.0.0.2");
			waitFor(() -> searched);
			assertNull(printers);
		}
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue("timed out", done.getAsBoolean());
	}
}
