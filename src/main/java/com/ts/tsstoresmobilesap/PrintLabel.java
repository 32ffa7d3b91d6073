/*
 * Sends CPCL print jobs to a Bluetooth printer through the Zebra SDK. There are two ways to send.
 * sendCpclOverBluetooth opens, writes and closes its own connection on a background thread.
 * openPrinter, writeCpl and closePrinter instead share one connection held in a field and are
 * meant to be called in that order. testSingola only builds a sample label program as a string.
 */
package com.ts.tsstoresmobilesap;

import android.os.Looper;

import com.zebra.sdk.comm.BluetoothConnectionInsecure;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;

import java.util.Calendar;

public class PrintLabel {
    /**
     * Shared by openPrinter, writeCpl and closePrinter; null means no connection has been created
     * yet or closePrinter has cleared it.
     */
    Connection thePrinterConn = null;

    public void sendCpclOverBluetooth(final String theBtMacAddress, final String testo) {
        // The work runs on a new thread so the Bluetooth open, retries and sleeps do not block the
        // caller; the method returns before any data is sent and reports no result.
        new Thread(new Runnable() {
            public void run() {

                try {

                    Connection btConnection = new BluetoothConnectionInsecure(theBtMacAddress);
                    // Gives this worker thread a Looper; the quit call after closing ends it on
                    // the success path.
                    Looper.prepare();
                    try {
                        btConnection.open();
                        System.out.println("open" + Calendar.getInstance().getTimeInMillis());
                    } catch (ConnectionException e) {
                        // After a failed open it waits 6 seconds and retries, then once more after
                        // another 6 seconds. A third failure goes to the outer catch, which only
                        // prints it, so there are at most three attempts and about 12 seconds of
                        // waiting.
                        System.out.println("sleep");
                        try {
                            Thread.sleep(6000);
                            btConnection.open();
                        } catch (ConnectionException e1) {
                            System.out.println("sleep2");
                            Thread.sleep(6000);
                            btConnection.open();
                        }

                    }
                    // The text is turned into bytes with the platform default charset.
                    btConnection.write(testo.getBytes());
                    // Keeps the link open for one second after write returns, before close drops
                    // it.
                    Thread.sleep(1000);
                    btConnection.close();
                    System.out.println("close" + Calendar.getInstance().getTimeInMillis());
                    Looper.myLooper().quit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Needs a prior successful openPrinter; with no connection the write throws, the exception is
     * caught and false is returned. Each successful call also blocks the caller for one second.
     */
    public boolean writeCpl(String testo) {
        boolean ret = false;

        try {
            thePrinterConn.write(testo.getBytes());
            Thread.sleep(1000);
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    public boolean openPrinter(String theBtMacAddress) {
        boolean ret = false;

        try {
            // A new connection object is made only when the field is null, so a different MAC
            // address passed later has no effect until closePrinter clears the field.
            if (thePrinterConn == null) thePrinterConn = new BluetoothConnectionInsecure(theBtMacAddress, 1000, 500);
            thePrinterConn.open();
            System.out.println("open1 " + Calendar.getInstance().getTimeInMillis());
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public boolean closePrinter() {
        boolean ret = false;
        try {

            if (thePrinterConn != null) {
                thePrinterConn.close();
                System.out.println("close " + Calendar.getInstance().getTimeInMillis());
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared even when close throws, so the next openPrinter always builds a fresh
        // connection.
        thePrinterConn = null;
        return ret;
    }

    /**
     * Returns a fixed sample CPCL label with hard-coded prices and texts; it sends nothing itself.
     */
    public String testSingola() {
        StringBuffer testo = new StringBuffer();

        String inactivityTimeout = "1000";
        String lowBatteryTimeout = "1000";

        // The two U1 setvar lines set printer power timeouts before the label program starts.
        testo.append("! U1 setvar \"power.inactivity_timeout\" \"" + inactivityTimeout + "\"\r\n");

        testo.append("! U1 setvar \"power.low_battery_timeout\" \"" + lowBatteryTimeout + "\"\r\n");

        // CPCL header: offset 0, 200 by 200 dpi, label height 88 dots, quantity 1.
        testo.append("! 0 200 200 88 1\r\n");
        testo.append("LABEL\r\n");
        testo.append("CONTRAST 1\r\n");
        testo.append("TONE 0\r\n");
        testo.append("SPEED 3\r\n");
        testo.append("PAGE-WIDTH 280\r\n");

        testo.append("ON-FEED REPRINT\r\n");

        testo.append("BAR-SENSE\r\n");
        testo.append("PRESENT-AT 20 8\r\n");

        // Prints the stored EURO.pcx image at two heights, beside the two printed prices.
        testo.append("PCX 84 0 !<EURO.pcx\r\n");
        testo.append("PCX 84 46 !<EURO.pcx\r\n");

        // CPCL text command: font, size, x, y, then the text to print.
        testo.append("T 0 5 136 46 " + "10.02" + "\r\n");

        testo.append("T 0 3 134 11 " + "10" + ",00\r\n");

        testo.append("LINE 135 33 213 16 5\r\n");

        testo.append("T 0 2 10 3 " + "ORIGINAL" + "\r\n");
        testo.append("T 0 2 10 24 " + "PRICE" + "\r\n");

        testo.append("T 0 3 10 60 " + "RRP" + "\r\n");


        // FORM feeds to the next label, and PRINT ends and prints the job, so PRINT must come
        // last.
        testo.append("FORM\r\n");
        testo.append("PRINT\r\n");
        return testo.toString();
    }
}
