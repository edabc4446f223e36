/*
 * Lets an interpreted script set a variable in the current scraper context, which invoke finds in
 * the interpreter under a fixed name; with no context nothing happens, and lookup errors become
 * ScriptException.
 */
package com.drariria.scraper.runtime.scripting;

import bsh.CallStack;
import bsh.EvalError;
import bsh.Interpreter;

import com.drariria.scraper.exception.ScriptException;
import com.drariria.scraper.runtime.ScraperContext;

public class SetContextVar {
	public static void invoke(Interpreter interpreter, CallStack callstack, String name, Object value) {		
		try {
			ScraperContext context = (ScraperContext) interpreter.get("___web_harvest_context___");
			if (context != null) {
				context.setVar(name, value);
			}
		} catch (EvalError e) {
			throw new ScriptException("Cannot get web-Harvest context from interpreter: " + e.getMessage(), e);
		}
	}
}
