/*
 * Builds session ids and cookies and reads the KSESSIONID cookie back from a request. encode and
 * decode convert between a non-negative long and base-62 text over the 62-character digits table.
 * generateSessionId concatenates the encoded current time, one marker character whose table index
 * is even for registered users and odd for others, and the last seven characters of an encoded
 * random value. The cookie helpers always use path "/" and set the domain and max age only when
 * those are given.
 */
package com.evdedex.core;

import java.security.SecureRandom;
import java.util.Random;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public final class SessionUtil {

	private static final Random random = new SecureRandom();
	private static final char[] digits = new char[] { 'p', 'V', '7', '1', 'o', 'v', 'l', 'F', 'Y', 'D', 'u', 'e', 'A', 'z', 'd', 'M', 'y', 'X', '5', 'L', 'm', 'E', 'O', 'c', 'k', 'i', 'J',
			'H', '9', '0', 's', 'w', 'h', 'a', 'U', 'n', 'R', '3', 'B', 'r', '8', 'j', '2', 'Q', 't', 'P', 'b', 'C', 'I', '4', '6', 'Z', 'f', 'N', 'G', 'q', 'S', 'T', 'W', 'x', 'K', 'g' };

	/**
	 * Without a positive liveAge the cookie keeps the servlet default max age, so it lasts only
	 * for the browser session.
	 */
	public static Cookie createCookie(String sessionId, String domain, int liveAge) {
		Cookie cookie = new Cookie("KSESSIONID", sessionId);
		if (domain != null && !"".equals(domain))
			cookie.setDomain(domain);
		cookie.setPath("/");
		if (liveAge > 0)
			cookie.setMaxAge(liveAge);
		return cookie;
	}

	public static Cookie createCookie(String name, String value, String domain, int liveAge) {
		Cookie cookie = new Cookie(name, value);
		if (domain != null && !"".equals(domain))
			cookie.setDomain(domain);
		cookie.setPath("/");
		if (liveAge > 0)
			cookie.setMaxAge(liveAge);
		return cookie;
	}

	/**
	 * Accumulates on the negative side and negates at the end; a two-character string with table
	 * indexes a then b yields a*62+b. An empty string fails at charAt(0), and characters outside
	 * the table contribute -1.
	 */
	static long decode(String s) {
		int radix = digits.length;
		long result = 0;

		int i = 0, max = s.length();
		int digit = digit(s.charAt(i++));

		for (result = -digit; i < max;) {
			digit = digit(s.charAt(i++));
			result *= radix;
			result -= digit;
		}

		return -result;
	}

	/**
	 * Returns the index of c in digits, so digit(digits[k]) == k for k from 0 to 61.
	 */
	private static final int digit(char c) {
		switch (c) {
		case 'p':
			return 0;
		case 'V':
			return 1;
		case '7':
			return 2;
		case '1':
			return 3;
		case 'o':
			return 4;
		case 'v':
			return 5;
		case 'l':
			return 6;
		case 'F':
			return 7;
		case 'Y':
			return 8;
		case 'D':
			return 9;
		case 'u':
			return 10;
		case 'e':
			return 11;
		case 'A':
			return 12;
		case 'z':
			return 13;
		case 'd':
			return 14;
		case 'M':
			return 15;
		case 'y':
			return 16;
		case 'X':
			return 17;
		case '5':
			return 18;
		case 'L':
			return 19;
		case 'm':
			return 20;
		case 'E':
			return 21;
		case 'O':
			return 22;
		case 'c':
			return 23;
		case 'k':
			return 24;
		case 'i':
			return 25;
		case 'J':
			return 26;
		case 'H':
			return 27;
		case '9':
			return 28;
		case '0':
			return 29;
		case 's':
			return 30;
		case 'w':
			return 31;
		case 'h':
			return 32;
		case 'a':
			return 33;
		case 'U':
			return 34;
		case 'n':
			return 35;
		case 'R':
			return 36;
		case '3':
			return 37;
		case 'B':
			return 38;
		case 'r':
			return 39;
		case '8':
			return 40;
		case 'j':
			return 41;
		case '2':
			return 42;
		case 'Q':
			return 43;
		case 't':
			return 44;
		case 'P':
			return 45;
		case 'b':
			return 46;
		case 'C':
			return 47;
		case 'I':
			return 48;
		case '4':
			return 49;
		case '6':
			return 50;
		case 'Z':
			return 51;
		case 'f':
			return 52;
		case 'N':
			return 53;
		case 'G':
			return 54;
		case 'q':
			return 55;
		case 'S':
			return 56;
		case 'T':
			return 57;
		case 'W':
			return 58;
		case 'x':
			return 59;
		case 'K':
			return 60;
		case 'g':
			return 61;
		default:
			return -1;
		}
	}

	/**
	 * Expects i >= 0 and emits digits from least significant to most significant into a 12-slot
	 * buffer. Eleven base-62 digits already exceed the long range, so twelve slots suffice. For
	 * example, encode(62) starts from i=-62, writes digits[0], divides to -1, then writes
	 * digits[1], giving digits[1] followed by digits[0].
	 */
	public static String encode(long i) {
		char[] buf = new char[12];
		int charPos = buf.length - 1;
		int radix = digits.length;
		for (i = -i; i <= -radix; i /= radix)
			buf[charPos--] = digits[(int) (-(i % radix))];
		buf[charPos] = digits[(int) (-i)];
		return new String(buf, charPos, buf.length - charPos);
	}

	static String generateSessionId(boolean registered) {
		StringBuffer sb = new StringBuffer();

		String s = encode(System.currentTimeMillis());
		sb.append(s);

		if (registered)
			sb.append(nextChar(true));
		else
			sb.append(nextChar(false));

		// Dividing by 10 keeps Math.abs away from Long.MIN_VALUE, whose absolute value stays
		// negative. The subtracted value is then at most a tenth of Long.MAX_VALUE, so the result
		// is at least 0.9 * MAX, encodes to eleven characters, and always has seven to take.
		s = encode(Long.MAX_VALUE - Math.abs(random.nextLong() / 10));
		sb.append(s.substring(s.length() - 7));

		return sb.toString();
	}

	public static String getRandomString() {
		// Each part is up to eleven characters with no separator, so the total length varies and
		// the parts cannot be split apart again.
		return encode(Math.abs(random.nextLong())) + encode(Math.abs(random.nextLong()));
	}

	public static String getSessionIdFromCookie(HttpServletRequest request) {
		Cookie[] cs = request.getCookies();
		// getCookies returns null when the request carries no cookies; otherwise the first cookie
		// named KSESSIONID wins.
		if (cs == null)
			return null;
		for (int i = 0; i < cs.length; i++) {
			if ("KSESSIONID".equals(cs[i].getName()))
				return cs[i].getValue();
		}
		return null;
	}

	static boolean likeSession(String sessionId) {
		return true;
	}

	// registered sessions get an even-indexed character, others an odd-indexed one
	private static char nextChar(boolean doubles) {
		while (true) {
			// Of the 62 possible indexes, 31 are even and 31 are odd, so about two draws are
			// needed on average.
			int i = random.nextInt(62);

			if (doubles && i % 2 == 0)
				return digits[i];
			if (!doubles && i % 2 == 1)
				return digits[i];
		}
	}

	/**
	 * The private constructor blocks instances; every member is static.
	 */
	private SessionUtil() {

	}
}
