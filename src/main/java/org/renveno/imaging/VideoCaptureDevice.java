/*
 * Wraps a capture library to list devices by description, list each device's video formats as
 * display strings, and open one device as a running stream whose frames go to a listener. One
 * static capture system is built lazily by initLibrary and shared by every static lookup and
 * instance until a dispose method releases it. Formats are matched by the exact string
 * convertVideoFormatToString builds, so a format passed to open should come from getVideoFormats.
 * Each instance holds at most one stream, and open closes the previous one first.
 */
package org.renveno.imaging;

import com.lti.civil.CaptureDeviceInfo;
import com.lti.civil.CaptureException;
import com.lti.civil.CaptureObserver;
import com.lti.civil.CaptureStream;
import com.lti.civil.CaptureSystem;
import com.lti.civil.CaptureSystemFactory;
import com.lti.civil.DefaultCaptureSystemFactorySingleton;
import com.lti.civil.Image;
import com.lti.civil.VideoFormat;
import com.lti.civil.awt.AWTImageConverter;

import java.awt.image.BufferedImage;

import org.renveno.BaseException;
import org.renveno.ExternalException;
import org.renveno.InitializationException;

public class VideoCaptureDevice {
	
    // abstract class for capture device listener
    public static abstract class CaptureDeviceListener implements CaptureObserver {
        public abstract void onNewImage(BufferedImage frame);

        @Override
        public void onError(CaptureStream sender, CaptureException e) {
            this.onError(new ExternalException(e));
        }

        public abstract void onError(BaseException e);
        
        @Override
        public void onNewImage(CaptureStream sender, Image image) {
        	// skip frames that arrive before the next frame is due
        	if( mNextFrameDueTo <= 0 || System.currentTimeMillis() > mNextFrameDueTo ) {
	        	BufferedImage img = AWTImageConverter.toBufferedImage(image);
	            onNewImage(img);
	            // schedule the next frame mInterval ms from now, or accept every frame if no interval is set
	            mNextFrameDueTo = (mInterval > 0) ? (System.currentTimeMillis() + mInterval) : 0;
        	}
        }

        private long mNextFrameDueTo = 0;
        private int mInterval = 0;
        /**
         * A due time already scheduled is kept, so a new interval only applies from the next
         * delivered frame; zero or negative delivers every frame.
         */
        public void setInterval( int interval ) {
        	mInterval = interval;
        }
    }

    // capture library stuff
    private static final CaptureSystemFactory factory = DefaultCaptureSystemFactorySingleton.instance();
    private static CaptureSystem system;
    /**
     * Later calls reuse the system until a dispose method clears the field.
     */
    private static void initLibrary() throws CaptureException {
        if(system == null) {
            system = factory.createCaptureSystem();
            system.init();
        }
    }
    
    public static void disposeCaptureDevices() {
        if(system != null) {
            try {
                system.dispose();
                // If dispose throws, the error is dropped and the field keeps the old system.
                system = null;
            } catch (CaptureException ex) {
            }
        }
    }
    
    public static String [] getCaptureDevices() {
        try {
            initLibrary();
            // Descriptions come back in list order; a CaptureException yields an empty array.
            CaptureDeviceInfo[] info = (CaptureDeviceInfo[]) system.getCaptureDeviceInfoList().toArray(new CaptureDeviceInfo[0]);
            String [] ret = new String[info.length];
            for(int i=0; i<info.length; i++) {
                ret[i] = info[i].getDescription();
            }
            return ret;
        } catch (CaptureException ex) {
        }
        return new String [] {};
    }

    private static CaptureDeviceInfo getCaptureDevice( String desc) {
        try {
            initLibrary();
            CaptureDeviceInfo[] info = (CaptureDeviceInfo[]) system.getCaptureDeviceInfoList().toArray(new CaptureDeviceInfo[0]);
            for(int i=0; i<info.length; i++) {
                // The first device whose description equals desc wins, so a later duplicate can
                // never be chosen; null comes back when nothing matches or the library fails.
                if( info[i].getDescription().equals(desc) )
                    return info[i];
            }            
        } catch (CaptureException ex) {
        }
        return null;
    }
    
    private static String convertVideoFormatToString(VideoFormat [] formats, int index) {
       VideoFormat format = formats[index];
       String ret = "";
       // Index 0 with RGB24 at 640x480 and 29.97 fps gives "1- RGB 24bits 640x480 30fps"; any
       // other type returns "Unknown " without the index, so such formats share one string.
       ret += (index+1) + "- ";
       switch(format.getFormatType()) {
           case VideoFormat.RGB24: ret += "RGB 24bits ";
           break;
           case VideoFormat.RGB32: ret += "RGB 32bits ";
           break;
           default: return "Unknown ";
       }
       ret += format.getWidth() + "x" + format.getHeight() + " ";
       ret += Math.round(format.getFPS()) + "fps";
       return ret;
    }
    
    public static String [] getVideoFormats(String desc) {
        CaptureDeviceInfo device = getCaptureDevice(desc);
        // An unknown device gives null, while a capture failure below gives an empty array.
        if( device == null )
            return null;
        
        try {
            initLibrary();
            CaptureStream stream = system.openCaptureDeviceStream(device.getDeviceID());
            VideoFormat [] formats;
            // The stream is opened only to list formats, and the finally block stops and disposes
            // it even if listing throws.
            try {
                formats = stream.enumVideoFormats().toArray(new VideoFormat[0]);
            } finally {
                stream.stop();
                stream.dispose();
            }
            
            String [] ret = new String [formats.length];
            for(int i=0; i<formats.length; i++) {
                ret[i] = VideoCaptureDevice.convertVideoFormatToString(formats, i);
            }
            return ret; 
        } catch (CaptureException ex) {
        }
        return new String [] {};
    }
    
    public String [] getVideoFormats() {
        // Uses the open device's description; with none open, desc is null and matches no device,
        // so null is returned.
        return getVideoFormats(desc);
    }

    public boolean open( String desc, CaptureDeviceListener listener) throws BaseException {
        // Passing no format leaves the device's default format in place.
        return open(desc, null, listener);
    }
    
    private String desc = null;
    private CaptureStream stream;
    
    public boolean open( String desc, String format, CaptureDeviceListener listener) throws BaseException
    {
        // Closed first: a running stream is released, and desc and stream are cleared so that a
        // missing device or a failed start leaves them null.
        close();
        
        CaptureDeviceInfo device = getCaptureDevice(desc);
        if( device == null ) {
            return false;
        }
            
        CaptureStream cs = null;
        try {
            initLibrary();
            cs = system.openCaptureDeviceStream(device.getDeviceID());
            // If no format string matches, the stream silently keeps its default format.
            if( format != null ) {
                VideoFormat [] formats = cs.enumVideoFormats().toArray(new VideoFormat[0]);
                for(int i=0; i < formats.length; i++) {
                    if( format.equals( VideoCaptureDevice.convertVideoFormatToString(formats, i)) ) {
                        cs.setVideoFormat(formats[i]);
                        break;
                    }
                }
            }
            // The listener is set before start so no early frame is missed.
            cs.setObserver(listener);
            cs.start();
            // Fields are set only after start succeeds.
            this.desc = desc;
            this.stream = cs;
            return true;
            
        } catch (CaptureException ex) {
            // A stream that failed to take its format or to start is released before rethrowing.
            if( cs != null ) {
                try {
                    cs.dispose();
                } catch( CaptureException e ) {}
            }
            throw new InitializationException("capture device", ex);
        }
    }
    
    // close video device
    public void close() {
        // Stop and dispose errors are ignored, and both fields are cleared either way.
        if(stream != null) {
            try {
                stream.stop();
                stream.dispose();
            } catch( Exception ex ) {}
        }
        stream = null;
        desc = null;
    }

    // dispose all devices
    public static void dispose() {
        // Same effect as disposeCaptureDevices; streams held by instances are not closed here.
        if( system != null ) {
            try {
                system.dispose();
                system = null;
            } catch(CaptureException ex) {}
        }
    }
}
