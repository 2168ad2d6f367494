package com.dradania.casiolib.util;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * It is an utility class to manage file reading.
 * The encoding is UTF-8 in case of text file.
 */
public class FileReader {

    private BufferedReader mBufferedReader;

    /**
     * The reader passed in is owned by this instance from now on and is released only by close().
     */
    private FileReader(BufferedReader bufferedReader) {
        mBufferedReader = bufferedReader;
    }

    /**
     * Returns an FileReader instance of the specified file in the assets folder.
     * The file is expected to be encoded in UTF-8.
     *
     * @param context Context
     * @param fileName File Name in assets
     * @return FileReader instance / IOException / FileNotFoundException
     * @throws IOException Getting a file from assets has failed.
     */
    public static FileReader createFromAssets(Context context, String fileName) throws IOException {
        // The asset stream belongs to the returned FileReader, so the caller must call close() to
        // release it.
        InputStream in = context.getAssets().open(fileName);
        // No charset is passed, so decoding uses the platform default charset, which on Android is
        // UTF-8.
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        return new FileReader(br);
    }

    /**
     * Returns an FileReader instance of the file.
     * The file is expected to be encoded in UTF-8.
     *
     * @param file File object
     * @return FileReader instance / IOException / FileNotFoundException
     * @throws FileNotFoundException File does not exist.
     */
    public static FileReader createFromFile(File file) throws FileNotFoundException {
        FileInputStream fs = new FileInputStream(file);
        BufferedReader br = new BufferedReader(new InputStreamReader(fs));
        return new FileReader(br);
    }

    /**
     * Checks whether the file is a text file.
     *
     * @param filename File name
     * @return Boolean / The specified filename is text file:true others:false
     */
    private static boolean isTextFile(String filename) {
        if (filename == null) return false;
        // The match is case-sensitive and checks only the suffix, so "a.TXT" or "txt" is read as
        // raw binary.
        if (filename.endsWith(".txt"))
            return true;
        else
            return false;
    }

    /**
     * Returns byte[] for the specified InputStream.
     * You need to use BufferedInputStream to ensure high-speed reading.
     *
     * @param isRead Read data stream
     * @return ByteArray of the file content / IOException
     * @throws IOException A read error of the file.
     */
    private static byte[] readAllData(InputStream isRead) throws IOException {

        // Closing bs below also closes isRead, so the caller's later close() acts on a stream that
        // is already closed.
        BufferedInputStream bs = new BufferedInputStream(isRead);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        int read = 0;
        byte[] buf = new byte[1024];
        // Reads come in chunks of up to 1024 bytes until -1 (end of stream). For example, 2500
        // bytes arrive as 1024 + 1024 + 452.
        while ((read = bs.read(buf)) != -1) {
            baos.write(buf, 0, read);
        }
        baos.close();
        bs.close();
        byte[] data = baos.toByteArray();
        return data;
    }

    /**
     * Returns byte[] for the specified file in the assets folder.
     *
     * @param context Context
     * @param fileName File in assets
     * @return ByteArray of the file content / IOException / FileNotFoundException
     * @throws IOException Getting a file from assets has failed, and an error occurred while reading the file.
     */
    public static byte[] readAllDataFromAssets(Context context, String fileName) throws IOException {
        InputStream isRead = context.getAssets().open(fileName);
        byte[] data = null;
        try {
            if (isTextFile(fileName))
                data = readAllDataFromTextFile(isRead);
            else
                data = readAllData(isRead);
        } finally {
            isRead.close();
        }
        return data;
    }

    /**
     * Returns byte[] for the specified file
     *
     * @param file File object
     * @return ByteArray of the file content / IOException / FileNotFoundException
     * @throws IOException Failed to read the data because the specified file does not exist.
     */
    public static byte[] readAllDataFromFile(File file) throws IOException {
        InputStream isRead = new FileInputStream(file);
        byte[] data = null;
        try {
            if (isTextFile(file.getName()))
                data = readAllDataFromTextFile(isRead);
            else
                data = readAllData(isRead);
        } finally {
            isRead.close();
        }
        return data;
    }

    /**
     * Returns byte[] for the text file data.
     * The text holds space-separated hexadecimal byte values.
     *
     * @param isRead Read data stream
     * @return ByteArray of the file content / IOException
     * @throws IOException Failed to read the file
     */
    private static byte[] readAllDataFromTextFile(InputStream isRead) throws IOException {

        BufferedReader br = new BufferedReader(new InputStreamReader(isRead));
        FileReader fl = new FileReader(br);
        ArrayList<Byte> byteList = new ArrayList<Byte>();
        String line = null;
        while ((line = fl.readLine()) != null) {
            // Trailing empty tokens are dropped, so "0A 1F " gives ["0A", "1F"]. An empty line, a
            // leading space or a doubled space still gives an empty token, and parseInt then
            // throws NumberFormatException.
            String[] strs = line.split(" ", 0);
            for (String str : strs) {
                Integer num = Integer.parseInt(str, 16);
                // Only the low 8 bits are kept: "7F" gives 127, "FF" gives 255 and is stored as
                // -1, and "1FF" also becomes -1.
                byteList.add(num.byteValue());
            }
        }
        byte[] result = new byte[byteList.size()];

        for (int i = 0; i < result.length; i++) {
            result[i] = byteList.get(i);
        }
        return result;
    }

    /**
     * Closes the file.
     */
    public void close() {
        // Any IOException from close is swallowed. The field is cleared only after a successful
        // close, so a failed close can be tried again.
        if (mBufferedReader != null) {
            try {
                mBufferedReader.close();
                mBufferedReader = null;
            } catch (IOException e) {
            }
        }
    }

    /**
     * Reads one line of text.
     *
     * @return Reading character line / IOException
     * @throws IOException An error occurred while reading the file.
     */
    public String readLine() throws IOException {
        // After close() this returns null, so read loops end as they would at end of file.
        return (mBufferedReader == null) ? null : mBufferedReader.readLine();
    }
}
