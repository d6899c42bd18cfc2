/*
 * Reads length-prefixed records from the resource at directory plus filename through a
 * DataInputStream. loadImages decodes every record into an image array, while loadShortArray and
 * loadByteArray skip a given number of records and return the next one. Errors other than end of
 * file are printed to standard error rather than thrown.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Static helper for loading image and data resources by index.
 */
public class ResourceLoader {

    /** Loads all images from the resource at directory + filename. */
    public static int loadImages(WCorporations app, String directory, String filename, Image[] arr) {
        InputStream resourceStream = app.getClass().getResourceAsStream(directory + filename);
        DataInputStream dataStream = new DataInputStream(resourceStream);
        // Each record is an int byte count followed by that many bytes. A count of zero or less
        // leaves its slot unchanged but still advances idx and app.game.postep. Reading stops at
        // end of file, and the number of records seen is returned.
        int idx = 0;
        try {
            while (true) {
                int size = dataStream.readInt();
                if (size > 0) {
                    byte[] data = new byte[size];
                    for (int k = 0; k < size; k++) data[k] = dataStream.readByte();
                    arr[idx] = Image.createImage(data, 0, data.length);
                }
                idx++;
                app.game.postep++;
            }
        } catch (EOFException eof) {
            try { dataStream.close(); } catch (Exception closeEx) { }
        } catch (Exception ex) {
            System.err.println(ex);
        }
        return idx;
    }

    /** Loads a short array from a numbered resource file. */
    public static short[] loadShortArray(WCorporations app, String directory, String filename, int skip) {
        InputStream resourceStream = app.getClass().getResourceAsStream(directory + filename);
        DataInputStream dataStream = new DataInputStream(resourceStream);
        short n = 0;
        short[] result = null;
        try {
            for (n = 0; n < skip; n++) {
                // Length prefixes count bytes, so halving gives the number of shorts; a prefix of
                // 10 covers 5 shorts. The method returns null if the stream ends before the wanted
                // record's prefix.
                int len = dataStream.readInt() / 2;
                if (len > 0) for (int k = 0; k < len; k++) dataStream.readShort();
            }
            int len = dataStream.readInt() / 2;
            result = new short[len];
            for (int k = 0; k < len; k++) result[k] = dataStream.readShort();
            dataStream.close();
        } catch (EOFException eof) {
            try { dataStream.close(); } catch (Exception closeEx) { }
        } catch (Exception ex) {
            System.err.println(ex);
        }
        return result;
    }

    /** Loads a byte array from a numbered resource file. */
    public static byte[] loadByteArray(WCorporations app, String directory, String filename, int skip) {
        InputStream resourceStream = app.getClass().getResourceAsStream(directory + filename);
        DataInputStream dataStream = new DataInputStream(resourceStream);
        short n = 0;
        byte[] result = null;
        try {
            for (n = 0; n < skip; n++) {
                // Prefixes here count bytes directly. The record at index skip is returned, or
                // null if reading fails before its array is allocated.
                int size = dataStream.readInt();
                if (size > 0) for (int k = 0; k < size; k++) dataStream.readByte();
            }
            int size = dataStream.readInt();
            result = new byte[size];
            for (int k = 0; k < size; k++) result[k] = dataStream.readByte();
            dataStream.close();
        } catch (EOFException eof) {
            try { dataStream.close(); } catch (Exception closeEx) { }
        } catch (Exception ex) {
            System.err.println(ex);
        }
        return result;
    }
}
