// Stand-in for MagicIndicator's IPagerTitleView: a tab title told how selected it is.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

public interface IPagerTitleView {

    void onSelected(int index, int totalCount);

    void onDeselected(int index, int totalCount);

    /** Moving away from selection: leavePercent runs from 0 (selected) to 1 (not selected). */
    void onLeave(int index, int totalCount, float leavePercent, boolean leftToRight);

    /** Moving towards selection: enterPercent runs from 0 (not selected) to 1 (selected). */
    void onEnter(int index, int totalCount, float enterPercent, boolean leftToRight);
}
