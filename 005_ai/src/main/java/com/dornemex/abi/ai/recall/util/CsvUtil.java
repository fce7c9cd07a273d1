/*
 * Encodes and decodes comma-separated records. encodeLine quotes a field only when it holds a
 * comma, a quote or a line break; readRecord joins physical lines until the quotes balance, so a
 * quoted line break stays inside one record; decodeLine then splits that record into fields. Text
 * that may contain quoted line breaks must go through readRecord before decodeLine, since
 * decodeLine sees only the string it is given.
 */
package com.dornemex.abi.ai.recall.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * CSV 读写工具（RFC 4180）：含逗号、引号或换行的字段用双引号包裹，引号写两次
 */
public class CsvUtil {

    private CsvUtil() {
    }

    /**
     * 编码一行记录，null 字段写为空串
     */
    public static String encodeLine(String... fields) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            // A null field becomes an empty one, so encodeLine("a", null) gives a, with nothing
            // after the comma.
            String field = fields[i] == null ? "" : fields[i];
            // Only these four characters force quoting: a"b is written as "a""b", while abc is
            // written bare.
            if (field.indexOf(',') >= 0 || field.indexOf('"') >= 0 || field.indexOf('\n') >= 0 || field.indexOf('\r') >= 0) {
                sb.append('"').append(field.replace("\"", "\"\"")).append('"');
            } else {
                sb.append(field);
            }
        }
        return sb.toString();
    }

    /**
     * 读取一条完整记录：引号内的换行属于字段，记录可跨多行；读到末尾返回 null
     */
    public static String readRecord(BufferedReader reader) throws IOException {
        String line = reader.readLine();
        if (line == null) {
            return null;
        }
        StringBuilder record = new StringBuilder(line);
        // An odd number of quote characters means a quoted field is still open; a doubled quote
        // adds two and keeps the parity, so "x""y" counts four and ends the record.
        while (countQuotes(record) % 2 != 0) {
            String next = reader.readLine();
            // At end of input with a quote still open, the partial record is returned as it stands
            // rather than raising an error.
            if (next == null) {
                break;
            }
            // readLine strips the line terminator, so a single \n is put back; a \r\n inside a
            // quoted field therefore comes back as \n.
            record.append('\n').append(next);
        }
        return record.toString();
    }

    /**
     * 解码一条记录为字段数组
     */
    public static String[] decodeLine(String line) {
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted) {
                if (c == '"') {
                    // Inside quotes a doubled quote yields one literal quote and skips its
                    // partner; a lone quote ends the quoted section, and later characters are
                    // appended to the same field.
                    if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
                        field.append('"');
                        i++;
                    } else {
                        quoted = false;
                    }
                } else {
                    field.append(c);
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        // The last field is always added, so an empty line gives one empty field and a,b, gives
        // three fields.
        fields.add(field.toString());
        return fields.toArray(new String[0]);
    }

    private static int countQuotes(CharSequence text) {
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '"') {
                count++;
            }
        }
        return count;
    }
}
