// Stand-in for MagicIndicator's CommonNavigatorAdapter: supplies a CommonNavigator's titles and indicator.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

import android.content.Context;

public abstract class CommonNavigatorAdapter {

    public abstract int getCount();

    /** The title view (a View implementing IPagerTitleView) for the tab at index. */
    public abstract IPagerTitleView getTitleView(Context context, int index);

    /** The view drawn over the titles that marks the selected one (a View), or null for none. */
    public abstract IPagerIndicator getIndicator(Context context);
}
