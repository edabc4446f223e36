package com.evdedex.sql;

/**
 * Writes one $name(...) macro of the code's SQL in the syntax of a database; DialResource holds
 * one adapter per function of a dialect file.
 */
interface FunctionAdapter {

	/**
	 * For names the dialect file does not define: the call is written out as it stands, e.g.
	 * $coalesce(a,b) gives coalesce(a,b).
	 */
	FunctionAdapter NONE = new FunctionAdapter() {
		@Override
		public String getSQL(String name, String[] args) {
			// Arguments are joined by ',' without spaces or quoting; empty args give e.g. "now()".
			StringBuilder sb = new StringBuilder(name).append('(');
			for (int i = 0; i < args.length; i++) {
				if (i > 0) sb.append(',');
				sb.append(args[i]);
			}
			return sb.append(')').toString();
		}
	};

	/**
	 * @param name the macro's name, without '$'
	 * @param args the rendered arguments
	 * @return the native SQL text
	 */
	String getSQL(String name, String[] args);
}
