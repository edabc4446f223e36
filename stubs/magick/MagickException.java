// Stand-in for magick.MagickException (JMagick, not served by Maven Central).
package magick;

public class MagickException extends Exception {
	private static final long serialVersionUID = 1L;

	public MagickException(String message) {
		super(message);
	}
}
