// Stand-in for nice-spinner's org.angmarch.views.NiceSpinner: a TextView showing the selected item with an
// arrow; a tap opens a popup list of the items below it, and picking one selects it and tells the listener.
package org.angmarch.views;

import android.content.Context;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class NiceSpinner extends TextView {

    private final List<Object> items = new ArrayList<>();
    /** Background resource of each list item, 0 for none. */
    private int backgroundSelector;
    private ListView listView;
    private PopupWindow popupWindow;
    private ShapeDrawable arrow;
    private OnSpinnerItemSelectedListener onSpinnerItemSelectedListener;

    public NiceSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        setSingleLine();
        setClickable(true);
        float density = getResources().getDisplayMetrics().density;
        int padding = (int) (12 * density);
        setPadding(padding, padding / 2, padding, padding / 2);
        setCompoundDrawablePadding(padding / 2);

        Path path = new Path();
        path.moveTo(0, 0);
        path.lineTo(10, 0);
        path.lineTo(5, 6);
        path.close();
        arrow = new ShapeDrawable(new PathShape(path, 10, 6));
        arrow.setIntrinsicWidth((int) (10 * density));
        arrow.setIntrinsicHeight((int) (6 * density));
        arrow.getPaint().setColor(getCurrentTextColor());
        setCompoundDrawablesWithIntrinsicBounds(null, null, arrow, null);

        listView = new ListView(context);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            setSelectedIndex(position);
            popupWindow.dismiss();
            if (onSpinnerItemSelectedListener != null) {
                onSpinnerItemSelectedListener.onItemSelected(this, view, position, id);
            }
        });
        popupWindow = new PopupWindow(context);
        popupWindow.setContentView(listView);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
    }

    /** Shows these items and selects the first. */
    public <T> void attachDataSource(List<T> list) {
        items.clear();
        items.addAll(list);
        // This list shows every item, the selected one included, so a tapped position is the
        // item's own index; the library's dropdown leaves out the selected item and shifts the
        // positions after it by one.
        listView.setAdapter(new ArrayAdapter<Object>(getContext(), android.R.layout.simple_list_item_1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                if (backgroundSelector != 0) {
                    view.setBackgroundResource(backgroundSelector);
                }
                return view;
            }
        });
        setText(items.isEmpty() ? "" : String.valueOf(items.get(0)));
    }

    /**
     * An out-of-range position is silently ignored here; the library's setSelectedIndex throws
     * IllegalArgumentException instead.
     */
    public void setSelectedIndex(int position) {
        if (position >= 0 && position < items.size()) {
            setText(String.valueOf(items.get(position)));
        }
    }

    public void setOnSpinnerItemSelectedListener(OnSpinnerItemSelectedListener listener) {
        onSpinnerItemSelectedListener = listener;
    }

    public void setArrowTintColor(int color) {
        arrow.getPaint().setColor(color);
        arrow.invalidateSelf();
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (!items.isEmpty() && !popupWindow.isShowing()) {
            popupWindow.setWidth(getWidth());
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.showAsDropDown(this);
        }
        return true;
    }
}
