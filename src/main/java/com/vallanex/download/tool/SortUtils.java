/*
 * Returns a sorted copy of the list and leaves the input untouched.
 */
package com.vallanex.download.tool;

import com.vallanex.download.parser.app.entity.DownloadInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SortUtils {

    /**
     * 按更新时间倒序（最新的在前），没有更新时间的保持原顺序排在后面
     */
    public static List<DownloadInfo> sortingData(List<DownloadInfo> list) {
        List<DownloadInfo> data = new ArrayList<>(list);
        // Comparing b to a reverses the string order. A null time counts as "", which lands last,
        // and the stable sort keeps equal times in input order.
        Collections.sort(data, (a, b) -> String.valueOf(b.getUpdateTime() == null ? "" : b.getUpdateTime())
                .compareTo(a.getUpdateTime() == null ? "" : a.getUpdateTime()));
        return data;
    }
}
