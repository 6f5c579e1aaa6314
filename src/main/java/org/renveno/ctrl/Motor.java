/*
 * Defines a motor axis whose public calls pass to abstract do* methods that subclasses implement
 * against the hardware. Positions cross between motor units and counts through one scale factor.
 * move converts its target from motor units to counts before doMove. updatePosition reads counts,
 * caches them with a timestamp through Device and returns motor units. Status, stop, speed and
 * reference calls go straight through, so speed is never scaled.
 */
package org.renveno.ctrl;

import org.renveno.ThreadInterruptedException;

/**
 * A motor axis. Subclasses talk to the hardware in counts through the do* methods; the public
 * calls take and give positions in motor units, converted with the scale.
 */
public abstract class Motor extends Device {
    /**
     * A plain snapshot that doReadStatus fills on each call; its public fields are not updated
     * afterwards.
     */
    public static class MotorStatus {
        public boolean open_loop;
        public boolean in_position;
        public boolean busy;
        public boolean lim_inf;
        public boolean lim_sup;
        public boolean referenced;
        public int error_mask;
    }

    public enum CoordinateSystem {
        motor, counts
    }

    // counts per motor unit
    private double mScale = 1.0;

    public Motor(String name, Device parent) {
        super(name, parent);
    }

    public void setScale(double scale) {
        mScale = scale;
    }

    public double transformPosition(double position, CoordinateSystem from, CoordinateSystem to) {
        if (from == to) {
            return position;
        }
        // Motor to counts multiplies and counts to motor divides: at scale 10, move(1.5) sends
        // 15.0 counts, and a reading of 15 counts comes back as 1.5.
        return (from == CoordinateSystem.motor) ? position * mScale : position / mScale;
    }

    protected abstract MotorStatus doReadStatus() throws DeviceException, ThreadInterruptedException;

    protected abstract double doReadPosition() throws DeviceException, ThreadInterruptedException;

    protected abstract void doMove(double counts) throws DeviceException, ThreadInterruptedException;

    protected abstract void doStop() throws DeviceException, ThreadInterruptedException;

    protected abstract void doChangeSpeed(double speed) throws DeviceException, ThreadInterruptedException;

    protected abstract void doReference() throws DeviceException, ThreadInterruptedException;

    public MotorStatus readStatus() throws DeviceException, ThreadInterruptedException {
        return doReadStatus();
    }

    /**
     * Reads the position, caches it as "Position" in counts and returns it in motor units.
     */
    public double updatePosition() throws DeviceException, ThreadInterruptedException {
        double counts = doReadPosition();
        // The cache holds counts, not motor units, so at scale 10 getCachedVariable("Position")
        // gives 15.0 while this method returns 1.5.
        setCachedVariable("Position", counts);
        setUpdated();
        return transformPosition(counts, CoordinateSystem.counts, CoordinateSystem.motor);
    }

    public void move(double position) throws DeviceException, ThreadInterruptedException {
        doMove(transformPosition(position, CoordinateSystem.motor, CoordinateSystem.counts));
    }

    public void stop() throws DeviceException, ThreadInterruptedException {
        doStop();
    }

    public void changeSpeed(double speed) throws DeviceException, ThreadInterruptedException {
        // Speed is handed on unconverted; the scale applies only to positions.
        doChangeSpeed(speed);
    }

    public void reference() throws DeviceException, ThreadInterruptedException {
        doReference();
    }
}
