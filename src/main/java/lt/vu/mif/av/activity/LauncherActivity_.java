/*
 * Builds the launcher screen. It sets preferences and the list adapter before the superclass's
 * onCreate runs, then loads the activity_launcher layout. Each setContentView override then binds
 * launchList and sends its item clicks to launchListItemClicked with the clicked LaunchTypeEnum.
 * It also lets the adapter finish its own setup and calls bindAdapter.
 */
package lt.vu.mif.av.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import lt.vu.mif.av.R;
import lt.vu.mif.av.activity.preference.LedPreferences_;
import lt.vu.mif.av.adapter.LaunchListAdapter_;

/**
 * Subclass that carries out LauncherActivity's annotations. The manifest starts this class.
 */
public final class LauncherActivity_
    extends LauncherActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ comes first so that adapter is set before any setContentView, including one made
        // inside super.onCreate, reaches afterSetContentView_.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
    }

    private void init_(Bundle savedInstanceState) {
        preferences = new LedPreferences_(this);
        adapter = LaunchListAdapter_.getInstance_(this);
    }

    /**
     * Also runs for the layout that PreferenceActivity sets itself, where launchList is null.
     */
    private void afterSetContentView_() {
        launchList = ((ListView) findViewById(R.id.launchList));
        if (launchList != null) {
            launchList.setOnItemClickListener(new OnItemClickListener() {

                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The item at the clicked position is cast straight to LaunchTypeEnum, the
                    // type launchListItemClicked takes.
                    launchListItemClicked(((LaunchTypeEnum) parent.getAdapter().getItem(position)));
                }

            });
        }
        ((LaunchListAdapter_) adapter).afterSetContentView_();
        bindAdapter();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        afterSetContentView_();
    }

    @Override
    public void setContentView(View view, LayoutParams params) {
        super.setContentView(view, params);
        afterSetContentView_();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        afterSetContentView_();
    }

}
