/*
 * Moves files between the device and FTP servers with Apache Commons Net, and saves streams into
 * the app's private file storage. The constructor must run first, because it stores the
 * Application and Context in static fields that storeFileFtp and salvaStreamSuFile later read.
 * Since those fields are static, all instances share the values from the last constructor call.
 * The FTP methods each create and disconnect their own FTPClient, catch transfer errors and report
 * failure through their return values ("-1" or false).
 */
package com.ts.tsstoresmobilesap;

import android.app.Application;
import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.net.DefaultSocketFactory;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class TsSystem {
    private static Application application;
    private static Context context;
    /**
     * Directory of the app's private files with a trailing slash, set by the constructor.
     */
    private static String path;

    public TsSystem(Application app, Context tsStoresMobile) {
        TsSystem.application = app;
        TsSystem.context = tsStoresMobile;
        path = TsSystem.application.getFilesDir().getAbsolutePath() + "/";
    }

    /**
     * Uploads the private file INV02.TXT to a fixed server with fixed credentials, in binary and
     * passive mode. Returns "ok" only when storeFile reports success, and "-1" otherwise.
     */
    public String storeFileFtp() {
        FTPClient client = new FTPClient();
        String ret = "-1";
        try {
            client.setConnectTimeout(500);
            client.connect(InetAddress.getByName("10.0.0.65"));
            client.login("FTP_USER", "FTP_PASSWORD");
            client.setFileType(FTP.BINARY_FILE_TYPE);
            client.setFileTransferMode(FTP.BINARY_FILE_TYPE);
            // The file is opened twice: the first stream is read fully into a string for the
            // console print, so a second stream is needed for the upload.
            String s = IOUtils.toString(context.openFileInput("INV02.TXT"));
            System.out.println(s);
            BufferedInputStream fis = new BufferedInputStream(context.openFileInput("INV02.TXT"));
            // In passive mode the client opens the data connection to the server, unlike the
            // active mode used by the other FTP methods.
            client.enterLocalPassiveMode();
            client.setRemoteVerificationEnabled(false);

            if (client.storeFile("INV02.TXT", fis))
                ret = "ok";
            System.out.println("retrieveFile?" + client.getReplyCode());

            fis.close();

            client.logout();
            client.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // This disconnect runs on both the success and the error path, even after the
            // disconnect above.
            try {
                client.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
                // A failed disconnect throws from finally, which replaces the return value.
                throw new RuntimeException("gggg", e);
            }
        }
        return ret;
    }

    /**
     * Downloads remote into the local file path in binary, active mode, and returns true only when
     * the last reply is 226. transferPortRange and transferPortRangeS are the lowest and highest
     * local ports the server may connect back to for data.
     */
    public boolean getFileFtp(String server, String user, String pass, int transferPortRange, int transferPortRangeS, int myConnectTimeout, String remote, String local) {
        FTPClient client = new FTPClient();
        boolean ret = false;
        try {

            client.setConnectTimeout(myConnectTimeout);
            client.connect(InetAddress.getByName(server));
            client.login(user, pass);

            client.setActivePortRange(transferPortRange, transferPortRangeS);
            client.enterLocalActiveMode();
            client.setFileType(FTP.BINARY_FILE_TYPE);
            // The local file is created or truncated before the transfer, so a failed download can
            // leave it empty or partial.
            FileOutputStream fos = new FileOutputStream(new File(local));
            client.retrieveFile(remote, fos);

            // 226: transfer complete
            if (client.getReplyCode() == FTPReply.CLOSING_DATA_CONNECTION) {
                ret = true;
            }

            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                client.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Uses the same connection steps as getFileFtp, but reads remote into memory in ASCII mode and
     * returns its text, or "-1" on failure. A remote file whose whole text is -1 cannot be told
     * apart from a failure.
     */
    public String getContenutoFileFtp(String server, String user, String pass, int transferPortRange, int transferPortRangeS, int myConnectTimeout, String remote, String path) {
        FTPClient client = new FTPClient();
        String ret = "-1";
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        try {

            client.setConnectTimeout(myConnectTimeout);
            client.connect(InetAddress.getByName(server));
            client.login(user, pass);

            client.setActivePortRange(transferPortRange, transferPortRangeS);
            client.enterLocalActiveMode();
            // ASCII type lets the transfer convert line endings between server and client.
            client.setFileType(FTP.ASCII_FILE_TYPE);

            // The buffer is decoded to text with the platform default charset.
            if (client.retrieveFile(remote, bas))
                ret = bas.toString();

            bas.close();
        } catch (Exception e) {
            e.printStackTrace();
            ret = "-1";
        } finally {
            try {
                client.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Holds connect and data timeout values, but createSocket returns a plain unconnected Socket
     * without applying them.
     */
    public class MySocketFactory extends DefaultSocketFactory {
        private int connectTimeout = 0;
        private int dataTimeout = 0;

        @Override
        public Socket createSocket() throws UnknownHostException, IOException {
            return new Socket();
        }

        public int getConnectTimeout() {
            return connectTimeout;
        }

        public void setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
        }

        public int getDataTimeout() {
            return dataTimeout;
        }

        public void setDataTimeout(int dataTimeout) {
            this.dataTimeout = dataTimeout;
        }
    }

    /**
     * Uploads contenuto as remote; true only when the server accepts the file.
     */
    public boolean setContenutoFileFtp(String server, String user, String pass, int transferPortRange, int transferPortRangeS, int myConnectTimeout, String remote, String contenuto) {
        System.out.println(remote);
        FTPClient client = new FTPClient();
        boolean ret = false;
        // The content becomes bytes with the platform default charset before upload.
        ByteArrayInputStream bas = new ByteArrayInputStream(contenuto.getBytes());
        try {

            new MySocketFactory();
            client.connect(InetAddress.getByName(server));
            client.login(user, pass);

            client.setActivePortRange(transferPortRange, transferPortRangeS);
            client.enterLocalActiveMode();
            client.setFileType(FTP.ASCII_FILE_TYPE);

            // storeFile returns true when the server confirms the upload, and that value is
            // returned as is.
            ret = client.storeFile(remote, bas);
        } catch (Exception e) {
            System.out.println(remote);
            e.printStackTrace();
        } finally {
            // Closing the stream and disconnecting here makes both happen on success and on
            // failure.
            try {
                System.out.println(remote + " chiuso");
                bas.close();
                client.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Copies the stream into a private app file named local, replacing any existing file, and
     * returns false on any error. It uses the Context stored by the constructor, so that must have
     * run first.
     */
    public boolean salvaStreamSuFile(String local, InputStream is) {
        boolean ret = true;
        try {

            FileOutputStream out = context.openFileOutput(local, Context.MODE_PRIVATE);

            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream and may fill less than the buffer, so only len
            // bytes are written each time; for example, 2500 bytes may arrive as 1024, 1024 and
            // 452.
            while ((len = is.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.close();
            is.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            ret = false;
        } catch (IOException e) {
            e.printStackTrace();
            ret = false;
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

}
