package org.pelviria.roastingintelligence.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line per record: time, level, logger and message, followed by the stack trace if any.
 */
public class LogFormatter extends Formatter {

	@Override
	public String format(LogRecord record) {
		StringBuilder sb = new StringBuilder(String.format("%1$tF %1$tT.%1$tL %2$-7s %3$s - %4$s%n",
				record.getMillis(), record.getLevel().getName(), record.getLoggerName(), formatMessage(record)));
		if (record.getThrown() != null) {
			StringWriter writer = new StringWriter();
			record.getThrown().printStackTrace(new PrintWriter(writer));
			sb.append(writer);
		}
		return sb.toString();
	}
}
