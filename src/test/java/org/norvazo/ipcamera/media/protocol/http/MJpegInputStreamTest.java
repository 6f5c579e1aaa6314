/*
 * Tests MJpegInputStream's frame reader on in-memory streams built from text headers and small
 * marker-delimited frames. The cases cover multipart streams, a bare JPEG, a stream without mark
 * support, a missing start marker, and decoding to images and buffers. The last test runs the
 * class's main grabber against the local IpCamera HTTP server. It then checks the JPEG files
 * written into a temporary folder named by the ipcamera.path property.
 */
package org.norvazo.ipcamera.media.protocol.http;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.IpCamera;

class MJpegInputStreamTest {
    /**
     * Each frame is only a start marker FF D8, a few bytes and an end marker FF D9. These frames
     * cannot be decoded and serve only for byte-exact comparisons; FRAME_1 is 7 bytes long.
     */
    private static final byte[] FRAME_1 = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
    private static final byte[] FRAME_2 = {(byte) 0xFF, (byte) 0xD8, 4, 5, (byte) 0xFF, (byte) 0xD9};

    /**
     * Parts are concatenated in order. Strings become bytes in the platform charset, and any part
     * that is neither a String nor a byte array throws ClassCastException.
     */
    private static MJpegInputStream stream(Object... parts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (Object part : parts) {
            bytes.write(part instanceof String ? ((String) part).getBytes() : (byte[]) part);
        }
        return new MJpegInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    void readsSuccessiveFramesOfAMultipartStreamExactly() throws IOException {
        // The first part's Content-Length of 7 matches FRAME_1. The second part has no headers, so
        // its frame must be found by its markers alone.
        MJpegInputStream in = stream("--b\r\nContent-Type: image/jpeg\r\nContent-Length: 7\r\n\r\n", FRAME_1,
                "\r\n--b\r\n\r\n", FRAME_2, "\r\n");
        assertArrayEquals(FRAME_1, in.readJpegAsByteArray());
        assertTrue(in.isMjpegStream());
        assertArrayEquals(FRAME_2, in.readJpegAsByteArray());
    }

    @Test
    void readsABareJpegAsASingleImage() throws IOException {
        // The text after the end marker must not be included in the frame.
        MJpegInputStream in = stream(FRAME_1, "trailing");
        assertArrayEquals(FRAME_1, in.readJpegAsByteArray());
        assertFalse(in.isMjpegStream());
    }

    @Test
    void readsAStreamWithoutMarkSupportToItsEnd() throws IOException {
        byte[] whole = new byte[] {'x', (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9, 'y'};
        MJpegInputStream in = new MJpegInputStream(new FilterInputStream(new ByteArrayInputStream(whole)) {
            public boolean markSupported() {
                return false;
            }
        });
        // Without mark support, the expected result is the whole stream, including the 'x' before
        // the start marker and the 'y' after the end marker.
        assertArrayEquals(whole, in.readJpegAsByteArray());
        assertFalse(in.isMjpegStream());
    }

    @Test
    void failsWithoutAStartMarker() throws IOException {
        int limit = MJpegInputStream.MAX_HEADER_SIZE;
        // The static limit is shared by every test in the JVM. It is lowered to 16 bytes, below
        // this 30-character text, and restored in finally so other tests keep the default.
        MJpegInputStream.MAX_HEADER_SIZE = 16;
        try {
            assertThrows(IOException.class, () -> stream("no image in this stream at all").readJpegAsByteArray());
        } finally {
            MJpegInputStream.MAX_HEADER_SIZE = limit;
        }
    }

    @Test
    void decodesFramesAndHandsThemOnInABuffer() throws IOException {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A real 32x24 JPEG, all black because a new image's pixels are zero, so it can be
        // decoded. The second copy read as a ByteBuffer must match the encoded bytes exactly.
        ImageIO.write(new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        byte[] frame = jpeg.toByteArray();
        MJpegInputStream in = stream("--b\r\n\r\n", frame, "\r\n--b\r\n\r\n", frame, "\r\n");
        assertEquals(32, in.readJpegAsBufferedImage().getWidth());
        ByteBuffer buffer = in.readJpegAsByteBuffer();
        byte[] read = new byte[buffer.remaining()];
        buffer.get(read);
        assertArrayEquals(frame, read);
    }

    @Test
    void grabberSavesThreeStreamFramesAndOneImage(@TempDir Path folder) throws Exception {
        // Port 0 lets the system choose a free port, and getPort reports the one bound.
        IpCamera camera = new IpCamera(0);
        String base = "http://localhost:" + camera.getPort();
        // The trailing separator makes the grabber's files land inside the folder as 1.jpg to
        // 4.jpg.
        System.setProperty("ipcamera.path", folder + File.separator);
        try {
            MJpegInputStream.main(new String[] {base + IpCamera.STREAM_PATH, base + IpCamera.IMAGE_PATH});
        } finally {
            System.clearProperty("ipcamera.path");
            camera.stop();
        }
        byte[][] saved = new byte[4][];
        for (int k = 1; k <= 4; k++) {
            saved[k - 1] = Files.readAllBytes(folder.resolve(k + ".jpg"));
            // Every saved file must decode to the server's 320-pixel-wide frame.
            assertEquals(320, ImageIO.read(new ByteArrayInputStream(saved[k - 1])).getWidth());
        }
        // Successive stream frames differ because the server draws an increasing counter into each
        // one.
        assertFalse(java.util.Arrays.equals(saved[0], saved[1]));
        assertFalse(java.util.Arrays.equals(saved[1], saved[2]));
    }
}
