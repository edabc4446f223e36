// Stand-in for electric.xml.ParseException (Electric XML, not served by Maven Central).
package electric.xml;

public class ParseException extends Exception {
	private static final long serialVersionUID = 1L;

	public ParseException(String message) {
		super(message);
	}
}
