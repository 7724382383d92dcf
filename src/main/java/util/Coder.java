/*
 * Compresses a file with the LZMA encoder on a background thread and, once encoding finishes
 * without error, tries to delete the source file. The one-argument form names the output by
 * appending ".7z" and delegates to the file form, while the stream form writes into a caller's
 * stream. The streams are created in the calling thread, so a missing or unopenable file throws
 * FileNotFoundException before the thread starts; later failures are only logged. Each call
 * returns as soon as the thread starts, so the output may still be incomplete.
 */
package util;

import SevenZip.Compression.LZMA.Encoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Coder {

    /**
     * Example: "app.log" is compressed into "app.log.7z", and then "app.log" is removed.
     */
    public void compress(String inFile) throws FileNotFoundException {
        compress(inFile, inFile + ".7z");
    }

    public void compress(String inFile, String outFile) throws FileNotFoundException {
        Thread compr = new Thread(new Runnable() {
            // Field initializers run while the anonymous Runnable is built, in the caller's
            // thread, which is why compress declares FileNotFoundException.
            BufferedInputStream inStream = new BufferedInputStream(new FileInputStream(inFile));
            BufferedOutputStream outStream = new BufferedOutputStream(new FileOutputStream(outFile));

            public void run() {
                Encoder encoder = new Encoder();
                try {
                    boolean eos = true;

                    // If the encoder refuses the mode, the exception jumps to the catch block
                    // before anything is written.
                    if (!encoder.SetAlgorithm(1)) {
                        throw new Exception("Incorrect compression mode");
                    }

                    encoder.SetEndMarkerMode(eos);
                    // The output starts with the coder properties, followed by the size header and
                    // then the compressed data.
                    encoder.WriteCoderProperties(outStream);
                    long fileSize;
                    if (eos) {
                        fileSize = -1;
                    } else {
                        fileSize = inFile.length();
                    }
                    // 8-byte little-endian size header, -1 when an end marker is used
                    for (int i = 0; i < 8; i++) {
                        // With fileSize -1 every bit is set, so each of the eight bytes is 0xFF.
                        outStream.write((int) (fileSize >>> (8 * i)) & 0xFF);
                    }
                    encoder.Code(inStream, outStream, -1, -1, null);

                    // Closing flushes the buffered output and releases the input before the delete
                    // below, which can fail on some platforms while the file is still open.
                    inStream.close();
                    outStream.close();

                    File oldLog = new File(inFile);
                    // A failed delete is only reported, and the compressed output stays either
                    // way.
                    if (oldLog.delete()) {
                        System.out.println("Archivo " + inFile + " Borrado exitosamente!");
                    } else {
                        System.out.println("No se pudi borrar:" + inFile);
                    }

                } catch (Exception ex) {
                    Logger.getLogger(Coder.class.getName()).log(Level.SEVERE, null, ex);
                    // A failure leaves the streams open, so they are closed here.
                    try { inStream.close(); } catch (IOException e) { }
                    try { outStream.close(); } catch (IOException e) { }
                }
            }
        }, "Compresor_" + inFile);
        compr.start();
    }

    /**
     * The worker thread closes the caller's stream on both success and failure, so the caller must
     * not reuse it afterward.
     */
    public void compress(String inFile, OutputStream out) throws FileNotFoundException {
        Thread compr = new Thread(new Runnable() {
            BufferedInputStream inStream = new BufferedInputStream(
                    new FileInputStream(inFile));
            BufferedOutputStream outStream = new BufferedOutputStream(
                    out);

            public void run() {
                Encoder encoder = new Encoder();
                try {
                    boolean eos = true;

                    if (!encoder.SetAlgorithm(1)) {
                        throw new Exception("Incorrect compression mode");
                    }

                    encoder.SetEndMarkerMode(eos);
                    encoder.WriteCoderProperties(outStream);
                    long fileSize;
                    if (eos) {
                        fileSize = -1;
                    } else {
                        fileSize = inFile.length();
                    }
                    // 8-byte little-endian size header, -1 when an end marker is used
                    for (int i = 0; i < 8; i++) {
                        outStream.write((int) (fileSize >>> (8 * i)) & 0xFF);
                    }
                    encoder.Code(inStream, outStream, -1, -1, null);

                    inStream.close();
                    outStream.close();

                    // inFile as it was opened, relative to the working directory or absolute.
                    File oldLog = new File(inFile);
                    if (oldLog.delete()) {
                        System.out.println("Archivo " + inFile + " Borrado exitosamente!");
                    } else {
                        System.out.println("No se pudi borrar:" + inFile);
                    }
                } catch (Exception ex) {
                    Logger.getLogger(Coder.class.getName()).log(Level.SEVERE, null, ex);
                    // A failure leaves the streams open, so they are closed here.
                    try { inStream.close(); } catch (IOException e) { }
                    try { outStream.close(); } catch (IOException e) { }
                }
            }
        }, "Compresor_" + inFile);
        compr.start();
    }
}
