/*
 * Plain mutable holder of image viewer settings, each public field starting at a default: capture
 * source disabled, jpg type, a 3000 interval, unit scaling and zoom, and no rotation, mirroring or
 * grayscale.
 */
package org.renveno.imaging;

// --- holds image viewer settings
public class ImageViewerConfig {
	
	public String			source_type 			= ImageSource.DISABLED_SOURCE_TYPE;
	public String			source 					= "";
	public String			pars 					= "";
	public String			type 					= "jpg";
	public int 				interval 				= 3000;
	public boolean			threaded_rendering 		= false;
	public double			scaling 				= 1.0;
	public double			rotation_angle 			= 0.0;
	public boolean			mirrored 				= false;
	public boolean			grayscale 				= false;
	public ImageRenderer.RenderingMode	
							rendering_mode 			= ImageRenderer.RenderingMode.Normal;
	/**
	 * Boxed, unlike scaling, so it may also be set to null.
	 */
	public Double			zoom 					= 1.0;
	// manual calibration settings
	public double			calibration_scale_x 	= 1.0;
	public double			calibration_scale_y 	= 1.0;
	public int				calibration_fix_x 		= 1;
	public int				calibration_fix_y 		= 1;
}
