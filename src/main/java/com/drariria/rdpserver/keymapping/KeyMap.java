/*
 * Turns a key code into a scan code. It first searches the character table of the requested
 * layout, whose matching position picks the scan code at the same index of specialKeys. If nothing
 * matches there, it searches virtualKeys and returns the scanCodes entry at the same index. It
 * returns 0 when neither table contains the code. Layout tables are registered by numeric layout
 * id in a static map filled once at class load.
 */
package com.drariria.rdpserver.keymapping;

import java.util.HashMap;

/**
 * KeyMap键盘映射将客户端发送过来的virtualKeys转换为对应的scanCodes,各种语言环境下，按照ASCII来对应KeyMapping
 *
 */
public class KeyMap {

	//字符键对应的scanCodes,与各键盘布局数组按下标一一对应
	private static int[] specialKeys = { 41, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11,
			12, 13, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 43, 30, 31,
			32, 33, 34, 35, 36, 37, 38, 39, 40, 44, 45, 46, 47, 48, 49, 50, 51,
			52, 53 };

	//功能键、控制键及小键盘的scanCodes,与virtualKeys按下标一一对应
	private static int[] scanCodes = { 1, 59, 60, 61, 62, 63, 64, 65, 66, 67,
			68, 133, 134, 82, 55, 197, 14, 15, 58, 28, 42, 54, 29, 91, 56, 57,
			184, 221, 29, 199, 207, 211, 201, 209, 200, 203, 208, 205, 69, 53,
			55, 71, 72, 73, 75, 76, 77, 79, 80, 81, 82, 83, 74, 78, 28, 70 };

	//功能键、控制键及小键盘的虚拟键码
	private static int[] virtualKeys = { 27, 112, 113, 114, 115, 116, 117,
			118, 119, 120, 121, 122, 123, 45, 44, 19, 8, 9, 20, 13, 16, 16, 17,
			91, 18, 32, 18, 93, 17, 36, 35, 46, 33, 34, 38, 37, 40, 39, 144,
			111, 106, 103, 104, 105, 100, 101, 102, 97, 98, 99, 96, 110, 109,
			107, 13, 145 };

	//各个国家地区对应的虚拟值

	private static int[] us = { 192, 49, 50, 51, 52, 53, 54, 55, 56, 57, 48,
			189, 187, 81, 87, 69, 82, 84, 89, 85, 73, 79, 80, 219, 221, 220,
			65, 83, 68, 70, 71, 72, 74, 75, 76, 186, 222, 90, 88, 67, 86, 66,
			78, 77, 188, 190, 191 };

	private static int[] fr_ca = { 222, 49, 50, 51, 52, 53, 54, 55, 56, 57,
			48, 189, 187, 81, 87, 69, 82, 84, 89, 85, 73, 79, 80, 219, 221,
			220, 65, 83, 68, 70, 71, 72, 74, 75, 76, 186, 192, 90, 88, 67, 86,
			66, 78, 77, 188, 190, 191 };

	/**
	 * Same positions as us but different values; 65 sits at index 13 here, so under layout 1036 it
	 * yields specialKeys[13], scan code 16.
	 */
	private static int[] fr_fr = { 222, 49, 50, 51, 52, 53, 54, 55, 56, 57,
			48, 219, 187, 65, 90, 69, 82, 84, 89, 85, 73, 79, 80, 221, 186,
			220, 81, 83, 68, 70, 71, 72, 74, 75, 76, 77, 192, 87, 88, 67, 86,
			66, 78, 188, 190, 191, 223 };

	private static int[] fr_bl = { 222, 49, 50, 51, 52, 53, 54, 55, 56, 57,
			48, 219, 189, 65, 90, 69, 82, 84, 89, 85, 73, 79, 80, 221, 186,
			220, 81, 83, 68, 70, 71, 72, 74, 75, 76, 77, 192, 87, 88, 67, 86,
			66, 78, 188, 190, 191, 187 };

	private static int[] fr_sw = { 191, 49, 50, 51, 52, 53, 54, 55, 56, 57,
			48, 219, 221, 81, 87, 69, 82, 84, 90, 85, 73, 79, 80, 186, 192,
			223, 65, 83, 68, 70, 71, 72, 74, 75, 76, 222, 220, 89, 88, 67, 86,
			66, 78, 77, 188, 190, 189 };

	private static int[] uk = { 223, 49, 50, 51, 52, 53, 54, 55, 56, 57, 48,
			189, 187, 81, 87, 69, 82, 84, 89, 85, 73, 79, 80, 219, 221, 222,
			65, 83, 68, 70, 71, 72, 74, 75, 76, 186, 192, 90, 88, 67, 86, 66,
			78, 77, 188, 190, 191 };

	private static int[] gm = { 220, 49, 50, 51, 52, 53, 54, 55, 56, 57, 48,
			219, 221, 81, 87, 69, 82, 84, 90, 85, 73, 79, 80, 186, 187, 191,
			65, 83, 68, 70, 71, 72, 74, 75, 76, 192, 222, 89, 88, 67, 86, 66,
			78, 77, 188, 190, 189 };

	//HashMap将键盘模式和keyCodes进行一对一绑定
	private static HashMap<Integer,int[]> keyHashMap = new HashMap<Integer,int[]>();

	static {
		// The key is the keyLayout value callers pass to getMapKey; any id not registered here
		// falls back to the us table.
		keyHashMap.put(1033,us);
		keyHashMap.put(2057,uk);
		keyHashMap.put(2060,fr_bl);
		keyHashMap.put(3084,fr_ca);
		keyHashMap.put(1036,fr_fr);
		keyHashMap.put(4108,fr_sw);
		keyHashMap.put(1031,gm);
	}

	/**
	 * Trace: keyCode 65 with layout 1033 matches us[26], so the result is specialKeys[26], scan
	 * code 30.
	 */
	public static final int getMapKey(int keyCode, int keyLayout) {
		int [] keys = null;
		if ( keyHashMap.get(keyLayout) == null ){
			keys = us;

		}
		else {

			keys = keyHashMap.get(keyLayout);
		}


		// A layout table must hold at least as many entries as specialKeys, since this loop
		// indexes it by position. The layout search runs first, so a code found here never reaches
		// the virtualKeys table.
		for (int k = 0; k < specialKeys.length; k++) {
			if (keys[k] == keyCode) {
				return specialKeys[k];
			}
		}
		// The first match wins on duplicates: 16 appears twice in virtualKeys, so it always
		// returns 42 and the later 54 is never reached.
		for (int i = 0; i < virtualKeys.length; i++) {
			if (keyCode == virtualKeys[i]) {
				return scanCodes[i];
			}
		}
		return 0;

	}

}
