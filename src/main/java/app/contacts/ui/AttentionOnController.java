package app.contacts.ui;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import log.ActionCodes;
import params.ParamStore;
import ru.talvovan.app_288000025707.BaseActivity;
import text.StringUtils;

/**
 * The attention mark ("пометка") an object of a subtype carries: a kind (1 simple, 2 important,
 * 3 do-not-forget; 0 none) and a text. It is kept in ParamStore.open(ActionCodes.code(3, subtype))
 * under the object id as "<kind>;<escaped text>"; a change is announced as message 66 with
 * arg1 = subtype, arg2 = object id. The views (any may be null) show and edit the current state.
 */
public class AttentionOnController {

    private final BaseActivity activity;

    private EditText textView;
    private RadioButton simpleRadio;
    private RadioButton importantRadio;
    private RadioButton doNotForgetRadio;
    private ImageView simpleImage;
    private ImageView importantImage;
    private ImageView doNotForgetImage;

    private int subtype;
    private int objectId;
    private int type;
    private String text = "";

    public AttentionOnController(BaseActivity activity) {
        this.activity = activity;
    }

    /** Drawable name of the picture of an attention kind (grey for none or an unknown kind). */
    public static String colorFor(int type) {
        switch (type) {
            case 1:
                return "vmg_atton_blue";
            case 2:
                return "vmg_atton_black";
            case 3:
                return "vmg_atton_yellow";
            case 4:
                return "vmg_atton_red";
            case 5:
                return "vmg_atton_green";
            default:
                return "vmg_atton_gray";
        }
    }

    /** Shows the picture colorName (a drawable name) in image, at 1/scale of its size when scale > 0. */
    public void applyColor(ImageView image, String colorName, float scale) {
        if (image == null || colorName == null) {
            return;
        }
        String spec = scale > 0 ? String.format(java.util.Locale.US, "@drawable;vmg_empty;%s_scale=%sf", colorName, 1f / scale)
                : "@drawable;" + colorName;
        Drawable drawable = ResourceUtils.getNamedDrawable(spec);
        if (drawable == null) {
            drawable = ResourceUtils.getNamedDrawable("@drawable;" + colorName);
        }
        image.setImageDrawable(drawable);
    }

    public void bindViews(EditText textView, RadioButton simpleRadio, RadioButton importantRadio, RadioButton doNotForgetRadio,
            ImageView simpleImage, ImageView importantImage, ImageView doNotForgetImage) {
        this.textView = textView;
        this.simpleRadio = simpleRadio;
        this.importantRadio = importantRadio;
        this.doNotForgetRadio = doNotForgetRadio;
        this.simpleImage = simpleImage;
        this.importantImage = importantImage;
        this.doNotForgetImage = doNotForgetImage;
        bindChoice(simpleRadio, simpleImage, 1);
        bindChoice(importantRadio, importantImage, 2);
        bindChoice(doNotForgetRadio, doNotForgetImage, 3);
        showState();
    }

    private void bindChoice(final RadioButton radio, ImageView image, final int kind) {
        if (image != null) {
            applyColor(image, colorFor(kind), 1f);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectKind(kind);
                }
            });
        }
        if (radio != null) {
            radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    if (checked) {
                        selectKind(kind);
                    }
                }
            });
        }
    }

    /** Checks the radio of kind only (0 clears them) and dims the pictures of the other kinds. */
    private void selectKind(int kind) {
        RadioButton[] radios = {simpleRadio, importantRadio, doNotForgetRadio};
        ImageView[] images = {simpleImage, importantImage, doNotForgetImage};
        for (int i = 0; i < 3; i++) {
            if (radios[i] != null && radios[i].isChecked() != (kind == i + 1)) {
                radios[i].setChecked(kind == i + 1);
            }
            if (images[i] != null) {
                images[i].setAlpha(kind == i + 1 || kind <= 0 ? 1f : 0.4f);
            }
        }
    }

    private void showState() {
        selectKind(type);
        if (textView != null) {
            textView.setText(text);
        }
    }

    /**
     * Takes the mark of object objectId of the subtype as the current state and shows it; with
     * store it is also written (kind 0 removes it).
     */
    public void setState(int subtype, int objectId, int type, String text, boolean store) {
        this.subtype = subtype;
        this.objectId = objectId;
        this.type = type > 0 ? type : 0;
        this.text = this.type > 0 ? StringUtils.orDefault(text, "") : "";
        showState();
        if (store) {
            write(this.type, this.text);
        }
    }

    /** Sets the mark the views show (the checked kind and the text); text alone makes a simple mark. */
    public void setMark() {
        int kind = type;
        if (simpleRadio != null || importantRadio != null || doNotForgetRadio != null) {
            kind = simpleRadio != null && simpleRadio.isChecked() ? 1
                    : importantRadio != null && importantRadio.isChecked() ? 2
                    : doNotForgetRadio != null && doNotForgetRadio.isChecked() ? 3 : 0;
        }
        String value = textView != null ? textView.getText().toString().trim() : text;
        if (kind <= 0 && value.length() > 0) {
            kind = 1;
        }
        setState(subtype, objectId, kind, value, true);
    }

    /** Removes the object's mark. */
    public void removeMark() {
        setState(subtype, objectId, 0, "", true);
    }

    private void write(int kind, String value) {
        ParamStore.ParamMap store = ParamStore.open(ActionCodes.code(3, subtype));
        store.beginEdit();
        store.putString(String.valueOf(objectId), kind > 0 ? kind + ";" + StringUtils.formatForStorage(value, "text") : "");
        store.commit();
        AppLog.debug("ATTON", String.format("%s mark %d:%d kind=%d", activity != null ? activity.getScreenKey() : "-", subtype, objectId, kind));
        ContactChangeNotifier.notifyChange(66, subtype, objectId, null);
    }
}
