// Stand-in for magick.ImageInfo (JMagick, not served by Maven Central): names the image file to read.
package magick;

public class ImageInfo {

	String fileName;

	public ImageInfo(String fileName) throws MagickException {
		this.fileName = fileName;
	}
}
