/*
 * Turns the flat download list into display rows. Each title goes through BatchTitleCodec.decode:
 * untagged tasks become task rows, and tagged tasks gather into one BatchGroup per tagId, whose
 * header row sits where the batch's first task appeared. For example, tasks A(b1), B(untagged),
 * C(b1) give [header b1 with A and C, task B]. BatchGroup derives its counts and average progress
 * from the tasks it collected, and filterByTag pulls one batch back out of a full list.
 */
package com.vallanex.clouddownload.creator;

import com.vallanex.download.parser.app.entity.DownloadInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 把同一批（标题带同一 tagId，见 BatchTitleCodec）的下载任务折叠成一个分组头,
 * 分组头排在该批第一个任务的位置; 其它任务照常各占一行.
 */
public final class BatchGroupingHelper {

    private BatchGroupingHelper() {}

    public static List<DisplayItem> groupForDisplay(List<DownloadInfo> tasks) {
        List<DisplayItem> display = new ArrayList<>();
        // LinkedHashMap keeps the groups in first-seen order, and lookup by tagId lets later
        // members join the header already placed.
        Map<String, BatchGroup> groups = new LinkedHashMap<>();
        for (DownloadInfo t : tasks) {
            String[] tag = BatchTitleCodec.decode(t.getSourcePageTitle());
            if (tag == null) {
                display.add(DisplayItem.task(t));
                continue;
            }
            BatchGroup g = groups.get(tag[0]);
            if (g == null) {
                g = new BatchGroup();
                // parserName and total come from the first task seen for this tag; later members
                // with other values do not change them.
                g.tagId = tag[0];
                g.parserName = tag[1];
                // The codec pattern admits only digits here, but a digit string too large for int
                // makes parseInt throw.
                g.total = Integer.parseInt(tag[2]);
                groups.put(g.tagId, g);
                DisplayItem header = new DisplayItem();
                header.type = 1;
                header.group = g;
                // The header goes into the display list at once. Its group object is shared, so
                // its task list keeps growing as the loop goes on.
                display.add(header);
            }
            g.tasks.add(t);
        }
        return display;
    }

    /** 某一批的任务, 返回新的可修改列表 */
    public static List<DownloadInfo> filterByTag(List<DownloadInfo> all, String tagId) {
        List<DownloadInfo> list = new ArrayList<>();
        for (DownloadInfo t : all) {
            String[] tag = BatchTitleCodec.decode(t.getSourcePageTitle());
            // The tagId must match the decoded first field exactly; titles without a batch prefix
            // are skipped.
            if (tag != null && tag[0].equals(tagId)) list.add(t);
        }
        return list;
    }

    public static class DisplayItem {
        /** 1 = 分组头 (group), 0 = 单个任务 (task) */
        public int type;
        /**
         * Set only on header rows (type 1).
         */
        public BatchGroup group;
        /**
         * Set only on task rows, which task() creates with type left at 0.
         */
        public DownloadInfo task;

        public static DisplayItem task(DownloadInfo info) {
            DisplayItem item = new DisplayItem();
            item.task = info;
            return item;
        }
    }

    public static class BatchGroup {
        public String tagId;
        public String parserName;
        /** 入队时的本批总数 */
        public int total;
        /**
         * May hold fewer tasks than total when some members of the batch are absent from the list
         * being grouped.
         */
        public List<DownloadInfo> tasks = new ArrayList<>();

        public int completed() {
            int n = 0;
            // Only the exact status "complete" counts; every other status is ignored.
            for (DownloadInfo t : tasks) if ("complete".equals(t.getStatus())) n++;
            return n;
        }

        public int failedCount() {
            int n = 0;
            for (DownloadInfo t : tasks) if ("error".equals(t.getStatus())) n++;
            return n;
        }

        /** 各任务进度的平均值 0-100, 已完成的按 100 算 */
        public int aggregatedProgress() {
            // An empty group returns 0 rather than dividing by zero.
            if (tasks.isEmpty()) return 0;
            long sum = 0;
            for (DownloadInfo t : tasks) {
                Integer p = t.getProgress();
                if ("complete".equals(t.getStatus())) {
                    sum += 100;
                } else if (p != null) {
                    // Progress is clamped to 0-100, and a null progress adds nothing but still
                    // counts in the divisor. For example, complete, 50 and null give (100+50+0)/3
                    // = 50.
                    sum += Math.max(0, Math.min(100, p));
                }
            }
            // Integer division truncates: 100 and 33 average to 133/2 = 66.
            return (int) (sum / tasks.size());
        }
    }
}
