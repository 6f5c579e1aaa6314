package org.renveno.ctrl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.renveno.BaseException;

/**
 * A named device in a tree: a robot lists its axes as children. It keeps the last values read
 * from the hardware in a cache.
 */
public class Device {
    public static class DeviceException extends BaseException {
        public DeviceException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private final String mName;
    private final List<Device> mChildren = new ArrayList<>();
    private final Map<String, Object> mCachedVariables = new HashMap<>();
    private long mUpdated;

    /**
     * A non-null parent lists the new device among its children.
     */
    public Device(String name, Device parent) {
        mName = name;
        if (parent != null) {
            parent.mChildren.add(this);
        }
    }

    public String getName() {
        return mName;
    }

    public List<Device> getChildren() {
        return mChildren;
    }

    public synchronized void setCachedVariable(String name, Object value) {
        mCachedVariables.put(name, value);
    }

    public synchronized Object getCachedVariable(String name) {
        return mCachedVariables.get(name);
    }

    /**
     * Records the time, in milliseconds, at which the cache was last set.
     */
    public synchronized void setUpdated() {
        mUpdated = System.currentTimeMillis();
    }
}
