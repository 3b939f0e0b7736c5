/*
 * Writes and reads the batch marker at the start of task titles. encode builds the prefix. decode
 * and stripBatchPrefix share one pattern anchored at the start, so a title either yields all three
 * fields plus the remaining title, or is treated as unmarked.
 */
package com.vallanex.clouddownload.creator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 批量任务的标记写在任务标题（sourcePageTitle）前面：
 * "[batch:&lt;tagId&gt;|&lt;解析器名&gt;|&lt;本批总数&gt;]&lt;作品标题&gt;"，
 * 例如 "[batch:b1700000000000|抖音|12]我的作品".
 */
public final class BatchTitleCodec {

    /**
     * tagId must be non-empty and free of '|' and ']'. The parser name may be empty but has the
     * same character limits, and the total must be digits.
     */
    private static final Pattern PREFIX = Pattern.compile("^\\[batch:([^|\\]]+)\\|([^|\\]]*)\\|(\\d+)\\]");

    private BatchTitleCodec() {}

    public static String encode(String tagId, String parserName, int total, String title) {
        // Callers must keep tagId non-empty and keep '|' and ']' out of tagId and parserName, or
        // decode will not recognise the title. A null title becomes an empty suffix.
        return "[batch:" + tagId + "|" + parserName + "|" + total + "]" + (title == null ? "" : title);
    }

    /** {tagId, 解析器名, 总数}；不是批量任务的标题返回 null */
    public static String[] decode(String sourcePageTitle) {
        if (sourcePageTitle == null) return null;
        Matcher m = PREFIX.matcher(sourcePageTitle);
        return m.find() ? new String[]{m.group(1), m.group(2), m.group(3)} : null;
    }

    public static String stripBatchPrefix(String sourcePageTitle) {
        if (sourcePageTitle == null) return null;
        Matcher m = PREFIX.matcher(sourcePageTitle);
        // Returns the text after the closing bracket, so "[batch:b1|x|3]Clip" gives "Clip".
        // Unmarked titles come back unchanged.
        return m.find() ? sourcePageTitle.substring(m.end()) : sourcePageTitle;
    }
}
