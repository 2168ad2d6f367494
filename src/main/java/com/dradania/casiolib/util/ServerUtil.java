package com.dradania.casiolib.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.dradania.casiolib.airdata.AWSS3Util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Server utility class.
 */
public class ServerUtil {

    /**
     * Server access target service.
     */
    public static enum TargetService {
        /**
         * Azure.
         */
        AZURE,
        /**
         * AWS S3.
         */
        AWS_S3,
    }

    /**
     * This constructor is disabled.
     */
    private ServerUtil() {
    }

    /**
     * Returns a string obtained by converting the input stream.
     * Line feed codes are removed.
     * Closes the input stream.
     *
     * @param inputStream Input stream
     * @return String
     * @throws IOException Throws the exception from IO as it is.
     */
    public static String convertToString(InputStream inputStream) throws IOException {
        // Lines are joined with no separator, so "a\nb" and "a\r\nb" both become "ab".
        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        String s = "";
        while ((s = br.readLine()) != null) {
            sb.append(s);
        }
        // Close stream.
        try {
            // Closing here rather than in a finally block means a read error propagates before
            // this point. An error while closing is only logged.
            inputStream.close();
        } catch (Exception e) {
            Log.w(Log.Tag.OTHER, "ServerUtil.convertToString() catch:", e);
        }
        return sb.toString();
    }

    /**
     * Download utility class.
     */
    public static class Downloader {

        // Connect timeout (milliseconds).
        private static final int TIMEOUT_CONNECT = 30000;
        // Read timeout (milliseconds).
        private static final int TIMEOUT_READ = 5000;
        // Buffer size (Byte).
        private static final int BUFFER_SIZE = 1024;

        // File output stream.
        private FileOutputStream mFileOutputStream = null;
        // Buffered input stream.
        private BufferedInputStream mBufferedInputStream = null;
        // Read buffer.
        private final byte[] mBuffer = new byte[BUFFER_SIZE];

        /**
         * Download data from the specified URL and save it as a file.
         *
         * @param urlStr URL string
         * @param file   Download file
         * @return Download result / true: success, false: failure
         */
        public boolean download(String urlStr, File file) {
            return download(urlStr, file, null);
        }

        /**
         * Download data from the specified URL and save it as a file.
         *
         * @param urlStr URL string
         * @param file   Download file
         * @param body   request parameters
         * @return Download result / true: success, false: failure
         */
        public boolean download(String urlStr, File file, String body) {
            // The streams and buffer are instance fields, so one Downloader must not run two
            // downloads at once.
            Log.d(Log.Tag.FILE, "ServerUtil.Downloader.download() url   =" + urlStr);
            Log.d(Log.Tag.FILE, "ServerUtil.Downloader.download() output=" + file);
            Log.d(Log.Tag.FILE, "ServerUtil.Downloader.download() body=" + body);

            // If connect throws after opening the input stream, the finally block below still
            // closes it.
            try {
                // Connects to the server
                connect(urlStr, file, body);

                // Read data.
                if (mBufferedInputStream == null) {
                    Log.d(Log.Tag.FILE, "ServerUtil.Downloader.download() bufferedInputStream is null");
                } else {
                    int readSize = 0;
                    while ((readSize = mBufferedInputStream.read(mBuffer)) != -1) {
                        mFileOutputStream.write(mBuffer, 0, readSize);
                    }
                }

            } catch (IOException e) {
                Log.w(Log.Tag.FILE, "ServerUtil.Downloader.download() catch:", e);
                Log.d(Log.Tag.OTHER, "ServerUtil.Downloader.download() [DWLD] " + file.getName() + ", Failed");
                // The finally block runs close() before this false is returned.
                return false;
            } finally {
                // Close stream.
                try {
                    // A failed flush or close is only logged, so the method can still return true
                    // after it.
                    close();
                } catch (IOException e) {
                    Log.w(Log.Tag.FILE, "ServerUtil.Downloader.download() catch:", e);
                }
            }

            // The content of .txt files is dumped to the log only when DEBUG logging is enabled.
            if (Log.isLoggable(android.util.Log.DEBUG)) {
                readFile(file);
            }

            Log.d(Log.Tag.OTHER, "ServerUtil.Downloader.download() [DWLD] " + file.getName() + ", Success");
            return true;
        }

        /**
         * Download data from AWS S3 and save it as a file.
         *
         * @param context          Context
         * @param remoteFilePath   Object key on the server
         * @param container        Bucket name
         * @param file             Download file
         * @param transferListener Transfer listener
         */
        public void download(Context context, String remoteFilePath, String container, File file, TransferListener transferListener) {
            ConnectivityManager connManager = context.getSystemService(ConnectivityManager.class);
            NetworkCapabilities connection = connManager.getNetworkCapabilities(connManager.getActiveNetwork());
            boolean connectionAvailable = connection != null
                    && connection.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            // This return, and the two below, report the failure through transferListener.onError()
            // and the FAILED state.
            if (!connectionAvailable) {
                Log.w(Log.Tag.OTHER, "ServerUtil.Downloader.download() No network connection.");
                notifyError(transferListener, new IOException("No network connection."));
                return;
            }

            boolean exists = false;
            try {
                // Existence is checked before the transfer starts, and any exception aborts
                // with an error callback.
                exists = AWSS3Util.doesObjectExist(context, container, remoteFilePath);
            } catch (Exception e) {
                Log.w(Log.Tag.OTHER, "ServerUtil.Downloader.download() catch:" + e);
                notifyError(transferListener, e);
                return;
            }
            if (!exists) {
                notifyError(transferListener, new IOException("Object not found: " + remoteFilePath));
                return;
            }
            // When the object exists, transferListener is attached to the transfer.
            AWSS3Util.getTransferUtility(context).download(container, remoteFilePath, file)
                    .setTransferListener(transferListener);
            return;
        }

        /**
         * Reports an error to the transfer listener, if any, as a failed transfer does: onError,
         * then the FAILED state.
         *
         * @param listener Transfer listener
         * @param ex       Error
         */
        private static void notifyError(TransferListener listener, Exception ex) {
            if (listener != null) {
                listener.onError(-1, ex);
                listener.onStateChanged(-1, TransferState.FAILED);
            }
        }

        /**
         * Closes the stream.
         *
         * @throws IOException Failed to flush or close a stream.
         */
        private void close() throws IOException {

            if (mFileOutputStream != null) {
                mFileOutputStream.flush();
                mFileOutputStream.close();
                // Fields are cleared after closing so that a second close() does nothing.
                mFileOutputStream = null;
            }
            if (mBufferedInputStream != null) {
                mBufferedInputStream.close();
                mBufferedInputStream = null;
            }

        }

        /**
         * Connects to the server for download.
         *
         * @param urlStr URL string
         * @param file   Download file
         * @param body   request parameters
         * @throws IOException Connection with server and throw exception from IO of input / output stream as is.
         */
        private void connect(String urlStr, File file, String body) throws IOException {
            URL url = null;
            HttpURLConnection httpConnection = null;
            url = new URL(urlStr);
            httpConnection = (HttpURLConnection) url.openConnection();
            // The read timeout limits each blocking read to 5 s. Connecting may take up to 30 s.
            httpConnection.setReadTimeout(TIMEOUT_READ);
            httpConnection.setConnectTimeout(TIMEOUT_CONNECT);

            // A non-null body, even "", switches the request to a form POST. A null body leaves
            // the default GET.
            if (body != null) {
                httpConnection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                httpConnection.setRequestMethod("POST");
                httpConnection.setDoOutput(true);
                httpConnection.setDoInput(true);

                OutputStream os = httpConnection.getOutputStream();
                PrintStream ps = new PrintStream(os, true, "UTF-8");
                // The body is sent as given in UTF-8 and is not URL-encoded here.
                ps.print(body);
                ps.close();
                os.close();
            }

            // Open input stream.
            InputStream inputStream = httpConnection.getInputStream();
            // Open buffered input stream.
            mBufferedInputStream = new BufferedInputStream(inputStream, BUFFER_SIZE);
            // Open file output stream.
            mFileOutputStream = new FileOutputStream(file);
        }

        /**
         * Reads the contents of the file.
         *
         * @param file File
         */
        private void readFile(File file) {
            Log.d(Log.Tag.FILE, "ServerUtil.Downloader.readFile() read file=" + file);

            // Do not read the binary files.
            if (!file.getName().endsWith(".txt")) {
                return;
            }

            FileReader fileReader = null;
            try {
                // Lines are logged as raw text here and are not decoded as hex.
                fileReader = FileReader.createFromFile(file);
                String line;
                while ((line = fileReader.readLine()) != null) {
                    Log.d(Log.Tag.FILE, "ServerUtil.Downloader.readFile()   [" + line + "]");
                }
            } catch (IOException e) {
                Log.w(Log.Tag.OTHER, "ServerUtil.Downloader.readFile() catch:", e);
            } finally {
                if (fileReader != null) {
                    fileReader.close();
                }
            }
        }

    }

}
