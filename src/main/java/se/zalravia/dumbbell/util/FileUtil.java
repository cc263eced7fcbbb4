package se.zalravia.dumbbell.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utility class for working with files
 * 
 */
public class FileUtil {

    /**
     * Copy data from an input stream into a file.
     * 
     * @param input
     *            The InputStream to use as source of data.
     * @param output
     *            The file to write to.
     * @throws IOException
     */
    public static void copy(InputStream input, File output) throws IOException {
	OutputStream out = new FileOutputStream(output);
	byte[] buffer = new byte[1024];
	int length;
	try {
	    // read returns -1 at end of stream. Each pass writes only the bytes actually read, up to 1024.
	    while ((length = input.read(buffer, 0, buffer.length)) != -1) {
		out.write(buffer, 0, length);
	    }
	} finally {
	    out.close();
	    // Closes the caller's stream as well, so it can't be reused after the copy.
	    input.close();
	}
    }

}
