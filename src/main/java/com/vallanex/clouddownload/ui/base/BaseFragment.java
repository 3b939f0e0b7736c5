/*
 * Base for the app's fragments. onCreateView inflates the subclass layout and keeps it as root.
 * onViewCreated then binds ButterKnife to root before calling the init hooks. Top-level, visible
 * fragments reapply status bar styling each time they resume, and getViewById looks up views in
 * root.
 */
package com.vallanex.clouddownload.ui.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.vallanex.clouddownload.utils.StatusBarUtil;

public abstract class BaseFragment extends Fragment {
    private View root = null;
    private Unbinder unbinder;

    @Override
    public View onCreateView (@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container.
        root = inflater.inflate(getContentId(), container, false);
        return root;
    }

    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Unlike BaseActivity, views are initialized here before data. Exceptions from any hook,
        // including the checked Exception processLogic may throw, are caught and printed.
        try {
            //初始化butterKnife
            unbinder = ButterKnife.bind(this, root);
            initView();
            initListen();
            initData(savedInstanceState);
            processLogic();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Child fragments and hidden ones skip this step, so only a visible top-level fragment
        // restyles the status bar.
        if (getParentFragment() == null && !isHidden()) {
            applyStatusBarForThisFragment();
        }
    }

    public void applyStatusBarForThisFragment() {
        if (getActivity() != null) {
            StatusBarUtil.applyTo(getActivity());
        }
    }

    protected void startActivity(Class<? extends AppCompatActivity> clazz) {
        startActivity(new Intent(getContext(), clazz));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        //解除绑定
        if (null != unbinder) {
            // unbinder is still null if onViewCreated threw before binding.
            unbinder.unbind();
        }
    }

    public String getName(){
        return getClass().getName();
    }

    /**
     * 获取 layout id
     */
    protected abstract int getContentId();

    /**
     * 初始化view
     */
    public abstract void initView();

    /**
     * 初始化监听器
     */
    public abstract void initListen();

    /**
     * 初始化数据
     */
    public abstract void initData(Bundle savedInstanceState);

    /**
     * 处理一些业务逻辑
     *
     */
    public abstract void processLogic() throws Exception;

    protected <VT> VT getViewById(int id) {
        // Returns null before onCreateView has run. The cast is unchecked, so the caller's target
        // type must match the actual view class.
        if (root == null) return null;
        return (VT) root.findViewById(id);
    }

    public interface IBackListener {
        boolean onBackPressed();
    }
}
