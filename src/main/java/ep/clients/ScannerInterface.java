package ep.clients;

///////////////////////////////////////////////////////////////////////////////////
//!!! Binding to the native scanner library that the Scanner downloads and loads !!!//
///////////////////////////////////////////////////////////////////////////////////

public class ScannerInterface
{
	private static boolean s_initialized = false;

	public static void globalInit()
	{
		nativeInit();
		s_initialized = true;
	}

	/** Releases the library; does nothing where it was not initialized (test mode, upload only). */
	public static void globalRelease()
	{
		if (s_initialized)
		{
			nativeRelease();
			s_initialized = false;
		}
	}

	private static native void nativeInit();

	private static native void nativeRelease();

	/** @return 0 when there is no scanner */
	public static native int isDriverValid();

	/** @param type file type of the scanned pages, e.g. JPG; quality for JPEG, 0..100 */
	public static native void setExportFileType(String type, int quality);

	/**
	 * Scans the pages in the feeder to baseFileName_0.ext, baseFileName_1.ext...
	 * @return the number of pages scanned
	 */
	public static native int scan(String baseFileName, boolean interfaceVisible);

	/** Lets the user select the scanner source. */
	public static native void selectSource();

	/** Lets the user set the scanner defaults. */
	public static native void setDefaults();
}
