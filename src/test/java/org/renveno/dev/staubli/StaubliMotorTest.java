/*
 * Tests StaubliMotor through StaubliRobot against the in-process StaubliController on a free
 * loopback port, with one new controller and a different axis per test. connect starts the
 * server's accept loop on its own thread and builds a robot whose socket connects on the first
 * command. stopController closes that client and then the server after each test. Cases cover
 * status with power on and off, moves, speed, stop, reference, scale, and failures surfacing as
 * DeviceException.
 */
package org.renveno.dev.staubli;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.renveno.ctrl.Device.DeviceException;
import org.renveno.ctrl.Motor;

import stubs.StaubliController;

class StaubliMotorTest {
    private StaubliController mController;
    private StaubliRobot mRobot;

    /**
     * The axis number is 1-based, while the children list is 0-based.
     */
    private Motor connect(boolean powered, int axis) throws Exception {
        mController = new StaubliController(0, powered);
        // serve blocks in accept, so it needs its own thread; it ends when close shuts the server
        // socket.
        new Thread(mController::serve).start();
        mRobot = new StaubliRobot("arm", "localhost", mController.getPort());
        return (Motor) mRobot.getChildren().get(axis - 1);
    }

    private static void waitInPosition(Motor motor) throws Exception {
        // Gives up silently after 100 polls of 20 ms, about 2 seconds; the assertions that follow
        // catch a move that has not finished.
        for (int i = 0; i < 100 && !motor.readStatus().in_position; i++) {
            Thread.sleep(20);
        }
    }

    @AfterEach
    void stopController() throws Exception {
        if (mController != null) {
            // Closing the client ends the controller's reader for that connection, and closing the
            // server ends its accept loop.
            mRobot.mStaubliClient.close();
            mController.close();
        }
    }

    @Test
    void statusFollowsPowerAndMotion() throws Exception {
        Motor motor = connect(true, 1);
        Motor.MotorStatus status = motor.readStatus();
        assertFalse(status.open_loop);
        assertTrue(status.in_position);
        assertTrue(status.referenced);
        assertEquals(0, status.error_mask);

        mRobot.mStaubliClient.close();
        mController.close();
        // A new controller started with power off must make the axis report open loop.
        assertTrue(connect(false, 1).readStatus().open_loop);
    }

    @Test
    void moveReachesTargetAndLeavesOtherAxes() throws Exception {
        Motor motor = connect(true, 2);
        assertEquals("arm-2", motor.getName());
        motor.changeSpeed(50);
        // At 50 percent the controller moves 2 × 50 = 100 units per second, so 12.5 takes about
        // 125 ms.
        motor.move(12.5);
        waitInPosition(motor);
        assertEquals(12.5, motor.updatePosition());
        // At the default scale of 1, the cached counts equal the motor units.
        assertEquals(12.5, motor.getCachedVariable("Position"));
        assertEquals(0.0, ((Motor) mRobot.getChildren().get(0)).updatePosition());
        assertEquals(0.0, ((Motor) mRobot.getChildren().get(2)).updatePosition());
    }

    @Test
    void speedSetsHowLongAMoveRuns() throws Exception {
        Motor motor = connect(true, 3);
        // At 1 percent the rate is 2 units per second, so the 10-unit move needs 5 s and is still
        // running after 200 ms. At 100 percent the rate is 200 units per second, so the return
        // from about 0.4 takes a few ms.
        motor.changeSpeed(1);
        motor.move(10);
        Thread.sleep(200);
        assertFalse(motor.readStatus().in_position);
        motor.changeSpeed(100);
        motor.move(0);
        Thread.sleep(200);
        assertTrue(motor.readStatus().in_position);
    }

    @Test
    void stopHoldsTheAxisBetweenStartAndTarget() throws Exception {
        Motor motor = connect(true, 4);
        motor.changeSpeed(1);
        motor.move(12.5);
        // At 2 units per second, about 0.6 units are covered after 300 ms, inside 0 to 12.5. Once
        // stopped, the position must stay the same 200 ms later.
        Thread.sleep(300);
        motor.stop();
        double held = motor.updatePosition();
        assertTrue(held > 0 && held < 12.5, "held at " + held);
        Thread.sleep(200);
        assertEquals(held, motor.updatePosition());
    }

    @Test
    void referenceReturnsOnlyThisAxisToZero() throws Exception {
        Motor motor = connect(true, 5);
        // Index 5 is axis 6, so moving it checks that reference touches only axis 5.
        Motor other = (Motor) mRobot.getChildren().get(5);
        other.move(3);
        waitInPosition(other);
        motor.move(7);
        waitInPosition(motor);
        motor.reference();
        waitInPosition(motor);
        assertEquals(0.0, motor.updatePosition());
        assertEquals(3.0, other.updatePosition());
    }

    @Test
    void scaleConvertsMotorUnitsToCounts() throws Exception {
        Motor motor = connect(true, 6);
        motor.setScale(10);
        motor.move(1.5);
        waitInPosition(motor);
        assertEquals(1.5, motor.updatePosition());
        // Scale 10 turns 1.5 motor units into 15 counts, which is what the cache holds.
        assertEquals(15.0, motor.getCachedVariable("Position"));
    }

    @Test
    void failuresComeBackAsDeviceException() throws Exception {
        int port;
        // This server answers every ';'-terminated command with an error line that holds no
        // number, so no reply can be parsed.
        try (ServerSocket unparsable = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = unparsable.getLocalPort();
            new Thread(() -> {
                try (Socket socket = unparsable.accept()) {
                    InputStream in = socket.getInputStream();
                    for (int c = in.read(); c >= 0; c = in.read()) {
                        if (c == ';') {
                            socket.getOutputStream().write("error: unknown command\n".getBytes());
                        }
                    }
                } catch (Exception e) {
                    // the robot went away
                }
            }).start();
            Motor motor = (Motor) new StaubliRobot("bad", "localhost", port).getChildren().get(0);
            assertThrows(DeviceException.class, motor::updatePosition);
            assertThrows(DeviceException.class, motor::readStatus);
        }
        // The server socket is closed by now, so nothing listens on the port, and the failed
        // connection must also come back as DeviceException.
        Motor unreachable = (Motor) new StaubliRobot("gone", "localhost", port).getChildren().get(0);
        assertThrows(DeviceException.class, unreachable::readStatus);
    }
}
