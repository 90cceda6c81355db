// Stand-in for JAI's PNGDecodeParam (JAI is served by no registry here): whether the alpha channel is dropped.
package com.sun.media.jai.codec;

public class PNGDecodeParam {
	boolean m_suppressAlpha = false;

	public void setSuppressAlpha(boolean suppressAlpha) { m_suppressAlpha = suppressAlpha; }
}
