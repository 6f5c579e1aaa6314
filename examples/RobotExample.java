/*
 * Example: drives one axis of a Staubli arm, then captures a few frames from the first camera.
 * Run after the build (see README): java -cp target/classes:target/lib/* -Djava.library.path=target
 *     examples/RobotExample.java HOST PORT
 */
import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.renveno.BaseException;
import org.renveno.ctrl.Motor;
import org.renveno.dev.staubli.StaubliRobot;
import org.renveno.imaging.VideoCaptureDevice;

public class RobotExample {
    public static void main(String[] args) throws Exception {
        // args[0] is the host and args[1] the port. The robot adds its six axes as children in
        // order 1 to 6. Its socket client connects only on the first command, so nothing touches
        // the network before readStatus.
        StaubliRobot robot = new StaubliRobot("arm", args[0], Integer.parseInt(args[1]));
        // Index 1 is the second child, the axis named "arm-2".
        Motor axis = (Motor) robot.getChildren().get(1);
        Motor.MotorStatus status = axis.readStatus();
        System.out.println(axis.getName() + " closed loop: " + !status.open_loop + ", in position: " + status.in_position);
        // With the default scale of 1, the printed motor units equal the counts read.
        System.out.println(axis.getName() + " position: " + axis.updatePosition());
        axis.changeSpeed(50);
        axis.move(12.5);
        // Polls every 50 ms with no time limit until the axis reports in position.
        while (!axis.readStatus().in_position) {
            Thread.sleep(50);
        }
        System.out.println(axis.getName() + " moved to: " + axis.updatePosition());
        axis.reference();
        while (!axis.readStatus().in_position) {
            Thread.sleep(50);
        }
        System.out.println(axis.getName() + " referenced to: " + axis.updatePosition());
        axis.stop();

        String[] devices = VideoCaptureDevice.getCaptureDevices();
        System.out.println("capture devices: " + Arrays.toString(devices));
        // devices[0] throws ArrayIndexOutOfBoundsException when no capture device is listed.
        String[] formats = VideoCaptureDevice.getVideoFormats(devices[0]);
        System.out.println("formats of " + devices[0] + ": " + Arrays.toString(formats));
        VideoCaptureDevice camera = new VideoCaptureDevice();
        VideoCaptureDevice.CaptureDeviceListener listener = new VideoCaptureDevice.CaptureDeviceListener() {
            public void onNewImage(BufferedImage frame) {
                System.out.println("frame " + frame.getWidth() + "x" + frame.getHeight());
            }

            public void onError(BaseException e) {
                System.out.println("capture error: " + e.getCause());
            }
        };
        // Per the capture test, frames reach the listener no more often than once per this
        // interval.
        listener.setInterval(250);
        camera.open(devices[0], formats[0], listener);
        // Frames arrive through the listener while main sleeps for about a second.
        Thread.sleep(1000);
        camera.close();
        // Static release of the capture library, made after the last device is closed.
        VideoCaptureDevice.dispose();
    }
}
