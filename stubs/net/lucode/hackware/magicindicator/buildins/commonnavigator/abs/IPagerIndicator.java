// Stand-in for MagicIndicator's IPagerIndicator: the mark drawn under the selected title.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

import android.view.View;

import java.util.List;

public interface IPagerIndicator {

    /** The title views in tab order; their bounds share the indicator's coordinates. */
    void onPositionDataProvide(List<View> titleViews);

    /** Between tab position and position + 1, positionOffset of the way. */
    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);
}
