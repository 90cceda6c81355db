// Stand-in for JAI's FileSeekableStream (JAI is served by no registry here): a SeekableStream over a file.
package com.sun.media.jai.codec;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileSeekableStream extends SeekableStream {

	public FileSeekableStream(File file) throws IOException { super(new FileInputStream(file)); }

	public FileSeekableStream(String name) throws IOException { this(new File(name)); }
}
