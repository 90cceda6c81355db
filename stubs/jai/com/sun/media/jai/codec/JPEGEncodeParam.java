// Stand-in for JAI's JPEGEncodeParam (JAI is served by no registry here): the JPEG quality, 0..1.
package com.sun.media.jai.codec;

public class JPEGEncodeParam {
	float m_quality = 0.75f;

	public void setQuality(float quality) { m_quality = quality; }
}
