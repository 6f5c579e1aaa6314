/*
 * Stand-in for an IP camera (a device): an HTTP server on this machine. An MJPEG stream
 * (multipart/x-mixed-replace) at /axis-cgi/mjpg/video.cgi, whose frames are drawn with a counter
 * and JPEG-encoded as they are sent, and one JPEG with Content-Length at /jpg/image.jpg.
 * Start: java stubs/IpCamera.java PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class IpCamera {
    public static final String STREAM_PATH = "/axis-cgi/mjpg/video.cgi";
    public static final String IMAGE_PATH = "/jpg/image.jpg";
    private static final String BOUNDARY = "myboundary";

    private final HttpServer mServer;
    private final AtomicInteger mFrameCounter = new AtomicInteger();

    public IpCamera(int port) throws IOException {
        // Binds to the loopback address only, so unlike a camera on the network it accepts
        // connections from this machine alone; a port of 0 lets the system choose a free port,
        // which getPort then reports.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext(STREAM_PATH, this::sendStream);
        mServer.createContext(IMAGE_PATH, this::sendImage);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private byte[] drawFrame() throws IOException {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.drawString("frame " + mFrameCounter.incrementAndGet(), 10, 25);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    private void sendImage(HttpExchange exchange) throws IOException {
        byte[] jpeg = drawFrame();
        exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
        exchange.sendResponseHeaders(200, jpeg.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(jpeg);
        }
    }

    // sends frames, ten a second, until the client goes away
    private void sendStream(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace;boundary=" + BOUNDARY);
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            while (true) {
                byte[] jpeg = drawFrame();
                out.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length
                        + "\r\n\r\n").getBytes());
                out.write(jpeg);
                out.write("\r\n".getBytes());
                out.flush();
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) throws IOException {
        IpCamera camera = new IpCamera(Integer.parseInt(args[0]));
        System.out.println("IP camera stand-in on port " + camera.getPort());
    }
}
