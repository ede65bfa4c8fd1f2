/*
 * Formats each log record as one line of date and time, level name and message, ended by CRLF.
 */
package melvato.tools;

import java.text.SimpleDateFormat;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

class LogFormatter extends Formatter {

	@Override
	public String format(LogRecord r) {
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyy HH:mm:ss");
		return new StringBuilder(sdf.format(r.getMillis())).append(" ").append(r.getLevel().toString()).append(" ").append(r.getMessage()).append("\r\n").toString();
	}

}
