/*
 * Edits a mark on one object: a text field plus three radio choices with images, all handed to an
 * AttentionOnController. onCreate reads the subtype and object id from the intent, opens the
 * parameter store for that subtype, and loads the entry keyed by the object id into the
 * controller. The stored entry is a type number, a ";" and an escaped text. The Set and Cancel
 * buttons tell the controller to set or remove the mark and then close the screen. A message with
 * code 66 for the same subtype reloads the entry.
 */
package ru.talvovan.app_288000025707;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import app.contacts.ui.AttentionOnController;
import app.contacts.ui.BundleUtils;

import params.ParamStore;

import text.StringUtils;

import log.ActionCodes;

public class OneAttOnActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Null when the activity starts without an intent, in which case loadAttachment does nothing.
     */
    private ParamStore.ParamMap settings;

    private LinearLayout imagesLayout;
    private ImageView simpleImage;
    private ImageView importantImage;
    private ImageView doNotForgetImage;
    private RadioButton simpleRadio;
    private RadioButton importantRadio;
    private RadioButton doNotForgetRadio;

    private AttentionOnController controller;

    private int subtype;
    private int objectId;

    public OneAttOnActivity()
    {
        super();
    }

    /**
     * Spreads the spare height of the image column around the three radio buttons. Example: a
     * column 300 high with radios 40 high each leaves 180; 180 / 6 = 30, so each radio gets a top
     * margin of 30 and the last also a bottom margin of 30. Returns early when the images layout
     * is missing.
     */
    private void adjustMargins()
    {
        if (imagesLayout == null)
        {
            return;
        }

        LinearLayout framesLayout = imagesLayout;
        LinearLayout.LayoutParams framesLayoutParams = (LinearLayout.LayoutParams) framesLayout.getLayoutParams();

        framesLayout.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        int totalHeight = framesLayout.getMeasuredHeight();
        int itemsHeight = 0;
        itemsHeight += measureHeight(simpleRadio);
        itemsHeight += measureHeight(importantRadio);
        itemsHeight += measureHeight(doNotForgetRadio);

        // Math.abs turns a negative difference into a positive margin.
        int margins = Math.abs((totalHeight - itemsHeight) / 6);

        LinearLayout.LayoutParams simpleRadioLayoutParams = (LinearLayout.LayoutParams) simpleRadio.getLayoutParams();
        simpleRadioLayoutParams.setMargins(0, margins, 0, 0);
        simpleRadio.setLayoutParams(simpleRadioLayoutParams);

        LinearLayout.LayoutParams importantRadioLayoutParams = (LinearLayout.LayoutParams) importantRadio.getLayoutParams();
        importantRadioLayoutParams.setMargins(0, margins, 0, 0);
        importantRadio.setLayoutParams(importantRadioLayoutParams);

        LinearLayout.LayoutParams doNotForgetRadioLayoutParams = (LinearLayout.LayoutParams) doNotForgetRadio.getLayoutParams();
        doNotForgetRadioLayoutParams.setMargins(0, margins, 0, margins);
        doNotForgetRadio.setLayoutParams(doNotForgetRadioLayoutParams);
    }

    /**
     * A null view counts as height 0.
     */
    private int measureHeight(View v)
    {
        int height = 0;
        if (v != null)
        {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) v.getLayoutParams();
            v.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            height += v.getMeasuredHeight();
        }
        return height;
    }

    /**
     * A missing key yields "", which parses to type 0 and clears the controller's state. Example:
     * a stored value "2;text" gives type 2, and the rest is unescaped into the text.
     */
    private void loadAttachment()
    {
        if (settings == null)
        {
            return;
        }

        String attentionOnCluster = settings.getString(String.valueOf(objectId), "");
        StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(attentionOnCluster);

        String attOnID = tokenizer.nextToken(";");
        String txt = tokenizer.remainder();
        txt = StringUtils.unescape(txt);

        applyAttachment(StringUtils.parseInt(attOnID, 0), txt);
    }

    /**
     * A type of zero or below, including an unparsable id that defaults to 0, is applied as type 0
     * with empty text. Each call passes false as the last argument.
     */
    private void applyAttachment(int type, String text)
    {
        if (type > 0)
        {
            controller.setState(subtype, objectId, type, text, false);
        }
        else
        {
            controller.setState(subtype, objectId, 0, "", false);
        }
    }

    /**
     * A missing button is skipped without error.
     */
    private void bindButton(View rootView, int btnID)
    {
        Button btn = (Button) rootView.findViewById(btnID);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }
    }

    @Override
    public void invalidateActionBarForActivity()
    {
        super.invalidateActionBarForActivity();

        setActionBarTitle("Пометка");
        updateActionBar();
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case 66:
                // Entries for another subtype are ignored. The method returns false whether or not
                // a reload happened.
                if (msg.arg1 == subtype)
                {
                    loadAttachment();
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onClick(View v)
    {
        // Only the two buttons change the mark and close the screen; taps from any other view are
        // ignored.
        boolean save = false;
        switch (v.getId())
        {
            case R.id.oneAttOnActBtnSet:
                controller.setMark();
                save = true;
                break;
            case R.id.oneAttOnActBtnCancel:
                controller.removeMark();
                save = true;
                break;
            default:
                break;
        }
        if (save)
        {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        View rootView = BaseActivity.getInflater(OneAttOnActivity.this).inflate(R.layout.activity_one_atton, null);

        // The controller must exist and be bound before loadAttachment, because applyAttachment
        // calls setState on it.
        controller = new AttentionOnController(this);

        imagesLayout = (LinearLayout) rootView.findViewById(R.id.oneAttOnActImages);

        EditText txtView = (EditText) rootView.findViewById(R.id.oneAttOnActText);
        simpleRadio = (RadioButton) rootView.findViewById(R.id.oneAttOnActRadioBtnSimple);
        importantRadio = (RadioButton) rootView.findViewById(R.id.oneAttOnActRadioBtnImportant);
        doNotForgetRadio = (RadioButton) rootView.findViewById(R.id.oneAttOnActRadioBtnDoNotForget);

        simpleImage = (ImageView) rootView.findViewById(R.id.oneAttOnActSimpleImg);
        importantImage = (ImageView) rootView.findViewById(R.id.oneAttOnActImportantImg);
        doNotForgetImage = (ImageView) rootView.findViewById(R.id.oneAttOnActDoNotForgetImg4);

        controller.bindViews(txtView, simpleRadio, importantRadio, doNotForgetRadio, simpleImage, importantImage, doNotForgetImage);

        bindButton(rootView, R.id.oneAttOnActBtnSet);
        bindButton(rootView, R.id.oneAttOnActBtnCancel);

        // Defaults stay 0 when the activity starts without an intent.
        this.subtype = 0;
        this.objectId = 0;

        Intent intent = getIntent();
        if (intent != null)
        {
            this.subtype = BundleUtils.getInt(intent, "oosubtype", 0);
            this.objectId = BundleUtils.getInt(intent, "objectID", 0);

            // The store is chosen by subtype through ActionCodes.code(3, subtype).
            settings = ParamStore.open(ActionCodes.code(3, subtype));
        }

        loadAttachment();

        // Margins are computed by measuring the views before the root view is attached by
        // setContentView.
        adjustMargins();
        setContentView(rootView);
    }

    @Override
    public String describeState()
    {
        // Reports the subtype and object id this screen edits.
        return String.format("OneAttOnActivity>attenOnSubtype=%d;objectID=%d", subtype, objectId);
    }
}
