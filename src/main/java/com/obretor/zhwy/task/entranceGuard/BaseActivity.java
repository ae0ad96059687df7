/*
 * Base of the call screens: it adds the activity to AppManager, creates the presenter and attaches
 * this activity to it as view V. The activity must implement V, because the cast here is unchecked
 * and a mismatch only shows up once the presenter receives or uses the view.
 */
package com.obretor.zhwy.task.entranceGuard;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.obretor.zhwy.util.AppManager;

/**
 * Base of the call screens: makes the presenter and hands it this view in onCreate, before the
 * subclass's own onCreate code uses it.
 */
public abstract class BaseActivity<V, P extends BaseActivity.Presenter<V>> extends Activity {
    /**
     * Set in a field initialiser from getClass(), so it holds the subclass's name.
     */
    protected String TAG = getClass().getSimpleName();
    protected P mPresenter;

    public interface Presenter<V> {
        void attachView(V view);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.getAppManager().addActivity(this);
        mPresenter = createPresenter();
        mPresenter.attachView((V) this);
    }

    @Override
    protected void onDestroy() {
        AppManager.getAppManager().removeActivity(this);
        super.onDestroy();
    }

    protected abstract P createPresenter();

    /**
     * Short form of findViewById for subclasses.
     */
    public View $(int id) {
        return findViewById(id);
    }

    public String strFormat(int strId, Object... values) {
        // getString fills the resource's format arguments from values.
        return getString(strId, values);
    }

    public void showMsg(int strId) {
        Toast.makeText(this, strId, Toast.LENGTH_SHORT).show();
    }
}
