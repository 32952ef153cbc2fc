/*
 * Feeds every LaunchTypeEnum constant, in declaration order, to a list view as one text row each.
 * Row labels are looked up by resource name when a row is drawn, and the item at each position is
 * the enum constant itself, which click handlers receive.
 */
package lt.vu.mif.av.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;

import java.util.List;

import lt.vu.mif.av.R;
import lt.vu.mif.av.activity.LaunchTypeEnum;

/**
 * A EBean version of an adapter. It shows and holds available {@link
 * LaunchTypeEnum} values.
 */
@EBean
public class LaunchListAdapter extends BaseAdapter {
    @RootContext
    Context context;

    List<LaunchTypeEnum> launchTypes = ImmutableList.copyOf(LaunchTypeEnum.values());

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) convertView;
        // The resource name is the enum class name plus the constant, e.g.
        // lt.vu.mif.av.activity.LaunchTypeEnum.PRESENTATION; such a string resource must exist in
        // the app package, since an unknown name yields identifier 0 and getString then throws.
        LaunchTypeEnum launchType = getItem(position);
        CharSequence name =
            context.getString(
                context.getResources()
                    .getIdentifier(launchType.getClass().getName() + "." + launchType.name(),
                        "string", context.getPackageName()));

        // Recycled rows are reused and only a missing row is inflated, so launcher_name must have
        // a TextView as its root.
        if (view == null) {
            view = (TextView) LayoutInflater.from(context).inflate(R.layout.launcher_name, null);
        }
        view.setText(name);
        return view;
    }

    @Override
    public int getCount() {
        return launchTypes.size();
    }

    @Override
    public LaunchTypeEnum getItem(int position) {
        return launchTypes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The list never changes, so positions serve as stable ids.
        return position;
    }
}
