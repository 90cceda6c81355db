// Stand-in for JAI's TransposeDescriptor (JAI is served by no registry here): the "transpose" op's types.
package javax.media.jai.operator;

public class TransposeDescriptor {
	/**
	 * Plain ints here, where JAI declares these as TransposeType.
	 */
	public static final int FLIP_VERTICAL = 0;
	public static final int FLIP_HORIZONTAL = 1;
	public static final int ROTATE_90 = 4;
	public static final int ROTATE_270 = 6;
}
