/*
 * Extracts JPEG frames from a byte stream, either a multipart MJPEG feed where each frame follows
 * a part header or a stream holding one image. readJpegAsByteArray does the work, and the
 * BufferedImage and ByteBuffer readers wrap its result. It marks the stream, scans forward with
 * advanceToSequence for the start and end markers, resets, then skips the header and reads exactly
 * the frame. The mark limit in lastStreamPos and the isMJpeg flag carry over between calls, so
 * frames are read in sequence from the same instance.
 */
package org.norvazo.ipcamera.media.protocol.http;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

public class MJpegInputStream extends DataInputStream {

    public static byte[] JPEG_SOI = new byte[]{(byte) 0xFF, (byte) 0xD8};
    public static byte[] JPEG_EOI = new byte[]{(byte) 0xFF, (byte) 0xD9};
    /**
     * Caps every marker scan and the fallback read at 4320 × 2400 = 10,368,000 bytes.
     */
    public static int MAX_HEADER_SIZE = 4320 * 2400;
    /**
     * Read limit passed to mark; it grows by each extracted frame's length.
     */
    protected int lastStreamPos = MAX_HEADER_SIZE;

    /**
     * True when the last frame read had a part header before it; false for a bare JPEG or when
     * mark is unsupported.
     */
    protected boolean isMJpeg = true;

    public MJpegInputStream(InputStream in) {
        super(in);
    }

    public MJpegInputStream() {
        super(null);
    }

    /**
     * Consumes bytes until the whole of sq has been read and returns how many bytes that took, the
     * sequence included; X X FF D8 gives 4. It returns -1 after MAX_HEADER_SIZE bytes without a
     * match, and end of stream surfaces as EOFException from readByte.
     */
    protected int advanceToSequence(byte[] sq) throws IOException {
        byte b = -1;
        int sqPos = 0;
        int len = 0;
        for (int i = 0; i < MAX_HEADER_SIZE; i++) {
            b = readByte();
            if (b == sq[sqPos]) {
                sqPos++;
                if (sqPos == sq.length) {
                    len++;
                    return len;
                }
            } else {
                // A mismatching byte may itself start the sequence, as in a fill byte FF before FF D8.
                sqPos = (b == sq[0]) ? 1 : 0;
            }
            len++;
        }
        return -1;
    }

    public BufferedImage readJpegAsBufferedImage() throws IOException {
        byte[] b = readJpegAsByteArray();
        return ImageIO.read(new ByteArrayInputStream(b));
    }

    /**
     * The flip sets position 0 and limit to the frame length, so the buffer is ready to be read.
     */
    public ByteBuffer readJpegAsByteBuffer() throws IOException {
        byte[] b = readJpegAsByteArray();
        ByteBuffer buf = ByteBuffer.allocate(b.length);
        buf.put(b);
        buf.flip();
        return buf;
    }

    public byte[] readJpegAsByteArray() throws IOException {
        byte[] buf = null;
        if (markSupported()) {
            // The mark must outlast both scans, because reset later rewinds to the start of the
            // header.
            mark(lastStreamPos);
            int soiEnd = advanceToSequence(JPEG_SOI);
            // eoiEnd counts only from just after the start marker, since the first scan already
            // consumed it.
            int eoiEnd = soiEnd < 0 ? -1 : advanceToSequence(JPEG_EOI);
            if (soiEnd < 0 || eoiEnd < 0) {
                reset();
                throw new IOException("JPEG marker not found within " + MAX_HEADER_SIZE + " bytes");
            }
            // With a 100-byte header and a 5000-byte image, soiEnd is 102 and eoiEnd is 4998, so
            // SoiPos is 100 and SELength is 5000, markers included.
            int SoiPos = soiEnd - JPEG_SOI.length;
            int SELength = eoiEnd + JPEG_SOI.length;
            // Rewinding lets the frame be read in one piece instead of rebuilt from the scanned
            // bytes.
            reset();
            if (SoiPos > 0) {
                // skip the part header preceding the JPEG start marker
                isMJpeg = true;                
                buf = new byte[SoiPos];
                read(buf);
            } else {
                isMJpeg = false;
            }
            buf = new byte[SELength];
            readFully(buf);
            lastStreamPos += SELength;
        } else {
            // no mark support: read everything up to EOF as a single image
            int k=0;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The loop stops at end of stream or at the cap, whichever comes first.
            for (k = 0; k < MAX_HEADER_SIZE; k++) {
                try {
                    baos.write(readByte());
                } catch (EOFException ex) {
                    break;
                }
            }
            buf = baos.toByteArray();
            isMJpeg = false;
        }
        return buf;
    }

    /**
     * Reflects only the most recent readJpegAsByteArray call.
     */
    public boolean isMjpegStream() {
        return isMJpeg;
    }
    /*
     * Test
     */

    public static void main(String[] args) throws InterruptedException {
        String cams[] = args.length > 0 ? args : new String[]{
            "http://192.168.0.90/axis-cgi/mjpg/video.cgi", 
        };
        int k = 0;
        // Frames are saved as numbered .jpg files under this folder, and the counter runs on
        // across all URLs.
        String path = System.getProperty("ipcamera.path", "C:/Users/someuser/Desktop/ipcamera/");
        try {
            for (String stringUrl : cams) {
                URL url = new URL(stringUrl);
                HttpURLConnection hurlc = (HttpURLConnection) url.openConnection();
                hurlc.connect();
                System.out.println();
                System.out.println(stringUrl);
                System.out.println("Content-Length " + hurlc.getContentLength());
                System.out.println("Content-Type " + hurlc.getContentType());
                System.out.println("Content-Encoding " + hurlc.getContentEncoding());
                // Buffering supplies the mark and reset support that the marker path needs.
                MJpegInputStream dis = new MJpegInputStream(new BufferedInputStream(hurlc.getInputStream()));
                byte[] b = dis.readJpegAsByteArray();
                System.out.println("Read/Content-Length: " + b.length);
                Files.write(Paths.get(path + ++k + ".jpg"), b);
                // Only a multipart stream has further frames, so two more are read a second apart.
                if (dis.isMjpegStream()) {
                    Thread.sleep(1000);
                    b = dis.readJpegAsByteArray();
                    System.out.println("Read/Content-Length: " + b.length);
                    Files.write(Paths.get(path + ++k + ".jpg"), b);
                    Thread.sleep(1000);
                    b = dis.readJpegAsByteArray();
                    System.out.println("Read/Content-Length: " + b.length);
                    Files.write(Paths.get(path + ++k + ".jpg"), b);
                }
                dis.close();
            }
        } catch (MalformedURLException ex) {
            Logger.getLogger(MJpegInputStream.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(MJpegInputStream.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
