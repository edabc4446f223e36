/*
 * Logs a byte array as hex text. The message goes out at debug level, then one info line per 16
 * bytes. Each line starts with its offset padded to eight hex digits. For example, bytes 10 and -1
 * at offset 16 give "00000010: 0a ff ".
 */
package com.drariria.rdpserver.common;

import org.apache.log4j.Logger;

/**
 * HexDump将数据以16进制形式打印到日志
 * */
public class HexDump {
	static Logger logger = Logger.getLogger(HexDump.class);

	public HexDump() {
		super();

	}

	public void encode(byte[] data, String msg) {

        logger.debug(msg);

        int addr = 0;

        while (addr < data.length) {

            String offset = Integer.toHexString(addr);/* 转为十六进制 */

            // Left-pads the offset to eight digits according to how many hex digits toHexString
            // produced.
            switch (offset.length()) {

            case 1:
                offset = "0000000".concat(offset);
                break;

            case 2:
                offset = "000000".concat(offset);
                break;

            case 3:
                offset = "00000".concat(offset);
                break;

            case 4:
                offset = "0000".concat(offset);
                break;

            case 5:
                offset = "000".concat(offset);
                break;

            case 6:
                offset = "00".concat(offset);
                break;

            case 7:
                offset = "0".concat(offset);
                break;

            case 8:
                break;

            default:
                return;

            }

            offset = offset.concat(": ");

            // i and addr advance together, so a line ends after 16 bytes or at the end of data. An
            // empty array logs only msg.
            for (int i = 0; i < 16 && addr < data.length; i++, addr++) {

                // Masking with 0xFF turns a signed byte such as -1 into 255, so the text has one
                // or two digits; a single digit gets a leading zero.
                String number = Integer.toHexString(data[addr] & 0xFF);

                switch (number.length()) {

                case 1:
                    number = "0".concat(number);
                    break;

                case 2:
                    break;

                default:
                    logger.info(offset);
                    return;
                }


                offset = offset.concat(number).concat(" ");

            }


            logger.info(offset);

        }
    }

}
