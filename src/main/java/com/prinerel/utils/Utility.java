package com.prinerel.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Utility {
	/**
	 * @return the exception with its full stack trace, as text for a log line
	 */
	public static String stringifyException(Exception ex) {
		StringWriter sw = new StringWriter();
		ex.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
