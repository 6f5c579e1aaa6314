/*
 * Tests VideoCaptureDevice against a capture setup that lists one device, "Dummy", with one
 * 320x240 RGB format. The cases cover listing devices and formats, frame delivery throttled by the
 * listener interval, stopping on close and on a second open, and refusing an unknown device.
 * Frames keeps images and errors in copy-on-write lists so the test thread can read them while
 * callbacks add to them. dispose runs once after all tests.
 */
package org.renveno.imaging;

import static org.junit.jupiter.api.Assertions.*;

import com.lti.civil.CaptureException;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.renveno.BaseException;
import org.renveno.ExternalException;

class VideoCaptureDeviceTest {
    private static final String FORMAT = "1- RGB 24bits 320x240 -1fps";

    static class Frames extends VideoCaptureDevice.CaptureDeviceListener {
        final List<BufferedImage> mImages = new CopyOnWriteArrayList<>();
        final List<BaseException> mErrors = new CopyOnWriteArrayList<>();

        public void onNewImage(BufferedImage frame) {
            mImages.add(frame);
        }

        public void onError(BaseException e) {
            mErrors.add(e);
        }
    }

    /**
     * Waits up to 500 × 10 ms = 5 s for a first frame, then captures for another second. Formats
     * must read null once closed, and no frame may arrive in the 200 ms after close.
     */
    private static Frames capture(int interval) throws Exception {
        Frames frames = new Frames();
        frames.setInterval(interval);
        VideoCaptureDevice device = new VideoCaptureDevice();
        assertTrue(device.open("Dummy", FORMAT, frames));
        for (int i = 0; i < 500 && frames.mImages.isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertArrayEquals(new String[] {FORMAT}, device.getVideoFormats());
        Thread.sleep(1000);
        device.close();
        assertNull(device.getVideoFormats());
        int delivered = frames.mImages.size();
        Thread.sleep(200);
        assertEquals(delivered, frames.mImages.size());
        return frames;
    }

    @AfterAll
    static void dispose() {
        VideoCaptureDevice.dispose();
    }

    @Test
    void listsTheDevicesAndTheirFormats() {
        assertArrayEquals(new String[] {"Dummy"}, VideoCaptureDevice.getCaptureDevices());
        assertArrayEquals(new String[] {FORMAT}, VideoCaptureDevice.getVideoFormats("Dummy"));
        assertNull(VideoCaptureDevice.getVideoFormats("No such camera"));
    }

    @Test
    void deliversFramesNoMoreOftenThanTheInterval() throws Exception {
        // Interval 0 should pass every frame and give at least 5 in a second. An interval of 400
        // ms should give only 1 to 3.
        Frames every = capture(0);
        Frames slow = capture(400);
        assertTrue(every.mImages.size() >= 5, every.mImages.size() + " frames");
        assertTrue(slow.mImages.size() >= 1 && slow.mImages.size() <= 3, slow.mImages.size() + " frames");
        assertEquals(320, every.mImages.get(0).getWidth());
        assertEquals(240, every.mImages.get(0).getHeight());

        // Passes a library CaptureException to the listener's two-argument onError; the test
        // expects it to reach onError wrapped as an ExternalException.
        every.onError(null, new CaptureException(new java.io.IOException("lost")));
        assertInstanceOf(ExternalException.class, every.mErrors.get(0));
    }

    @Test
    void openingAgainReleasesTheRunningStream() throws Exception {
        Frames first = new Frames();
        VideoCaptureDevice device = new VideoCaptureDevice();
        // Opens without naming a format.
        assertTrue(device.open("Dummy", first));
        // Opening again must stop delivery to the first listener: its count taken after 200 ms may
        // not grow over the next 500 ms.
        assertTrue(device.open("Dummy", new Frames()));
        Thread.sleep(200);
        int delivered = first.mImages.size();
        Thread.sleep(500);
        device.close();
        assertEquals(delivered, first.mImages.size());
    }

    @Test
    void unknownDeviceDoesNotOpen() throws Exception {
        assertFalse(new VideoCaptureDevice().open("No such camera", new Frames()));
    }
}
