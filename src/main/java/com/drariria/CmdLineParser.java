/*
 * Maps option spellings to shared Option objects, and parse fills in one value per Option from an
 * argument array. addStringOption registers "-c" and "--name", or only "--name", so either
 * spelling stores under the same Option. parse clears earlier values and skips arguments not
 * starting with "-". getOptionValue then reads the result.
 */
package com.drariria;

import java.util.HashMap;

/**
 * 命令行参数解析: 选项写作 -c value, --config value 或 --config=value。
 */
public class CmdLineParser {

    /**
     * 命令行选项
     */
    public static class Option {
    }

    /**
     * 命令行格式错误
     */
    public static class OptionException extends Exception {
        private static final long serialVersionUID = 1L;

        OptionException(String msg) {
            super(msg);
        }
    }

    private final HashMap<String, Option> options = new HashMap<String, Option>();
    private final HashMap<Option, Object> values = new HashMap<Option, Object>();

    public final Option addStringOption(char shortForm, String longForm) {
        Option opt = new Option();
        options.put("-" + shortForm, opt);
        options.put("--" + longForm, opt);
        return opt;
    }

    public final Option addStringOption(String longForm) {
        Option opt = new Option();
        options.put("--" + longForm, opt);
        return opt;
    }

    public final void parse(String[] args) throws OptionException {
        values.clear();
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (!arg.startsWith("-")) {
                continue;
            }
            String value = null;
            int eq = arg.indexOf('=');
            // Only long forms are split at '=': "--config=a.xml" gives key "--config" and value
            // "a.xml", while "-c=a.xml" is looked up whole and fails as unknown.
            if (arg.startsWith("--") && eq > 0) {
                value = arg.substring(eq + 1);
                arg = arg.substring(0, eq);
            }
            Option opt = options.get(arg);
            if (opt == null) {
                throw new OptionException("未知的选项: " + arg);
            }
            if (value == null) {
                if (i + 1 >= args.length) {
                    throw new OptionException("选项缺少取值: " + arg);
                }
                // The next argument is taken as the value even when it starts with "-", and ++i
                // keeps the loop from reading it again.
                value = args[++i];
            }
            values.put(opt, value);
        }
    }

    /**
     * 选项的取值, 未给出时返回null
     */
    public final Object getOptionValue(Option opt) {
        return values.get(opt);
    }
}
