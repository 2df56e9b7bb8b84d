package com.zentetec.light.common;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Shows an app bar above the page made from getLayoutId(), then runs initViews(). A page with a
 * toolbar of its own hides the app bar. Its theme must have no action bar.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private Toolbar mAppbar;

    protected abstract int getLayoutId();

    protected abstract void initViews();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        mAppbar = new Toolbar(this);
        TypedValue value = new TypedValue();
        if (getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, value, true)) {
            mAppbar.setBackgroundColor(value.data);
        }
        root.addView(mAppbar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        FrameLayout content = new FrameLayout(this);
        LayoutInflater.from(this).inflate(getLayoutId(), content, true);
        root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        setContentView(root);
        setSupportActionBar(mAppbar);
        initViews();
    }

    protected void hideAppbar() {
        mAppbar.setVisibility(View.GONE);
    }
}
