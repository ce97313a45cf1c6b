package com.zennolor.ap.hebd.ford.ui.utility;

/**
 * Various enumerations common for DLNA module.
 */
public class DlnaEnums {
	/**
	 * Resolution type of the content.
	 */
	public enum ResolutionType {
		/**
		 * UNKNOWN is last here and in SeekMode but first in ProtectionType, so ordinals differ.
		 */
		VGA,
		HD,
		UNKNOWN;
	}
	
	/**
	 * Seek mode to be used in playback.
	 */
	public enum SeekMode {
		BYTE_RANGE,
		TIME_BASE,
		BYTE_AND_TIME,
		UNKNOWN;
	}
	
	/**
	 * Protection scheme used for the file.
	 */
	public enum ProtectionType {
		UNKNOWN,
		DTCP,
		JPEG_TN;
	}

}
