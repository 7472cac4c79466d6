/*
 * Shows archived notes, each row with a date, a labeled name, a labeled text and a drop-down arrow
 * whose taps go to a caller-supplied listener. getView inflates the row layout only when nothing
 * is recycled, keeps its children in a NoteViewHolder tag, and rebinds all of them on every call,
 * collapsing the content section each time so every row starts closed.
 */
package app.adapters;

import android.app.Activity;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import app.contacts.ui.DrawableUtils;
import app.contacts.ui.ResourceUtils;
import app.contacts.ui.ViewUtils;

import ru.talvovan.app_288000025707.BaseActivity;
import ru.talvovan.app_288000025707.R;

public class NoteArchiveAdapter extends ArrayAdapter {

    public static final class NoteViewHolder {
        TextView dateText;
        TextView captionText;
        ImageView dropButton;
        TextView text;
        LinearLayout contentLayout;
        LinearLayout mainLayout;
    }

    private final Activity activity;
    private List<NoteArchiveItem> notes;
    private View.OnClickListener clickListener; // нажатие на стрелку вниз

    public NoteArchiveAdapter(Activity activity, List<NoteArchiveItem> notes, View.OnClickListener listener) {
        super(activity, R.layout.note_archive_item_layout);
        this.activity = activity;
        clickListener = listener;
        this.notes = notes;
    }

    private void setLabeledText(TextView field, String label, String text, String textEmptyStub) {
        if (field != null) {
            if ((text != null) && (text.length() != 0)) {
                field.setText(label + ": " + text);
            }
            else {
                field.setText(label + ": " + textEmptyStub);
            }
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list consult isEnabled for each position, which this class
        // leaves at the inherited behavior.
        return false;
    }

    @Override
    public int getCount() {
        return this.notes.size();
    }

    @Override
    public Object getItem(int i) {
        return this.notes.get(i);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NoteArchiveItem note = (NoteArchiveItem) getItem(position);
        // A null entry returns the recycled view unchanged, possibly null, without binding.
        if (note == null) return convertView;
        View view;
        NoteViewHolder holder;
        if (convertView == null) {
            view = BaseActivity.getInflater(this.activity).inflate(R.layout.note_archive_item_layout, parent, false);

            final TextView leivDate = (TextView) view.findViewById(R.id.noteArchiveItemDate);
            final TextView leivCaption = (TextView) view.findViewById(R.id.noteArchiveItemCaption);
            final TextView leivText = (TextView) view.findViewById(R.id.noteArchiveItemText);
            final ImageView leivDropBtn = (ImageView) view.findViewById(R.id.noteArchiveItemDropBtn);
            final LinearLayout leivContent = (LinearLayout) view.findViewById(R.id.noteArchiveItemContentLayout);
            final LinearLayout leivData = (LinearLayout) view.findViewById(R.id.noteArchiveItemMainLayout);

            holder = new NoteViewHolder();
            holder.dateText = leivDate;
            holder.captionText = leivCaption;
            holder.text = leivText;
            holder.dropButton = leivDropBtn;
            holder.contentLayout = leivContent;
            holder.mainLayout = leivData;
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (NoteViewHolder) view.getTag();
        }

        // The background drawable is fetched from resources and applied again on every bind.
        NinePatchDrawable bg = (NinePatchDrawable) ResourceUtils.getDrawable(this.activity, R.drawable.msg_bg_in);
        DrawableUtils.setBackground(holder.mainLayout, bg);//фон для всего
        ViewUtils.applySecondaryTypeface(holder.dateText);
        ViewUtils.applySecondaryTypeface(holder.captionText);
        ViewUtils.applySecondaryTypeface(holder.text);
        holder.dateText.setText(note.getDateText());

        holder.dropButton.setImageDrawable(ResourceUtils.getNamedDrawable("@drawable;vmg_arrow_drop_down_scale=4f"));
        setLabeledText(holder.captionText, "Имя", note.caption, "<не задано>");
        setLabeledText(holder.text, "Текст", note.text, "<не задан>");

        // Hidden on every bind, so a recycled row never stays expanded from an earlier position.
        holder.contentLayout.setVisibility( View.GONE);

        // With a null listener, fresh rows get no drop-button listener and recycled rows keep
        // whatever they had.
        if (this.clickListener != null)
            holder.dropButton.setOnClickListener(this.clickListener);

        return view;
    }

}
