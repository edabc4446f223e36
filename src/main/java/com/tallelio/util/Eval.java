/*
 * Evaluates BeanShell expressions and caches each result under its own source text in one shared
 * map. The interpreter also sees that map as the variable "map", so generated scripts of the form
 * map.put("expr", expr); fill the cache directly. excuteKey splices cached values into templates,
 * get handles one key, and getEvalMap returns values for a set of keys. All interpreter runs are
 * serialized on one lock, while cache lookups happen outside it. A failed evaluation is only
 * logged by exec(String) but raised as KingleException by exec(String[]) and getEvalMap.
 */
package com.tallelio.util;

import bsh.Interpreter;

import com.drariria.KingleException;
import com.drariria.Logger;
import com.drariria.util.Arr;
import com.drariria.util.Factory;
import com.drariria.util.Search;

import java.util.ArrayList;
import java.util.Map;

/**
 * 用 BeanShell 计算表达式，并缓存每个表达式的结果。
 */
public final class Eval {

	/**
	 * Built lazily on the first getInstance call; the synchronized method keeps it to one
	 * instance.
	 */
	private static Eval instance = null;

	public static synchronized Eval getInstance() {
		if (instance == null) {
			instance = new Eval();
		}
		return instance;
	}

	private final Interpreter inter;

	private final Map map;

	private final Object lock = new Object();

	private Eval() {
		map = Factory.newHashMap();
		inter = new Interpreter();
		try {
			// Binding the cache into the interpreter is what lets evaluated scripts store results;
			// if binding fails, construction throws KingleException.
			inter.set("map", map);
		} catch (Exception e) {
			throw new KingleException("Eval \u521d\u59cb\u5316\u9519\u8bef!");
		}
	}

	public String excuteKey(String base, char start, char end) {
		String[] arr = Search.splitKey(base, start, end);
		return excuteKey(arr);
	}

	public String excuteKey(String base, String start, String end) {
		String[] arr = Search.splitKey(base, start, end);
		return excuteKey(arr);
	}

	/**
	 * Odd indexes of arr are treated as keys and even ones as literal text. Cached keys are folded
	 * into the preceding literal and nulled, missing ones are evaluated together in one script,
	 * then the text is rebuilt. For example, {"a=", "1+2", ""} with an empty cache runs
	 * map.put("1+2",1+2); and returns "a=3". arr is modified in place.
	 */
	public String excuteKey(String[] arr) {
		StringBuffer exec = new StringBuffer();
		// 求变量键值
		for (int i = 0; i < arr.length; i++) {
			if (i % 2 != 0) {
				// 变量
				Object tmp = map.get(arr[i]);
				if (tmp != null) {
					// 已经存在
					arr[i - 1] = arr[i - 1] + tmp.toString();
					arr[i] = null;
				} else {
					// 未生成
					exec.append("map.put(\"").append(arr[i]).append("\",")
							.append(arr[i]).append(");\n");
				}
			}
		}
		// 生成变量
		if (exec.length() != 0) {
			exec(exec.toString());
			exec.delete(0, exec.length());
		}
		// 拼装字符串
		for (int i = 0; i < arr.length; i++) {
			if (i % 2 != 0) {
				if (arr[i] != null) {
					Object tmp = map.get(arr[i]);
					if (tmp != null) {
						exec.append(tmp.toString());
					} else {
						// A key whose evaluation failed or produced null is output as its raw
						// text.
						exec.append(arr[i]);
					}
				}
			} else {
				exec.append(arr[i]);
			}
		}
		return exec.toString();
	}

	public void search(String base, String start, String end, StringBuffer eval) {
		String[] arr = Search.splitKey(base, start, end);
		for (int i = 0; i < arr.length; i++) {
			if (i % 2 != 0) {
				if (!map.containsKey(arr[i])) {
					eval.append("map.put(\"").append(arr[i]).append("\",")
							.append(arr[i]).append(");\n");
				}
			}
		}
	}

	public void exec(String eval) {
		synchronized (lock) {
			try {
				inter.eval(eval);
			} catch (Exception e) {
				Logger.log("Eval \u8ba1\u7b97\u9519\u8bef! =========");
				Logger.log(eval);
			}
		}
	}

	public String get(Object key) {
		Object o = map.get(key);
		if (o == null) {
			// A key still absent after evaluation, from a null result or an error, is returned as
			// its own text.
			exec("map.put(\"" + key + "\"," + key + ");\n");
			o = map.get(key);
			if (o == null) {
				return key.toString();
			}
		}
		return o.toString();
	}

	/**
	 * Repeats the missing-key check inside the lock, so a key cached by another thread meanwhile
	 * is not evaluated twice; duplicates in distinctKeys are not removed here.
	 */
	public void exec(String[] distinctKeys) {
		String[] nones = getNone(distinctKeys);
		if (nones.length == 0) {
			return;
		}

		synchronized (lock) {
			nones = getNone(nones);
			if (nones.length == 0) {
				return;
			}
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < nones.length; i++) {
				sb.append("map.put(\"").append(nones[i]).append("\",").append(
						nones[i]).append(");\n");
			}
			try {
				inter.eval(sb.toString());
			} catch (Exception e) {
				throw new KingleException("\u6267\u884c\u9519\u8bef", e, "\u6267\u884c\u9519\u8bef:" + sb);
			}
		}
	}

	public Map getEvalMap(String[] distinctKeys) {
		// Duplicates are removed first, so each expression is written into the script once.
		distinctKeys = Arr.distinct(distinctKeys);
		String[] nones = getNone(distinctKeys);
		if (nones.length == 0) {
			// 命中缓存
			return getComplet(distinctKeys);
		}
		// 没中缓存
		synchronized (lock) {
			nones = getNone(distinctKeys);
			// 第二次确认 (double-checked locking)
			if (nones.length == 0) {
				return getComplet(distinctKeys);
			}
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < nones.length; i++) {
				sb.append("map.put(\"").append(nones[i]).append("\",").append(
						nones[i]).append(");\n");
			}
			try {
				inter.eval(sb.toString());
			} catch (Exception e) {
				throw new KingleException("\u6267\u884c\u9519\u8bef", e, "\u6267\u884c\u9519\u8bef:" + sb);
			}
		}
		return getComplet(distinctKeys);
	}

	/**
	 * Returns the keys that have no cache entry yet, in input order; an empty array means all are
	 * cached.
	 */
	private String[] getNone(String[] distinctKeys) {
		int len = distinctKeys.length;
		ArrayList list = new ArrayList();
		for (int i = 0; i < len; i++) {
			if (!map.containsKey(distinctKeys[i])) {
				list.add(distinctKeys[i]);
			}
		}
		String[] none = new String[list.size()];
		list.toArray(none);
		return none;
	}

	private Map getComplet(String[] distinctKeys) {
		Map complet = Factory.newHashMap();
		for (int i = 0; i < distinctKeys.length; i++) {
			complet.put(distinctKeys[i], map.get(distinctKeys[i]));
		}
		return complet;
	}

}
