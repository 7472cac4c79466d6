package panels;

import android.content.DialogInterface;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.contacts.ui.ResourceUtils;
import app.panels.PublicFilesPresenter;
import ru.talvovan.app_288000025707.BaseActivity;
import ru.talvovan.app_288000025707.R;
import text.StringUtils;

/**
 * The downloaded WebDAV files screen: lists the files in the downloads folder
 * (PublicFilesPresenter.getDownloadDir), newest first, opens one on a tap, and deletes one (its
 * delete button) or all of them (the "delete all" row), each after a confirmation. The list is
 * read again when the screen starts, when the folder changed while it was away, and when a
 * download finishes (message PublicFilesPresenter.MSG_FILE_DOWNLOADED).
 */
public class DownloadedFilesController {

    private final BaseActivity activity;
    private final ArrayList<File> files = new ArrayList<>();
    private FilesAdapter adapter;
    private long shownStamp = -1;

    private LinearLayout listViewLayout;
    private LinearLayout deleteAllLayout;
    private LinearLayout noItemsLayout;
    private TextView noItemsCaptionText;

    public DownloadedFilesController(BaseActivity activity) {
        this.activity = activity;
    }

    public void bindViews(LinearLayout totalLayout, LinearLayout listViewLayout, LinearLayout deleteAllLayout, TextView deleteAllCaption,
                          ListView listView, LinearLayout noItemsLayout, LinearLayout noItemsCaptionLayout, TextView noItemsCaptionText) {
        this.listViewLayout = listViewLayout;
        this.deleteAllLayout = deleteAllLayout;
        this.noItemsLayout = noItemsLayout;
        this.noItemsCaptionText = noItemsCaptionText;
        if (deleteAllCaption != null)
            deleteAllCaption.setText("Удалить все загруженные файлы");
        if (deleteAllLayout != null) {
            deleteAllLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDeleteAll();
                }
            });
        }
        if (listView != null) {
            adapter = new FilesAdapter();
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (position >= 0 && position < files.size())
                        PublicFilesPresenter.openFile(activity, files.get(position));
                }
            });
        }
        updateViews();
    }

    public void onStart() {
        reload();
    }

    public void onResume() {
        if (folderStamp() != shownStamp)
            reload();
    }

    public boolean handleMessage(Message msg) {
        if (msg == null || msg.what != PublicFilesPresenter.MSG_FILE_DOWNLOADED)
            return false;
        reload();
        return true;
    }

    /** Changes whenever a file is added to or removed from the folder. */
    private long folderStamp() {
        File dir = PublicFilesPresenter.getDownloadDir(activity);
        File[] list = dir.listFiles();
        long stamp = dir.lastModified();
        return list == null ? stamp : stamp * 31 + list.length;
    }

    private void reload() {
        files.clear();
        File[] list = PublicFilesPresenter.getDownloadDir(activity).listFiles();
        if (list != null) {
            for (File f : list) {
                // names starting with '.' are downloads still running
                if (f.isFile() && !f.getName().startsWith("."))
                    files.add(f);
            }
        }
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                int byTime = Long.compare(b.lastModified(), a.lastModified());
                return byTime != 0 ? byTime : a.getName().compareToIgnoreCase(b.getName());
            }
        });
        shownStamp = folderStamp();
        updateViews();
    }

    private void updateViews() {
        boolean empty = files.isEmpty();
        show(listViewLayout, !empty);
        show(deleteAllLayout, !empty);
        show(noItemsLayout, empty);
        if (noItemsCaptionText != null)
            noItemsCaptionText.setText("Загруженных файлов нет");
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    private static void show(View view, boolean visible) {
        if (view != null)
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void confirmDelete(final File file) {
        confirm(String.format("Удалить файл «%s»?", file.getName()), new Runnable() {
            @Override
            public void run() {
                boolean deleted = file.delete();
                reload();
                toast(deleted ? "Файл удалён" : "Не удалось удалить файл");
            }
        });
    }

    private void confirmDeleteAll() {
        if (files.isEmpty())
            return;
        confirm("Удалить все загруженные файлы?", new Runnable() {
            @Override
            public void run() {
                int left = 0;
                for (File f : new ArrayList<>(files)) {
                    if (!f.delete())
                        left++;
                }
                reload();
                toast(left == 0 ? "Загруженные файлы удалены" : String.format("Не удалось удалить файлов: %d", left));
            }
        });
    }

    private void confirm(String question, final Runnable action) {
        if (!BaseActivity.isAlive(activity))
            return;
        new AlertDialog.Builder(activity)
                .setMessage(question)
                .setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        action.run();
                    }
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    private void toast(String text) {
        if (BaseActivity.isAlive(activity))
            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    private class FilesAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView != null ? convertView
                    : BaseActivity.getInflater(activity).inflate(R.layout.webdav_downloaded_file_item_layout, parent, false);
            final File file = files.get(position);
            ((ImageView) row.findViewById(R.id.webdavDownloadedFileIcon))
                    .setImageDrawable(ResourceUtils.getNamedDrawable(PublicFilesPresenter.iconFor(file.getName())));
            ((TextView) row.findViewById(R.id.webdavDownloadedFileName)).setText(file.getName());
            ((TextView) row.findViewById(R.id.webdavDownloadedFileInfo)).setText(
                    StringUtils.formatFileSize(file.length()) + ", " + StringUtils.formatDateTime(file.lastModified() / 1000L));
            row.findViewById(R.id.webdavDownloadedFileDelete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDelete(file);
                }
            });
            return row;
        }
    }
}
