/*
 * Drives one joint axis of a robot arm by sending script statements, one per sendReceive call,
 * over the robot's socket client and parsing numeric replies with the robot's
 * getLastNumericalResult. Reads chain statements through controller-side variables (boolRet,
 * numRet, jCurrentPos), so each sequence must run in the order written. Moves and referencing copy
 * the current joint point, overwrite only this axis, issue movej, then refresh the position. Every
 * motor of the same robot shares the client and these variable names.
 */
package org.renveno.dev.staubli;

import org.renveno.ThreadInterruptedException;
import org.renveno.ctrl.Device;
import org.renveno.ctrl.Motor;
import org.renveno.net.SocketClient;

public class StaubliMotor extends Motor {
    /**
     * Taken from the robot at construction, so it is the same client the robot and its other axes
     * use.
     */
    SocketClient mSocketClient;
    /**
     * Selects the joint field in statements; axis 3 yields "jCurrentPos.j3".
     */
    int mAxisID;
    StaubliRobot mRobot;
    
    MotorStatus mMotorStatus;

    /**
     * The name joins the robot name and axis, e.g. robot "arm" with axis 2 gives "arm-2".
     */
    StaubliMotor(final StaubliRobot robot, int AxisID) {
        super(robot.getName() + "-" + AxisID, robot);
        this.mSocketClient = robot.mStaubliClient;
        this.mAxisID = AxisID;
        this.mRobot = robot;
    }

    protected MotorStatus doReadStatus() throws DeviceException, ThreadInterruptedException {
        final MotorStatus status = new MotorStatus();

        // a powered arm counts as closed loop
        try {
            String command = "boolRet=isPowered();";

            byte[] msg = command.getBytes();

            byte[] rtn = mSocketClient.sendReceive(msg);

            // sel turns the boolean into 1 or 2 so the reply parses as an integer; the reply to
            // the first statement is not inspected.
            command = "numRet=sel(boolRet,1,2);";

            msg = command.getBytes();

            rtn = mSocketClient.sendReceive(msg);

            String result = mRobot.getLastNumericalResult(new String(rtn));
            // Powered (1) means closed loop; any other number means open loop.
            if (Integer.parseInt(result) == 1) {
                status.open_loop = false;  // Is NOT open loop
            } else status.open_loop = true;
        } catch (Exception ex) {
            // Any failure, including a reply that does not parse as an integer, surfaces as
            // DeviceException.
            throw new DeviceException("communication error, do readposition", ex);
        }
        try {
            String command = "boolRet=isSettled();";

            byte[] msg = command.getBytes();

            byte[] rtn = mSocketClient.sendReceive(msg);

            // Settled maps to 3, not settled to 4.
            command = "numRet=sel(boolRet,3,4);";

            msg = command.getBytes();

            rtn = mSocketClient.sendReceive(msg);

            String result = mRobot.getLastNumericalResult(new String(rtn));

            if (Integer.parseInt(result) == 3) {
                status.in_position = true;
            } else status.in_position = false;
        } catch (Exception ex) {
            throw new DeviceException("communication error, do readposition", ex);
        }
        

        // the remaining flags are not queried and are set to normal values
        status.busy = false;
        // These flags are fixed rather than queried, so limits and errors are never reported from
        // here.
        status.lim_inf = false;
        status.lim_sup = false;
        status.referenced = true;
        status.error_mask = 0;

        return status;
    }

    protected double doReadPosition() throws DeviceException, ThreadInterruptedException {
        try {
            // 1. First store the current position ...
            String command = "jCurrentPos=herej();";

            byte[] msg = command.getBytes();

            byte[] rtn = mSocketClient.sendReceive(msg);

            // 2. ...then get the position values for this axis
            command = "numRet=jCurrentPos.j" + mAxisID + ";";

            // For axis 2 this sends "numRet=jCurrentPos.j2;".
            msg = command.getBytes();

            rtn = mSocketClient.sendReceive(msg);

            String position = mRobot.getLastNumericalResult(new String(rtn));

            // A non-numeric reply throws here and is wrapped below.
            return Double.parseDouble(position);
        } catch (Exception ex) {
            throw new DeviceException("communication error, do readposition", ex);
        }
    }
    
    /**
     * Converts the motor-coordinate position to counts before caching it under "Position".
     */
    void updateCacheVariables( double position ) {
        setCachedVariable("Position", 
            transformPosition(position, CoordinateSystem.motor , CoordinateSystem.counts));
        setUpdated();
    }

    protected void doMove(double counts) throws DeviceException, ThreadInterruptedException {
        try {
            // 1. First store the current position ...
            String command = "jDestPos=herej();";

            byte[] msg = command.getBytes();

            mSocketClient.sendReceive(msg);

            // 2. update the j-point
            command = "jDestPos.j" + mAxisID + "=" + counts + ";";

            // The target goes in verbatim via double-to-string, e.g. 45.0 on axis 1 sends
            // "jDestPos.j1=45.0;".
            msg = command.getBytes();

            mSocketClient.sendReceive(msg);

            // 3. move to this point
            command = "movej(jDestPos,flange,mNomSpeed);";

            // flange and mNomSpeed are names resolved by the controller script.
            msg = command.getBytes();

            mSocketClient.sendReceive(msg);

            // Refreshes the position after movej, so the cached value follows the motion.
            this.updatePosition();
        } catch (Exception e) {
            throw new DeviceException("communication error", e);
        }
    }

    protected void doStop() throws DeviceException, ThreadInterruptedException {

        try {
            String command = "restMotion();";

            byte[] msg = command.getBytes();

            // Any reply to restMotion is ignored; only a communication failure raises.
            mSocketClient.sendReceive(msg);
        } catch (Exception e) {
            throw new DeviceException("communication error", e);
        }
    }


    protected void doChangeSpeed(double speed) throws DeviceException, ThreadInterruptedException {
        try {
            // A speed of 50.0 sends "setMonitorSpeed(50.0);".
            String command = "setMonitorSpeed(" + speed + ");";

            byte[] msg = command.getBytes();

            mSocketClient.sendReceive(msg);
        } catch (Exception e) {
            throw new DeviceException("communication error", e);
        }
    }

    /**
     * Referencing drives this axis to joint value 0.0 and keeps the other joints as read by herej.
     */
    protected void doReference() throws DeviceException, ThreadInterruptedException {
        try {
            // 1. First store the current position ...
            String command = "jCurrentPos=herej();";

            byte[] msg = command.getBytes();

            mSocketClient.sendReceive(msg);

            // 2. update the j-point
            command = "jCurrentPos.j" + mAxisID + "=0.0;";

            msg = command.getBytes();

            mSocketClient.sendReceive(msg);

            // 3. move to this point
            command = "movej(jCurrentPos,flange,mNomSpeed);";

            msg = command.getBytes();

            mSocketClient.sendReceive(msg);

            this.updatePosition();
        } catch (Exception e) {
            throw new DeviceException("communication error", e);
        }

    }

}
