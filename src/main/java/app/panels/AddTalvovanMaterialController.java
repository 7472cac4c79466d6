/*
 * Collects a news item, press release or article for a channel and sends it to the server as one
 * queued command. The hosting screen calls bindViews to hand over, style and wire the form. It
 * then forwards picker results, permission answers and handler messages to this object. The chosen
 * photo bytes, the attachments map, postTime and pendingCommand are the state every redraw reads,
 * and showPhoto, showAttachments, showPostTime and refresh redraw from them after each change.
 * publish checks the form, builds a JSON payload, queues it and keeps the command id;
 * handleMessage matches the answer by that id, clears it, then either closes the screen or
 * re-enables the button.
 */
package app.panels;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;

import app.contacts.ui.ActivityResultHelper;
import app.contacts.ui.AppLog;
import app.contacts.ui.ImagePickerUtils;
import app.contacts.ui.ImageUtils;
import app.contacts.ui.ResourceUtils;
import app.contacts.ui.ViewUtils;
import contacts.AttachmentBase;
import contacts.ContactRepository;
import core.ContactEvent;
import database.CommandQueue;
import database.CommandTypes;
import log.Session;
import ru.talvovan.app_288000025707.BaseActivity;
import storage.DataSync;
import text.StringUtils;

/**
 * The form of AddTalvovanMaterialActivity: a news item, press release or article for a channel's
 * feed — title, pinning and visibility options, author (the channel or the user), a main photo,
 * text, tag clearing, source link and name, closed comments, a publication time and attachments.
 * "Опубликовать" queues material_post for the server (photo and files go base64); the server's
 * answer is shown, and the screen closes with RESULT_OK once the material is published.
 */
public class AddTalvovanMaterialController {

    /** Asks the screen for storage access; the answer comes back to onRequestPermissionsResult. */
    public interface PermissionRequester {
        /**
         * The requestCode is REQUEST_PHOTO or REQUEST_FILES, and the screen must pass that same
         * code back to onRequestPermissionsResult so that pick opens the matching chooser.
         */
        void requestStoragePermission(int requestCode);
    }

    private static final String TAG = "ATMC";
    /**
     * Both codes serve as activity request codes and as permission request codes, so
     * onActivityResult and onRequestPermissionsResult branch on the same values.
     */
    private static final int REQUEST_PHOTO = 31;
    private static final int REQUEST_FILES = 32;
    /**
     * 10 × 1024 × 1024 = 10,485,760 bytes is the per-file limit that addAttachment checks against
     * what readUpTo returns.
     */
    private static final int MAX_FILE_SIZE = 10 * 1024 * 1024;
    /**
     * The order must match kindIndex: 0 is news, 1 press_release, 2 article, and the chosen entry
     * is sent as "kind" and printed by getInfo.
     */
    private static final String[] KINDS = {"news", "press_release", "article"};

    private final Activity activity;
    private final AttachmentBase channel;
    private final PermissionRequester permissionRequester;

    /**
     * The news button is not kept, because kindIndex falls back to index 0 whenever neither of
     * these two is checked.
     */
    private RadioButton typePressRelease;
    private RadioButton typeArticle;
    private EditText titleEdit;
    private CheckBox topCheckBox;
    private TextView topHintText;
    private CheckBox visibilityCheckBox;
    private Spinner authorSpinner;
    private LinearLayout mainPhotoPreviewLayout;
    private ImageView mainPhotoPreviewImage;
    private EditText messageEdit;
    private CheckBox clearTagsCheckBox;
    private EditText sourceLinkEdit;
    private EditText sourceNameEdit;
    private CheckBox closeCommentsCheckBox;
    private TextView postTimeDateText;
    private TextView postTimeTimeText;
    private ImageView postTimeRemoveImage;
    private TextView postTimeHintText;
    private LinearLayout attachmentsNamesLayout;
    private LinearLayout addBtnLayout;
    private TextView addBtnText;

    /**
     * These are set only by bindActionBar and stay null if it is never called, which is why
     * refresh and setActionBarVisible check each one.
     */
    private ImageView barPhoto;
    private ImageView barStatus;
    private ImageView barAlarm;
    private ImageView barTyping;
    private LinearLayout barClickable;

    /** The main photo as JPEG, null when none is chosen. */
    private byte[] photo;
    /** Attached files: name to contents, in the order added. */
    private final LinkedHashMap<String, byte[]> attachments = new LinkedHashMap<>();
    /** The chosen publication time, null to publish at once. */
    private Calendar postTime;
    /** The queued material_post while the server has not answered, else -1. */
    private long pendingCommand = -1;

    /**
     * Views stay null until bindViews runs; the methods that touch them check for null, so state
     * can change before binding without a crash.
     */
    public AddTalvovanMaterialController(Activity activity, AttachmentBase channel, PermissionRequester permissionRequester) {
        this.activity = activity;
        this.channel = channel;
        this.permissionRequester = permissionRequester;
    }

    public void bindViews(ScrollView scrollView, LinearLayout totalLayout, LinearLayout typeLayout, LinearLayout typeCaptionLayout,
                          TextView typeCaptionText, RadioGroup typeRadioGroup, RadioButton typeNews, RadioButton typePressRelease,
                          RadioButton typeArticle, LinearLayout titleLayout, LinearLayout titleCaptionLayout, TextView titleCaptionText,
                          LinearLayout titleEditTextLayout, EditText titleEditText, LinearLayout customOptionsTotalLayout,
                          LinearLayout customOptionsCaptionLayout, LinearLayout customOptionsLayout,
                          LinearLayout customOptionTopCheckBoxLayout, CheckBox customOptionTopCheckBox,
                          TextView customOptionTopHintText, LinearLayout customOptionVisibilityCheckBoxLayout,
                          CheckBox customOptionVisibilityCheckBox, LinearLayout authorLayout, LinearLayout authorCaptionLayout,
                          TextView authorCaptionText, LinearLayout authorSpinnerOuterLayout, LinearLayout authorSpinnerInnerLayout,
                          Spinner authorSpinner, ImageView authorSpinnerImg, LinearLayout mainPhotoLayout,
                          LinearLayout mainPhotoCaptionLayout, TextView mainPhotoCaptionText, LinearLayout mainPhotoBtnLayout,
                          LinearLayout addMainPhotoBtnLayout, TextView addMainPhotoBtnText, LinearLayout mainPhotoPreviewLayout,
                          LinearLayout mainPhotoPreviewCaptionLayout, LinearLayout mainPhotoPreviewImageLayout,
                          ImageView mainPhotoPreviewImage, ImageView mainPhotoPreviewDeleteImage, LinearLayout messageLayout,
                          LinearLayout messageCaptionLayout, TextView messageCaptionText, LinearLayout messageEditTextLayout,
                          EditText messageEditText, LinearLayout clearTagsLayout, LinearLayout clearTagsCaptionLayout,
                          LinearLayout clearTagsCheckBoxLayout, CheckBox clearTagsCheckBox, LinearLayout sourceLinkLayout,
                          LinearLayout sourceLinkCaptionLayout, TextView sourceLinkCaptionText, LinearLayout sourceLinkEditTextLayout,
                          EditText sourceLinkEditText, LinearLayout sourceNameLayout, LinearLayout sourceNameCaptionLayout,
                          TextView sourceNameCaptionText, LinearLayout sourceNameEditTextLayout, EditText sourceNameEditText,
                          LinearLayout closeCommentsLayout, LinearLayout closeCommentsCaptionLayout,
                          LinearLayout closeCommentsCheckBoxLayout, CheckBox closeCommentsCheckBox, LinearLayout postTimeLayout,
                          LinearLayout postTimeCaptionLayout, TextView postTimeCaptionText, LinearLayout postTimeValuesLayout,
                          LinearLayout postTimeDateTimeValuesLayout, TextView postTimeDateText, TextView postTimeTimeText,
                          ImageView postTimeRemoveImage, LinearLayout postTimeHintLayout, LinearLayout postTimeHintCaptionLayout,
                          LinearLayout postTimeHintValueLayout, TextView postTimeHintText, LinearLayout attachmentsLayout,
                          LinearLayout attachmentsCaptionLayout, TextView attachmentsCaptionText, LinearLayout attachmentsBtnLayout,
                          LinearLayout addAttachmentsBtnLayout, TextView addAttachmentsBtnText, LinearLayout attachmentsNamesLayout,
                          LinearLayout createBtnLayout, LinearLayout addBtnLayout, TextView addBtnText) {
        // Only the views read after binding are kept in fields; the other parameters are used just
        // for styling or click wiring in this method.
        this.typePressRelease = typePressRelease;
        this.typeArticle = typeArticle;
        this.titleEdit = titleEditText;
        this.topCheckBox = customOptionTopCheckBox;
        this.topHintText = customOptionTopHintText;
        this.visibilityCheckBox = customOptionVisibilityCheckBox;
        this.authorSpinner = authorSpinner;
        this.mainPhotoPreviewLayout = mainPhotoPreviewLayout;
        this.mainPhotoPreviewImage = mainPhotoPreviewImage;
        this.messageEdit = messageEditText;
        this.clearTagsCheckBox = clearTagsCheckBox;
        this.sourceLinkEdit = sourceLinkEditText;
        this.sourceNameEdit = sourceNameEditText;
        this.closeCommentsCheckBox = closeCommentsCheckBox;
        this.postTimeDateText = postTimeDateText;
        this.postTimeTimeText = postTimeTimeText;
        this.postTimeRemoveImage = postTimeRemoveImage;
        this.postTimeHintText = postTimeHintText;
        this.attachmentsNamesLayout = attachmentsNamesLayout;
        this.addBtnLayout = addBtnLayout;
        this.addBtnText = addBtnText;

        // Section captions get the caption typeface at form size.
        for (TextView caption : new TextView[]{typeCaptionText, titleCaptionText, authorCaptionText, mainPhotoCaptionText,
                messageCaptionText, sourceLinkCaptionText, sourceNameCaptionText, postTimeCaptionText, attachmentsCaptionText}) {
            ViewUtils.applyCaptionTypeface(caption);
            ViewUtils.setTextSize(caption, ScreenMetrics.getFormTextSize());
        }
        // Inputs, radio buttons, check boxes and button labels share the regular typeface at the
        // same form size.
        for (TextView field : new TextView[]{typeNews, typePressRelease, typeArticle, titleEditText, customOptionTopCheckBox,
                customOptionVisibilityCheckBox, messageEditText, clearTagsCheckBox, sourceLinkEditText, sourceNameEditText,
                closeCommentsCheckBox, postTimeDateText, postTimeTimeText, addMainPhotoBtnText, addAttachmentsBtnText}) {
            ViewUtils.applyTypeface(field);
            ViewUtils.setTextSize(field, ScreenMetrics.getFormTextSize());
        }
        // Hints are set apart from the fields by the secondary typeface, the smaller size and grey
        // text.
        for (TextView hint : new TextView[]{customOptionTopHintText, postTimeHintText}) {
            ViewUtils.applySecondaryTypeface(hint);
            ViewUtils.setTextSize(hint, ScreenMetrics.getSmallTextSize());
            hint.setTextColor(Color.parseColor("#9D9D9D"));
        }
        ViewUtils.applyCaptionTypeface(addBtnText);
        ViewUtils.setTextSize(addBtnText, ScreenMetrics.getFormTextSize());

        typeNews.setChecked(true);
        customOptionTopHintText.setText("Материал будет показан первым в ленте канала");
        customOptionTopHintText.setVisibility(View.GONE);
        // The pinning hint is shown only while the pin box is ticked; the listener reads the field
        // topHintText, which is assigned above.
        customOptionTopCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                topHintText.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        // Ticked by default, so visible_all is sent as 1 unless the user unticks it.
        customOptionVisibilityCheckBox.setChecked(true);

        // Position 0 is the channel and position 1 the user, and publish relies on this order. The
        // user's entry falls back to "Я" through StringUtils.orDefault.
        ArrayList<String> authors = new ArrayList<>();
        authors.add(channel.getDisplayName());
        authors.add(StringUtils.orDefault(Session.getUserName(), "Я"));
        if (authorSpinner != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, authors);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            authorSpinner.setAdapter(adapter);
        }
        // Tapping the arrow image opens the spinner's drop-down through performClick, as if the
        // spinner itself had been tapped.
        if (authorSpinnerImg != null) {
            authorSpinnerImg.setImageDrawable(ResourceUtils.getNamedDrawable("@drawable;vmg_arrow_drop_down"));
            authorSpinnerImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AddTalvovanMaterialController.this.authorSpinner != null) {
                        AddTalvovanMaterialController.this.authorSpinner.performClick();
                    }
                }
            });
        }

        // Both add buttons go through pickWithPermission, which may first ask for storage access.
        // The chosen items come back in onActivityResult.
        setClick(addMainPhotoBtnLayout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickWithPermission(REQUEST_PHOTO);
            }
        });
        setClick(mainPhotoPreviewDeleteImage, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the photo only drops the bytes; showPhoto then hides the preview, and
                // publish leaves out photo_data.
                photo = null;
                showPhoto();
            }
        });
        setClick(addAttachmentsBtnLayout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickWithPermission(REQUEST_FILES);
            }
        });
        setClick(postTimeDateText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choosePostDate();
            }
        });
        setClick(postTimeTimeText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choosePostTime();
            }
        });
        setClick(postTimeRemoveImage, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the time means immediate publication, sent as post_time 0.
                postTime = null;
                showPostTime();
            }
        });
        setClick(addBtnLayout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                publish();
            }
        });
        // Draws the starting state from the fields: no photo preview, date and time placeholders,
        // an empty file list and an enabled publish button.
        showPhoto();
        showPostTime();
        showAttachments();
        refresh();
    }

    /** The header's views (the first, the back button, is not used). */
    public void bindActionBar(View backButton, ImageView photo, ImageView status, ImageView alarm, ImageView typing,
                              LinearLayout clickable, LinearLayout left, LinearLayout right, TextView name, TextView exStatus) {
        // Only the views that refresh and setActionBarVisible use are stored.
        this.barPhoto = photo;
        this.barStatus = status;
        this.barAlarm = alarm;
        this.barTyping = typing;
        this.barClickable = clickable;
    }

    public void setActionBarVisible(boolean visible) {
        if (barClickable != null) {
            barClickable.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** The header shows the user's own avatar; the publish button shows whether a sending is under way. */
    public void refresh() {
        if (barPhoto != null) {
            // The icon is read afresh on every refresh, so the refresh that message 86 triggers
            // shows an avatar that arrives later.
            barPhoto.setImageDrawable(AttachmentBase.getIconDrawable(ContactRepository.getOwnElement()));
            barPhoto.setVisibility(View.VISIBLE);
        }
        // Status, alarm and typing icons are always hidden on this screen.
        for (ImageView unused : new ImageView[]{barStatus, barAlarm, barTyping}) {
            if (unused != null) {
                unused.setVisibility(View.GONE);
            }
        }
        // While a command id is held, the button reads "Публикация…", is disabled and drawn at
        // half opacity. publish also returns early in that state, so a second tap cannot queue a
        // second post.
        boolean sending = pendingCommand >= 0;
        if (addBtnText != null) {
            addBtnText.setText(sending ? "Публикация…" : "Опубликовать");
        }
        if (addBtnLayout != null) {
            addBtnLayout.setEnabled(!sending);
            addBtnLayout.setAlpha(sending ? 0.5f : 1f);
        }
    }

    /** 15: the server's answer to the material (true); 86: an avatar arrived. */
    public boolean handleMessage(Message msg) {
        // All four conditions must hold, so answers to other commands, or answers arriving when
        // nothing is pending, fall through and return false. A resultCode of 0 counts as success.
        if (msg.what == 15 && msg.obj instanceof ContactEvent && pendingCommand >= 0
                && ((ContactEvent) msg.obj).getCommandId() == pendingCommand) {
            ContactEvent event = (ContactEvent) msg.obj;
            // The id is cleared before branching, so on failure the refresh below re-enables the
            // button and the user can try again.
            pendingCommand = -1;
            if (event.resultCode == 0) {
                toast("Материал опубликован");
                // RESULT_OK tells the calling screen that the material went out, and the screen
                // closes right after the toast.
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            } else {
                toast("Материал не опубликован: " + event.getMessage());
                refresh();
            }
            return true;
        }
        // Avatar arrivals refresh the header but still return false, leaving the message to other
        // handlers.
        if (msg.what == 86) {
            refresh();
        }
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled pickers and empty results change nothing.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_PHOTO) {
            LinkedHashMap<Object, String> images = new LinkedHashMap<>();
            // collect fills the map from the intent, and its result is turned into a message that
            // is shown only when it is non-empty. Any image found is still used.
            String error = ImagePickerUtils.getErrorMessage(ImagePickerUtils.collect(activity, images, data, false, 1));
            if (error.length() > 0) {
                toast(error);
            }
            if (!images.isEmpty()) {
                try {
                    // The first key is taken as the photo's Uri, compressed by ImageUtils.compress
                    // with 1280 and JPEG, and read whole. photo is assigned only after a full
                    // read, so on failure the previous photo stays.
                    photo = readAll(ImageUtils.compress(activity.getContentResolver().openInputStream((Uri) images.keySet().iterator().next()),
                            1280, Bitmap.CompressFormat.JPEG));
                } catch (Exception e) {
                    AppLog.error(TAG, "photo not read", e);
                    toast("Не удалось прочитать изображение");
                }
                showPhoto();
            }
        } else if (requestCode == REQUEST_FILES) {
            ArrayList<Uri> uris = new ArrayList<>();
            // A multiple pick comes back as ClipData and a single pick as getData, and either way
            // it becomes one list of Uris.
            if (data.getClipData() != null) {
                for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                    uris.add(data.getClipData().getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
            // Each file is added on its own, so one unreadable or oversized file shows a toast
            // while the rest are still attached. The list is redrawn once at the end.
            for (Uri uri : uris) {
                addAttachment(uri);
            }
            showAttachments();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If the shared helper handles the code, nothing else happens. Otherwise the picker for
        // the photo or file code is opened without reading grantResults.
        if (ActivityResultHelper.handlePermissionsResult(requestCode, permissions, grantResults, activity)) {
            return;
        }
        if (requestCode == REQUEST_PHOTO || requestCode == REQUEST_FILES) {
            pick(requestCode);
        }
    }

    /**
     * A one-line state dump, such as
     * "channel=…;kind=news;photo=false;attachments=0;sending=false". The channel part comes from
     * its toString.
     */
    public String getInfo() {
        return String.format("channel=%s;kind=%s;photo=%b;attachments=%d;sending=%b",
                channel, KINDS[kindIndex()], photo != null, attachments.size(), pendingCommand >= 0);
    }

    // ---------------------------------------------------------------- photo and files

    /** Storage access is asked before Android 13; the system picker needs none after that. */
    private void pickWithPermission(int requestCode) {
        // SDK 33 is Android 13, where READ_EXTERNAL_STORAGE is no longer checked here and the
        // picker opens directly.
        if (Build.VERSION.SDK_INT < 33 && ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionRequester.requestStoragePermission(requestCode);
        } else {
            pick(requestCode);
        }
    }

    private void pick(int requestCode) {
        // GET_CONTENT with CATEGORY_OPENABLE asks for Uris that openInputStream can read. Multiple
        // selection is allowed only for attachments, so the photo is a single pick.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(requestCode == REQUEST_PHOTO ? "image/*" : "*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, requestCode == REQUEST_FILES);
        try {
            // The chooser is titled by purpose. If no app can handle the intent, the exception is
            // logged and a toast is shown instead.
            activity.startActivityForResult(Intent.createChooser(intent, requestCode == REQUEST_PHOTO ? "Главное фото" : "Вложения"), requestCode);
        } catch (Exception e) {
            AppLog.logException(e);
            toast("Нет приложения для выбора файлов");
        }
    }

    private void addAttachment(Uri uri) {
        // The last path segment is the first guess at a name, replaced by the provider's
        // DISPLAY_NAME when it has one. A failed query is only logged, and the read goes ahead.
        String name = uri.getLastPathSegment();
        try (Cursor c = activity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) {
                name = c.getString(0);
            }
        } catch (Exception e) {
            AppLog.warn(TAG, "no name for " + uri + ": " + e);
        }
        // "file" is the final fallback when neither source gives a name.
        name = StringUtils.orDefault(name, "file");
        try {
            // readUpTo stops soon after passing the limit, so a length above MAX_FILE_SIZE marks
            // the file as too big without reading all of it. For example, a 12 MB file stops at
            // about 10,493,952 bytes and is refused.
            byte[] bytes = readUpTo(activity.getContentResolver().openInputStream(uri), MAX_FILE_SIZE);
            if (bytes.length > MAX_FILE_SIZE) {
                toast("Файл «" + name + "» больше 10 МБ");
            } else {
                String key = name;
                // Names are keys, so duplicates get a prefix: a second "a.pdf" becomes "(2)
                // a.pdf", and a third becomes "(3) a.pdf".
                for (int i = 2; attachments.containsKey(key); i++) {
                    key = "(" + i + ") " + name;
                }
                attachments.put(key, bytes);
            }
        } catch (Exception e) {
            AppLog.error(TAG, "file not read: " + uri, e);
            toast("Не удалось прочитать файл «" + name + "»");
        }
    }

    /** Reads until the stream ends or holds more than limit bytes, so that a longer stream shows as longer. */
    private static byte[] readUpTo(InputStream in, int limit) throws IOException {
        // A null stream from the resolver is turned into an IOException, so callers handle it in
        // the same catch as read errors.
        if (in == null) {
            throw new IOException("no stream");
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            // The size is checked before each read, so the result can pass the limit by at most
            // one chunk. With a limit of 10, the first 8192-byte read ends the loop at 8192 bytes.
            while (out.size() <= limit && (n = in.read(chunk)) > 0) {
                out.write(chunk, 0, n);
            }
            return out.toByteArray();
        } finally {
            // The stream is closed in finally, even when a read throws.
            in.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // With Integer.MAX_VALUE as the limit, the size check never stops the loop, and reading
        // goes on until the stream ends.
        return readUpTo(in, Integer.MAX_VALUE);
    }

    private void showPhoto() {
        if (mainPhotoPreviewLayout != null) {
            mainPhotoPreviewLayout.setVisibility(photo != null ? View.VISIBLE : View.GONE);
        }
        if (mainPhotoPreviewImage != null) {
            // The JPEG bytes are decoded on each call, and a null bitmap clears the old preview.
            mainPhotoPreviewImage.setImageBitmap(photo != null ? BitmapFactory.decodeByteArray(photo, 0, photo.length) : null);
        }
    }

    /** One line per attached file; a click on it takes the file off. */
    private void showAttachments() {
        if (attachmentsNamesLayout == null) {
            return;
        }
        // The list is rebuilt from the map after every change. Each line's listener holds its own
        // key, so a tap removes exactly that file and rebuilds again.
        attachmentsNamesLayout.removeAllViews();
        for (final String name : attachments.keySet()) {
            TextView line = new TextView(activity);
            ViewUtils.applyTypeface(line);
            ViewUtils.setTextSize(line, ScreenMetrics.getFormTextSize());
            // Each line shows the key (including any "(2) " prefix), the size formatted by
            // StringUtils.formatFileSize, and a ✕ mark.
            line.setText(name + " (" + StringUtils.formatFileSize(attachments.get(name).length) + ")  ✕");
            line.setPadding(0, ViewUtils.dpToPx(3, activity), 0, ViewUtils.dpToPx(3, activity));
            line.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    attachments.remove(name);
                    showAttachments();
                }
            });
            attachmentsNamesLayout.addView(line);
        }
        // The list area is hidden when no files are attached.
        attachmentsNamesLayout.setVisibility(attachments.isEmpty() ? View.GONE : View.VISIBLE);
    }

    // ---------------------------------------------------------------- publication time

    private Calendar timeOrNow() {
        if (postTime != null) {
            // A copy is returned, so a dialog that is dismissed without choosing leaves postTime
            // unchanged. The copy becomes postTime only in the listener.
            return (Calendar) postTime.clone();
        }
        // With no time set, the dialogs open at the next full hour: 14:37 gives 15:00, and 23:20
        // gives 00:00 the next day, because add rolls over the date.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR_OF_DAY, 1);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private void choosePostDate() {
        final Calendar c = timeOrNow();
        new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // Only the date changes, so picking a date first keeps the next-full-hour time
                // from timeOrNow.
                c.set(year, month, dayOfMonth);
                postTime = c;
                showPostTime();
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void choosePostTime() {
        final Calendar c = timeOrNow();
        new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Seconds and milliseconds stay zero, either from the default or from the earlier
                // choice.
                c.set(Calendar.HOUR_OF_DAY, hourOfDay);
                c.set(Calendar.MINUTE, minute);
                postTime = c;
                showPostTime();
            }
        }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show();
    }

    private void showPostTime() {
        // postTime is turned into epoch seconds, the unit formatDate is given here and the same
        // unit sent as post_time.
        long seconds = postTime != null ? postTime.getTimeInMillis() / 1000L : 0;
        if (postTimeDateText != null) {
            postTimeDateText.setText(postTime != null ? StringUtils.formatDate("dd.MM.yyyy", seconds) : "Дата");
        }
        if (postTimeTimeText != null) {
            postTimeTimeText.setText(postTime != null ? StringUtils.formatDate("HH:mm", seconds) : "Время");
        }
        if (postTimeRemoveImage != null) {
            postTimeRemoveImage.setVisibility(postTime != null ? View.VISIBLE : View.GONE);
        }
        if (postTimeHintText != null) {
            postTimeHintText.setText(postTime != null
                    ? "Материал будет опубликован " + StringUtils.formatDate("dd.MM.yyyy в HH:mm", seconds)
                    : "Время не задано: материал будет опубликован сразу");
        }
    }

    // ---------------------------------------------------------------- publishing

    private int kindIndex() {
        // Index 1 or 2 follows KINDS. Anything else, including unbound buttons, means news.
        if (typePressRelease != null && typePressRelease.isChecked()) {
            return 1;
        }
        if (typeArticle != null && typeArticle.isChecked()) {
            return 2;
        }
        return 0;
    }

    /**
     * An unbound view reads as empty text, so an unbound form stops at the title check.
     */
    private static String text(TextView view) {
        return view != null ? view.getText().toString() : "";
    }

    /**
     * An unbound check box counts as unticked, so its flag is sent as 0.
     */
    private static boolean checked(CheckBox box) {
        return box != null && box.isChecked();
    }

    /** Checks the form and queues material_post; the answer comes as message 15. */
    private void publish() {
        // Keeps a second tap from queueing another post while one is pending.
        if (pendingCommand >= 0) {
            return;
        }
        // Title and link are trimmed. The body is sent as typed but must contain something other
        // than whitespace.
        String title = text(titleEdit).trim();
        String body = text(messageEdit);
        String sourceUrl = text(sourceLinkEdit).trim();
        if (title.length() == 0) {
            toast("Введите заголовок");
            BaseActivity.showKeyboard(activity, titleEdit);
            return;
        }
        if (body.trim().length() == 0) {
            toast("Введите текст материала");
            BaseActivity.showKeyboard(activity, messageEdit);
            return;
        }
        if (sourceUrl.length() > 0 && !sourceUrl.matches("https?://\\S+")) {
            toast("Ссылка на источник должна начинаться с http:// или https://");
            return;
        }
        // The time is checked when the button is tapped, so a time chosen a few minutes ahead can
        // already have passed.
        if (postTime != null && postTime.getTimeInMillis() < System.currentTimeMillis()) {
            toast("Время публикации уже прошло");
            return;
        }
        // Position 0, or -1 when nothing is selected, means the channel. Position 1 sends
        // author_type 2 with the current user's id.
        boolean byChannel = authorSpinner == null || authorSpinner.getSelectedItemPosition() <= 0;
        try {
            JSONArray files = new JSONArray();
            // Each file becomes {name, data}, with data as single-line base64, in the order the
            // files were added.
            for (String name : attachments.keySet()) {
                files.put(new JSONObject().put("name", name).put("data", Base64.encodeToString(attachments.get(name), Base64.NO_WRAP)));
            }
            // Check boxes go as 1 or 0, and post_time goes as epoch seconds, or 0 for immediate
            // publication.
            JSONObject p = new JSONObject()
                    .put("type", channel.getElementType())
                    .put("id", channel.getElementId())
                    .put("kind", KINDS[kindIndex()])
                    .put("title", title)
                    .put("text", body)
                    .put("pin_top", checked(topCheckBox) ? 1 : 0)
                    .put("visible_all", checked(visibilityCheckBox) ? 1 : 0)
                    .put("author_type", byChannel ? channel.getElementType() : 2)
                    .put("author_id", byChannel ? channel.getElementId() : Session.getCurrentUserId())
                    .put("clear_tags", checked(clearTagsCheckBox) ? 1 : 0)
                    .put("source_url", sourceUrl)
                    .put("source_name", text(sourceNameEdit).trim())
                    .put("close_comments", checked(closeCommentsCheckBox) ? 1 : 0)
                    .put("post_time", postTime != null ? postTime.getTimeInMillis() / 1000L : 0)
                    .put("attachments", files);
            if (photo != null) {
                p.put("photo_data", Base64.encodeToString(photo, Base64.NO_WRAP));
            }
            // The returned id is kept so that handleMessage can match the answer. The UI handler
            // is passed only when the activity is a BaseActivity, and requestSync asks for the
            // queue to be sent.
            pendingCommand = CommandQueue.enqueue(CommandTypes.Command.create("material_post", p),
                    activity instanceof BaseActivity ? ((BaseActivity) activity).getUiHandler() : null);
            DataSync.requestSync();
        } catch (Exception e) {
            AppLog.error(TAG, "material not queued", e);
            toast("Не удалось отправить материал");
            return;
        }
        // These steps run only after the post was queued, and refresh then switches the button to
        // its sending state.
        BaseActivity.hideKeyboard(activity, null);
        toast("Материал отправляется");
        refresh();
    }

    /**
     * Lets bindViews wire optional views without checking each one for null.
     */
    private static void setClick(View view, View.OnClickListener listener) {
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    private void toast(String text) {
        // No toast is shown once the screen is finishing; handleMessage shows its success toast
        // before calling finish.
        if (activity != null && !activity.isFinishing()) {
            Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
        }
    }
}
