/*
 * Bottom sheet over EngineRepository that lists all engines, lets the user pick the current one,
 * toggle quick switch, open the add-engine screen, and in edit mode delete engines or long-press
 * to drag them into a new order. A pick saves the id, marks first setup done, tells the Listener
 * and closes the sheet. A deletion goes to the repository first and then to the adapter. A
 * finished drag writes the adapter's whole order back through reorder. The list is reloaded from
 * the repository when the view is created and on every resume.
 */
package com.vallanex.clouddownload.engine;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.model.SearchEngineBean;
import com.vallanex.clouddownload.ui.act.AddEngineAct;

import java.util.ArrayList;
import java.util.List;

/**
 * 底部抽屉：展示所有可用搜索引擎，编辑模式下可删除/长按拖拽排序。
 */
public class EngineSelectorDialog extends BottomSheetDialogFragment {

    public interface Listener {
        void onEngineChanged(SearchEngineBean engine);

        void onQuickSwitchChanged(boolean enabled);
    }

    /**
     * Set by the host; each notification checks it for null first.
     */
    private Listener listener;
    private EngineSelectAdapter adapter;
    private ItemTouchHelper touchHelper;
    private RecyclerView listView;
    private TextView editToggle;

    public static EngineSelectorDialog newInstance() {
        return new EngineSelectorDialog();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        BottomSheetDialog dialog = new BottomSheetDialog(requireContext(), getTheme());
        // Once shown, the sheet opens fully expanded with no collapsed step, and its container is
        // made transparent so only the layout's own background shows.
        dialog.setOnShowListener(dialogInterface -> {
            View bottom = dialog.findViewById(com.vallanex.clouddownload.R.id.design_bottom_sheet);
            if (bottom != null) {
                bottom.setBackgroundResource(android.R.color.transparent);
                BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(bottom);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                behavior.setSkipCollapsed(true);
            }
        });
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_engine_selector, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = view.findViewById(R.id.engineList);
        editToggle = view.findViewById(R.id.engineEditToggle);
        View addRow = view.findViewById(R.id.engineAddRow);
        SwitchCompat quickSwitch = view.findViewById(R.id.engineQuickSwitch);
        View dragHandle = view.findViewById(R.id.engineDragHandle);

        adapter = new EngineSelectAdapter(new EngineSelectAdapter.Callback() {
            @Override
            public void onPick(SearchEngineBean engine) {
                EngineRepository.setCurrent(engine.getId());
                // Picking here also stops applyServerDefaultOrderIfFirstTime from ever reordering
                // later.
                EngineRepository.markFirstSetupDone();
                if (listener != null) {
                    listener.onEngineChanged(engine);
                }
                dismissAllowingStateLoss();
            }

            @Override
            public void onDelete(SearchEngineBean engine) {
                // The row is found by id rather than by bound position, because drags may have
                // moved it since binding.
                int pos = -1;
                List<SearchEngineBean> arr = adapter.getData();
                for (int i = 0; i < arr.size(); i++) {
                    if (arr.get(i).getId() == engine.getId()) {
                        pos = i;
                        break;
                    }
                }
                if (pos < 0) {
                    return;
                }
                // Checked before deleting: afterwards getCurrent would already fall back to
                // another engine and the comparison could not tell.
                boolean wasCurrent = engine.getId() == EngineRepository.getCurrent().getId();
                EngineRepository.delete(engine.getId());
                adapter.removeAt(pos);
                // The list is empty only after the last engine is removed; the repository has
                // reseeded. Then, or when the current engine was deleted, reload and announce the
                // new current engine.
                if (adapter.getItemCount() == 0 || wasCurrent) {
                    //删光后 repository 已补回默认引擎，重建一次 UI
                    if (adapter.getItemCount() == 0) setEditMode(false);
                    // Reloading picks up the reseeded engine or the fallback current one, which
                    // getCurrent also saves, and redraws the check mark.
                    reloadData();
                    SearchEngineBean newCurrent = EngineRepository.getCurrent();
                    if (listener != null) {
                        listener.onEngineChanged(newCurrent);
                    }
                }
            }
        });
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        listView.setAdapter(adapter);

        touchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean isLongPressDragEnabled() {
                // Long-press dragging is active only in edit mode, so a long press in normal mode
                // does nothing.
                return adapter != null && adapter.isEditMode();
            }

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView,
                                  @NonNull RecyclerView.ViewHolder viewHolder,
                                  @NonNull RecyclerView.ViewHolder target) {
                adapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                return true;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                //不支持滑动删除
            }

            @Override
            public void clearView(@NonNull RecyclerView recyclerView,
                                  @NonNull RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                //拖拽结束，把当前顺序写回 DB
                List<Long> ids = new ArrayList<>();
                for (SearchEngineBean b : adapter.getData()) {
                    ids.add(b.getId());
                }
                // Every adapter position becomes the new sortOrder. This also runs when a drag
                // ends without moving anything, rewriting the same order.
                EngineRepository.reorder(ids);
            }
        });
        touchHelper.attachToRecyclerView(listView);

        addRow.setOnClickListener(v -> {
            // Ignored in edit mode. A new engine added on the other screen shows up through the
            // onResume reload.
            if (adapter.isEditMode()) {
                return;
            }
            startActivity(new Intent(getContext(), AddEngineAct.class));
        });
        editToggle.setOnClickListener(v -> setEditMode(!adapter.isEditMode()));
        dragHandle.setOnClickListener(v -> dismissAllowingStateLoss());

        // The listener is removed before setting the stored value, so showing the initial state
        // neither writes the preference nor notifies the host.
        quickSwitch.setOnCheckedChangeListener(null);
        quickSwitch.setChecked(EngineRepository.isQuickSwitchEnabled());
        quickSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            EngineRepository.setQuickSwitchEnabled(isChecked);
            if (listener != null) {
                listener.onQuickSwitchChanged(isChecked);
            }
        });

        reloadData();
    }

    @Override
    public void onResume() {
        super.onResume();
        //从「添加搜索引擎」页面返回时重刷列表。
        reloadData();
    }

    private void setEditMode(boolean editMode) {
        adapter.setEditMode(editMode);
        // The toggle label names the action that comes next: done while editing, edit otherwise.
        editToggle.setText(editMode ? "完成" : "编辑");
    }

    private void reloadData() {
        List<SearchEngineBean> engines = EngineRepository.getAll();
        // getCurrent can save a fallback id or reseed an empty table, so this read may write.
        long currentId = EngineRepository.getCurrent().getId();
        adapter.setData(engines, currentId);
    }
}
