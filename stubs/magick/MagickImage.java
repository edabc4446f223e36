// Stand-in for magick.MagickImage (JMagick, not served by Maven Central): keeps the source file and the
// operations asked for, and hands the work on to ImageMagick's command line (convert) when the image is
// written; the output format follows the extension of the file name set with setFileName.
package magick;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MagickImage {

	private final String source;
	private final List<String> operations;
	private String fileName;

	public MagickImage(ImageInfo info) throws MagickException {
		// This only checks that the file exists, so a file that is not an image fails at
		// writeImage, while JMagick's constructor reads the image.
		if (!new File(info.fileName).isFile())
			throw new MagickException("Unable to read image " + info.fileName);
		this.source = info.fileName;
		this.operations = new ArrayList<>();
		this.fileName = info.fileName;
	}

	private MagickImage(String source, List<String> operations) {
		this.source = source;
		this.operations = operations;
		this.fileName = source;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/** A copy scaled to exactly cols x rows pixels. */
	public MagickImage scaleImage(int cols, int rows) throws MagickException {
		List<String> ops = new ArrayList<>(operations);
		ops.add("-scale");
		ops.add(cols + "x" + rows + "!");
		return new MagickImage(source, ops);
	}

	public boolean writeImage(ImageInfo info) throws MagickException {
		List<String> cmd = new ArrayList<>();
		cmd.add("convert");
		cmd.add(source + "[0]");
		cmd.addAll(operations);
		cmd.add(fileName);
		try {
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes());
			if (p.waitFor() != 0)
				throw new MagickException("convert failed: " + out.trim());
		} catch (MagickException e) {
			throw e;
		} catch (Exception e) {
			throw new MagickException("convert failed: " + e);
		}
		return true;
	}
}
