/*
 * Stand-in for a Staubli arm controller (a device): a TCP server on this machine that reads each
 * command up to its ';' and answers one line. It keeps six joints, a power flag, a monitor speed
 * in percent and named joint points, and understands only the commands StaubliMotor sends.
 * Start: java stubs/StaubliController.java PORT [off]   ("off" starts it with the power off)
 */
package stubs;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StaubliController {
    // joint units per second at a monitor speed of 1 percent
    private static final double RATE_PER_PERCENT = 2.0;
    private static final Pattern IS_POWERED = Pattern.compile("boolRet=isPowered\\(\\)");
    private static final Pattern IS_SETTLED = Pattern.compile("boolRet=isSettled\\(\\)");
    private static final Pattern SEL = Pattern.compile("numRet=sel\\(boolRet,([^,]+),([^)]+)\\)");
    private static final Pattern HEREJ = Pattern.compile("(\\w+)=herej\\(\\)");
    private static final Pattern READ_JOINT = Pattern.compile("numRet=(\\w+)\\.j([1-6])");
    private static final Pattern SET_JOINT = Pattern.compile("(\\w+)\\.j([1-6])=(.+)");
    private static final Pattern MOVEJ = Pattern.compile("movej\\((\\w+),flange,mNomSpeed\\)");
    private static final Pattern REST = Pattern.compile("restMotion\\(\\)");
    private static final Pattern SPEED = Pattern.compile("setMonitorSpeed\\((.+)\\)");

    private final ServerSocket mServer;
    /**
     * Power is fixed when the server is built, so isPowered gives the same answer for its whole
     * life, unlike a real controller, whose arm power can be switched on and off while it runs.
     */
    private final boolean mPowered;
    private final Map<String, double[]> mPoints = new HashMap<>();
    private double mSpeed = 100.0;
    private boolean mBoolRet;
    // the current move: from mStart at mStartTime to mTarget, taking mDuration ms
    private double[] mStart = new double[6];
    private double[] mTarget = new double[6];
    private long mStartTime;
    private double mDuration;

    public StaubliController(int port, boolean powered) throws IOException {
        mServer = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        mPowered = powered;
    }

    public int getPort() {
        return mServer.getLocalPort();
    }

    public void close() throws IOException {
        mServer.close();
    }

    /**
     * Serves each connection in its own thread until the server is closed.
     */
    public void serve() {
        try {
            while (true) {
                Socket socket = mServer.accept();
                Thread thread = new Thread(() -> talk(socket));
                thread.setDaemon(true);
                thread.start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void talk(Socket socket) {
        try (socket) {
            Reader in = new InputStreamReader(socket.getInputStream());
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            StringBuilder command = new StringBuilder();
            for (int c = in.read(); c >= 0; c = in.read()) {
                if (c == ';') {
                    out.println(answer(command.toString().trim()));
                    command.setLength(0);
                } else {
                    command.append((char) c);
                }
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    synchronized String answer(String command) {
        try {
            Matcher m;
            if (IS_POWERED.matcher(command).matches()) {
                mBoolRet = mPowered;
                return "boolRet=" + mBoolRet;
            } else if (IS_SETTLED.matcher(command).matches()) {
                mBoolRet = Arrays.equals(joints(), mTarget);
                return "boolRet=" + mBoolRet;
            } else if ((m = SEL.matcher(command)).matches()) {
                return "numRet=" + plain(Double.parseDouble(m.group(mBoolRet ? 1 : 2)));
            } else if ((m = HEREJ.matcher(command)).matches()) {
                mPoints.put(m.group(1), joints());
                return "ok";
            } else if ((m = READ_JOINT.matcher(command)).matches()) {
                return "numRet=" + plain(point(m.group(1))[Integer.parseInt(m.group(2)) - 1]);
            } else if ((m = SET_JOINT.matcher(command)).matches()) {
                point(m.group(1))[Integer.parseInt(m.group(2)) - 1] = Double.parseDouble(m.group(3));
                return "ok";
            } else if ((m = MOVEJ.matcher(command)).matches()) {
                startMove(point(m.group(1)).clone());
                return "ok";
            } else if (REST.matcher(command).matches()) {
                startMove(joints());
                return "ok";
            } else if ((m = SPEED.matcher(command)).matches()) {
                mSpeed = Double.parseDouble(m.group(1));
                return "ok";
            }
            return "error: unknown command";
        } catch (IllegalArgumentException e) {
            return "error: bad value";
        } catch (IllegalStateException e) {
            return "error: " + e.getMessage();
        }
    }

    private double[] point(String name) {
        double[] point = mPoints.get(name);
        if (point == null) {
            throw new IllegalStateException("undefined point");
        }
        return point;
    }

    /**
     * Joints run on a straight line at a constant rate set only by the monitor speed, with no
     * acceleration or braking. The mNomSpeed descriptor named in movej is not read, unlike a real
     * arm, whose moves follow the descriptor's speed and acceleration limits.
     */
    private void startMove(double[] target) {
        mStart = joints();
        mTarget = target;
        mStartTime = System.currentTimeMillis();
        double distance = 0;
        for (int i = 0; i < 6; i++) {
            distance = Math.max(distance, Math.abs(target[i] - mStart[i]));
        }
        mDuration = distance * 1000 / (RATE_PER_PERCENT * mSpeed);
    }

    // the joints now, on the line from mStart to mTarget
    private double[] joints() {
        double done = mDuration <= 0 ? 1 : (System.currentTimeMillis() - mStartTime) / mDuration;
        if (done >= 1) {
            return mTarget.clone();
        }
        double[] joints = new double[6];
        for (int i = 0; i < 6; i++) {
            joints[i] = mStart[i] + (mTarget[i] - mStart[i]) * done;
        }
        return joints;
    }

    private static String plain(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    public static void main(String[] args) throws IOException {
        StaubliController controller = new StaubliController(Integer.parseInt(args[0]),
                !(args.length > 1 && args[1].equals("off")));
        System.out.println("Staubli controller stand-in on port " + controller.getPort());
        controller.serve();
    }
}
