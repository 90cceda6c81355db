// Stand-in for JAI's Interpolation (JAI is served by no registry here): names the resampling used by "scale".
package javax.media.jai;

public class Interpolation {
	public static final int INTERP_NEAREST = 0;
	public static final int INTERP_BILINEAR = 1;

	final int m_type;

	private Interpolation(int type) { m_type = type; }

	/**
	 * Accepts any type, unlike JAI, which rejects unknown ones.
	 */
	public static Interpolation getInstance(int type) { return new Interpolation(type); }
}
