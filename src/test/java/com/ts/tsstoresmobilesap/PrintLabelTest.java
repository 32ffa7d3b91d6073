/*
 * Checks that label text given to the bridge reaches the Bluetooth printer byte for byte, both
 * through explicit open, print and close calls and through the one-shot asynchronous call. The
 * printed helper reads what Robolectric collected from the socket for the printer's MAC and
 * serial-port UUID. It polls because the bytes may arrive after the bridge call returns.
 */
package com.ts.tsstoresmobilesap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The printer is a Bluetooth device: Robolectric lets the test read its end of the socket. */
@RunWith(RobolectricTestRunner.class)
public class PrintLabelTest {
    private static final String PRINTER = "00:11:22:33:44:55";
    private static final String LABEL1 = "! 0 200 200 88 1\r\nT 0 2 10 3 ORIGINAL\r\nFORM\r\nPRINT\r\n";
    private static final String LABEL2 = "! 0 200 200 88 1\r\nT 0 5 136 46 10.02\r\nFORM\r\nPRINT\r\n";

    private TsStoresMobileActivity.JavaScriptInterface bridge;

    @Before
    public void start() {
        bridge = Launch.bridge(Launch.start().get());
    }

    /** What the printer received, waiting up to ten seconds for the given length. */
    private static String printed(int length) throws Exception {
        InputStream printer = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PRINTER)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")))
                .getOutputStreamSink();
        long end = System.currentTimeMillis() + 10_000;
        while (printer.available() < length && System.currentTimeMillis() < end)
            Thread.sleep(50);
        // Reads whatever has arrived, so after a timeout the assertion shows the partial output.
        byte[] received = new byte[printer.available()];
        printer.read(received);
        return new String(received, StandardCharsets.UTF_8);
    }

    @Test
    public void labelsReachTheOpenPrinterInOrder() throws Exception {
        // Prints made before opening and after closing must return false and send nothing, since
        // only the two labels in between may reach the printer.
        assertFalse(bridge.printJs(LABEL1));
        assertTrue(bridge.openPrinterJs(PRINTER));
        assertTrue(bridge.printJs(LABEL1));
        assertTrue(bridge.printJs(LABEL2));
        assertTrue(bridge.closePrinterJs());
        assertFalse(bridge.printJs(LABEL1));
        // String length serves as the byte count because both labels are ASCII.
        assertEquals(LABEL1 + LABEL2, printed((LABEL1 + LABEL2).length()));
    }

    @Test
    public void printAsyncOpensWritesAndClosesOnItsOwn() throws Exception {
        assertTrue(bridge.printAsyncJs(LABEL1, PRINTER));
        assertEquals(LABEL1, printed(LABEL1.length()));
    }
}
