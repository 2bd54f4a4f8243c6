/*
 * Writes rows of strings as delimited text through a PrintWriter wrapped around the given Writer.
 * The shorter constructors fill in defaults: a comma separator, double-quote as both quote and
 * escape character, and a "\n" line ending. writeNext formats one row, writeAll repeats it and
 * reports percentage progress, and close flushes before closing both writers.
 */
package com.mitara.mover.backup;

import com.mitara.mover.Marker;
import com.mitara.mover.MarkerImpl;
import com.mitara.mover.transfer.SizeListener;

import java.io.Closeable;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.List;

public class CsvWriter implements Closeable {

    private PrintWriter printer;
    private Writer writer;
    private Marker converter;

    private char separator;
    private char quote;
    private char escape;
    private String newline;
    private SizeListener progressListener;

    public CsvWriter(Writer writer) {
        this(writer, ',');
    }

    public CsvWriter(Writer writer, char separator) {
        this(writer, separator, '"');
    }

    public CsvWriter(Writer writer, char separator, char quotechar) {
        this(writer, separator, quotechar, '"');
    }

    public CsvWriter(Writer writer, char separator, char quotechar, char escapechar) {
        this(writer, separator, quotechar, escapechar, "\n");
    }

    public CsvWriter(Writer writer, char separator, char quotechar, char escapechar, String newline) {
        this.converter = new MarkerImpl();
        this.writer = writer;
        this.printer = new PrintWriter(writer);
        this.separator = separator;
        this.quote = quotechar;
        this.escape = escapechar;
        this.newline = newline;
    }

    /**
     * Only values holding the quote or escape character go through escapeValue; writeNext still
     * wraps every other non-null value in quotes.
     */
    private boolean needsQuoting(String str) {
        if (str.indexOf(this.quote) != -1 || str.indexOf(this.escape) != -1) {
            return true;
        }
        return false;
    }

    protected StringBuilder escapeValue(String value) {
        StringBuilder sb = new StringBuilder(128);
        for (int j = 0; j < value.length(); ++j) {
            char nextChar = value.charAt(j);
            // An escape of 0 turns escaping off; with the defaults, a"b becomes a""b.
            if (this.escape != 0 && nextChar == this.quote) {
                sb.append(this.escape).append(nextChar);
            } else if (this.escape != 0 && nextChar == this.escape) {
                sb.append(this.escape).append(nextChar);
            } else {
                sb.append(nextChar);
            }
        }
        return sb;
    }
    public void flush() {
        printer.flush();
    }

    public void writeAll(List<String[]> allLines) {
        if (allLines == null || allLines.size() == 0) {
            return;
        }
        int count = 0;
        int total = allLines.size();
        for (String[] line: allLines) {

            writeNext(line);
            ++count;
            if (progressListener != null) {
                // Integer percentage: the first of three rows reports 1 * 100 / 3 = 33, and the
                // last reports 100.
                progressListener.onSizeUpdate(count * 100 / total, total);
            }
        }
    }

    public void writeNext(String[] values) {
        // A null row writes nothing, not even a line ending.
        if (values == null) {
            return;
        }

        StringBuilder sb = new StringBuilder(128);
        for (int i = 0; i < values.length; ++i) {
            if (i != 0) {
                sb.append(separator);
            }
            String value = values[i];
            // A null field adds nothing between its separators, so {"a", null} is written as "a",
            // with an empty, unquoted last field.
            if (value != null) {
                if (this.quote != 0) {
                    sb.append(this.quote);
                }
                if (needsQuoting(value)) {
                    value = escapeValue(value).toString();
                }
                sb.append(value);
                if (this.quote != 0) {
                    sb.append(this.quote);
                }
            }
        }
        sb.append(this.newline);

        // Output stays buffered in the PrintWriter until flush or close.
        printer.write(sb.toString());
    }

    @Override
    public void close() throws IOException {
        // Flushing first pushes buffered rows to the underlying writer before the streams are
        // closed.
        flush();
        printer.close();
        writer.close();
        progressListener = null;
    }
}
