package org.renveno.dev.staubli;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renveno.ctrl.Device;
import org.renveno.net.SocketClient;

/**
 * A Staubli arm reached over one socket; its six axes are its children, named "name-1" to
 * "name-6".
 */
public class StaubliRobot extends Device {
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

    SocketClient mStaubliClient;

    public StaubliRobot(String name, String host, int port) {
        super(name, null);
        mStaubliClient = new SocketClient(host, port);
        for (int axis = 1; axis <= 6; axis++) {
            new StaubliMotor(this, axis);
        }
    }

    /**
     * The last number in a reply, as text: "numRet=12.5" gives "12.5"; null when there is none.
     */
    String getLastNumericalResult(String reply) {
        String last = null;
        Matcher matcher = NUMBER.matcher(reply);
        while (matcher.find()) {
            last = matcher.group();
        }
        return last;
    }
}
