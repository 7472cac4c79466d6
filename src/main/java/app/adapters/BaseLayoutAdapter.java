package app.adapters;

import android.content.Context;
import android.widget.BaseAdapter;

/**
 * List adapter whose rows all come from one layout; rows are identified by their position.
 */
public abstract class BaseLayoutAdapter extends BaseAdapter {

    protected final Context context;
    protected final int rowLayoutId;

    public BaseLayoutAdapter(Context context, int rowLayoutId) {
        this.context = context;
        this.rowLayoutId = rowLayoutId;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
