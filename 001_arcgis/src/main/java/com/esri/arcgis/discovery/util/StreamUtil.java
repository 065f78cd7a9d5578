package com.esri.arcgis.discovery.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class StreamUtil
{
    private static final String[] utf8;
    private static final int bufferSize; //used for both input and output streams

    

    /**
     * Reads a string from an input stream in bulk.
     *
     * @param in the input stram.
     * @return the string read from the stream.
     * @throws NullPointerException if in is null
     * @throws Exception if io cannot be completed
     */
    public static String readStringFromStream(InputStream in) throws Exception {
        if (in == null) {
            throw new NullPointerException(utf8[0]);
        }

        String ret;
        InputStreamReader inStreamRdr = new InputStreamReader(in, utf8[1]);
        BufferedReader bufIn = new BufferedReader(inStreamRdr);
        StringBuilder sb = new StringBuilder();
        int len;
        char[] buf = new char[bufferSize];
        while ((len = bufIn.read(buf, 0, bufferSize)) != -1) {
            sb.append(buf, 0, len);
        }

        ret = sb.toString();

        return ret;
    }





    /**
     * Reads bytes from an input stream in bulk.
     *
     * @param in the input stream.
     * @param buffSize the buffer size. Use -1 for a default size.
     *
     * @return byte array buffer.
     * @throws NullPointerException if in is null
     * @throws Exception if io cannot be completed
     */
    public static byte[] readBytesFromStream(InputStream in, int buffSize) throws Exception {
        if (in == null) {
            throw new NullPointerException(utf8[3]);
        }

        if (buffSize < 0) {    //default buffer size
            if (in instanceof FileInputStream) {
                FileInputStream fileIn = (FileInputStream) in;
                buffSize = fileIn.available();
            } else {
                buffSize = bufferSize;
            }
        }

        if (buffSize == 0) {
            return new byte[0];
        }

        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        try {
            BufferedInputStream bufIn = new BufferedInputStream(in, 65535);
            BufferedOutputStream bufOut = new BufferedOutputStream(bytesOut, 65535);
            int len;
            byte[] bytesBuff = new byte[buffSize];
            while ((len = bufIn.read(bytesBuff, 0, buffSize)) != -1) {
                bufOut.write(bytesBuff, 0, len);
            }
            bufOut.flush();
        } finally {
            try {
                bytesOut.close();
            } catch (Exception e) {
            }
        }

        return bytesOut.toByteArray();
    }





    /**
     * Reads bytes from an input stream into a byte array in bulk. Uses -1
     * buffer size call {@link #readBytesFromStream(java.io.InputStream, int)}
     *
     * @param in the input stream.
     * @return byte array buffer.
     * @throws NullPointerException if in is null
     * @throws Exception if io cannot be completed
     */
    public static byte[] readBytesFromStream(InputStream in) throws Exception {
        return readBytesFromStream(in, -1);
    }






    /**
     * Writes a string to an output stream in bulk.
     *
     * @param data the string to write to the stream.
     * @param out the output stream.
     * @throws NullPointerException if out or data is null
     * @throws Exception if io cannot be completed
     */
    public static void writeStringToStream(String data,
            OutputStream out) throws Exception
    {
        if (out == null || data == null) {
            throw new NullPointerException(utf8[4]);
        }
        BufferedOutputStream bufOut = new BufferedOutputStream(out);
        bufOut.write(data.getBytes(Charset.forName(utf8[5])));
        bufOut.flush();
        bufOut.close();
        out.close();
    }





    /**
     * Writes a byte array to an output stream in bulk.
     *
     * @param data the byte array to write to the stream.
     * @param out the output stream.
     * @throws NullPointerException if out or data is null
     * @throws Exception if io cannot be completed
     */
    public static void writeBytesToStream(byte[] data,
            OutputStream out) throws Exception
    {
        if (out == null || data == null) {
            throw new NullPointerException(utf8[6]);
        }
        BufferedOutputStream bufOut = new BufferedOutputStream(out);
        bufOut.write(data);
        bufOut.flush();
        bufOut.close();
        out.close();
    }






    /**
     * Writes bytes of an input stream into output stream in bulk.
     *
     * @param in the input stream.
     * @param out the output stream.
     * @throws Exception if io cannot be completed
     */
    public static void writeToStream(InputStream in, OutputStream out) throws Exception {

        byte[] bytesBuff = new byte[bufferSize];
        int len;
        BufferedOutputStream bufOut = new BufferedOutputStream(out);
        BufferedInputStream bufIn = new BufferedInputStream(in);
        while ((len = bufIn.read(bytesBuff)) != -1) {
            bufOut.write(bytesBuff, 0, len);
        }
        bufOut.flush();
        bufOut.close();
        bufIn.close();
    }



    /**
     * Writes bytes of an input stream into output stream in bulk, no buffering,
     * then closes both streams.
     *
     * @param in the input stream.
     * @param out the output stream.
     * @throws Exception if io cannot be completed
     */
    public static void writeToStreamNoBuffer(InputStream in, OutputStream out) throws Exception {
        byte[] bytesBuff = new byte[bufferSize];
        int len;

        while ((len = in.read(bytesBuff)) != -1) {
            out.write(bytesBuff, 0, len);
        }
        out.flush();
        out.close();
        in.close();
    }




    /**
     * Writes bytes of an input stream into output stream in bulk, no buffering
     * and don't close either stream.
     *
     * @param in the input stream.
     * @param out the output stream.
     * @throws Exception if io cannot be completed
     */
    public static void writeToStreamNoClose(InputStream in, OutputStream out)
            throws Exception
    {
    	byte[] bytesBuff = new byte[8 * 1024];
        int len;
        while ((len = in.read(bytesBuff)) != -1) {
            out.write(bytesBuff, 0, len);
        }
        out.flush();
    }





    /**
     * Creates an input stream from a string.
     *
     * @param data the string.
     * @return an input stream of the string.
     *
     * @throws Exception if the charset is not supported
     */
    public static InputStream convertToStream(String data) throws Exception {
        InputStream in = new ByteArrayInputStream(data.getBytes(utf8[2]));
        return in;
    }

    // XOR-decodes an embedded string with a repeating five-value key.
    private static String decode(String encoded) {
        char chars[] = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            switch (i % 5) {
                case 0:
                    c ^= 'J';
                    break;
                case 1:
                    c ^= 'm';
                    break;
                case 2:
                    c ^= '1';
                    break;
                case 3:
                    c ^= '!';
                    break;
                default:
                    c ^= 'r';
            }
            chars[i] = c;
        }
        return new String(chars).intern();
    }

    static {
        String encoded[] = { "", "", "", "", "", "", "" };
        String utf8_base64[] = new String[7];
        for (int i = 0; i < encoded.length; i++) {
            utf8_base64[i] = decode(encoded[i]);
        }
        utf8 = utf8_base64;

        bufferSize = 1024;
    }
}
