/*
 * Shows a styled confirmation dialog built from a ConfirmDialog description, then reports the
 * chosen button id, or -1 on cancel or close, to a single listener. Two paths share static state.
 * showDialog builds the dialog over any live activity, while an instance of this activity builds a
 * simpler AlertDialog in onCreate from a dialogInfo set earlier. Only one dialog is tracked at a
 * time: activeDialog, dialogInfo, dialogCallback and progressTargets describe it, and resetDialog
 * or report clears them before the listener runs. The send-logs link hands off to
 * SendLogsClickListener, whose runnables call setSendLogsProgressVisible to swap the link for a
 * progress image.
 */
package ru.talvovan.app_288000025707;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import app.contacts.ui.AnimatorRegistry;
import app.contacts.ui.AppLog;
import helpers.DialogFactory;
import app.contacts.ui.DrawableUtils;
import app.contacts.ui.ImageUtils;
import app.contacts.ui.IniPreferences;
import app.contacts.ui.ResourceUtils;
import app.contacts.ui.ViewUtils;
import ru.talvovan.app_288000025707.utils.ConfirmDialog;

public class DialogActivity extends BaseActivity implements DialogInterface.OnCancelListener, View.OnClickListener {

    /**
     * Instance whose onCreate last ran; cancelDialog and the Button handler finish it, and
     * onDestroy clears it.
     */
    private static DialogActivity activeActivity;
    private static ConfirmDialog dialogInfo;
    private static ConfirmDialog.ConfirmDialogListener dialogCallback;
    private static Dialog activeDialog;
    /**
     * Map filled by registerHandlerToken for the progress image. It is released and nulled by
     * resetDialog, or by the dismiss listener of the dialog that created it.
     */
    private static HashMap<Integer, HashSet<Object>> progressTargets;
    /**
     * Dialog this activity instance created, kept apart from the static activeDialog so onDestroy
     * dismisses its own dialog even after showDialog replaced the shared field.
     */
    private Dialog hostedDialog;

    /**
     * Reports -1 for the current dialogInfo and finishes the hosting activity. It returns at once
     * when no activity instance is registered, so it leaves a dialog shown by showDialog alone.
     */
    public static void cancelDialog() {
        if (activeActivity == null) {
            return;
        }

        if (dialogCallback != null) {
            dialogCallback.onResult(dialogInfo, -1);
        }

        if (activeActivity != null) {
            activeActivity.finish();
            activeActivity = null;
        }
    }

    /**
     * Dismisses the tracked dialog and reports -1 for it; the listener is called only if a dialog
     * was tracked, so calling this with nothing shown just clears state.
     */
    public static void resetDialog() {
        Dialog dialog = activeDialog;
        ConfirmDialog info = dialogInfo;
        ConfirmDialog.ConfirmDialogListener callback = dialogCallback;

        // Released before the static is nulled, since after that nothing here can reach the map.
        releaseHandlerTokens(progressTargets,"closeDlg");

        DialogActivity.progressTargets = null;
        activeDialog = null;
        dialogInfo = null;
        dialogCallback = null;

        // Cleared first, so a dialog that the callback shows keeps its own fields.
        if (dialog != null) {
            dismissDialog(dialog);
            if (callback != null) {
                callback.onResult(info, -1);
            }
        }
    }

    /**
     * Clears the answered dialog's fields, then gives the callback its answer, so a dialog the
     * callback shows keeps its own fields and the answered one is not reported again as -1.
     */
    private static void report(int result) {
        ConfirmDialog info = dialogInfo;
        ConfirmDialog.ConfirmDialogListener callback = dialogCallback;
        activeDialog = null;
        dialogInfo = null;
        dialogCallback = null;
        // Callers check that dialogCallback is non-null before calling; this method does not.
        callback.onResult(info, result);
    }

    /**
     * Reads a dimension attribute from the context's theme in pixels, returning 0 when the theme
     * does not define it, so the caller can subtract the result without a check.
     */
    private static int resolveAttrPixelSize(Context context, int attr) {
        TypedValue typedValue = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, typedValue, true)) {
            return 0;
        }
        return TypedValue.complexToDimensionPixelSize(typedValue.data, context.getResources().getDisplayMetrics());
    }

    public static void showDialog(final AppCompatActivity activity, ConfirmDialog dialogData, ConfirmDialog.ConfirmDialogListener cb, boolean showSendLogsButton) {
        // Any earlier dialog is dismissed and its listener told -1 before the fields are
        // overwritten for the new one.
        resetDialog();

        if (!isAlive(activity)) {
            AppLog.warn("DIALOG", "no activity/finishing!!!");
            return;
        }

        // Stored before the views are built, because the click handlers below read these statics
        // at click time rather than the arguments.
        dialogInfo = dialogData;
        dialogCallback = cb;

        LayoutInflater inflater = getInflater(activity);
        final View contentView = inflater.inflate(R.layout.activity_dialog_layout, null);

        final LinearLayout topLayout = (LinearLayout) contentView.findViewById(R.id.globalDialogTopLayout);
        final LinearLayout topCaptionLayout = (LinearLayout) contentView.findViewById(R.id.globalDialogTopCaptionLayout);
        final LinearLayout middlePartLayout = (LinearLayout) contentView.findViewById(R.id.globalDialogMiddlePartLayout);
        final LinearLayout bottomLayout = (LinearLayout) contentView.findViewById(R.id.globalDialogBottomLayout);

        DrawableUtils.setBackground(topLayout, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top));

        int p15 = ViewUtils.dpToPx(15.f, activity);

        DrawableUtils.setBackground(topCaptionLayout, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top_content));
        topCaptionLayout.setPadding(0, 0, 0, p15);

        p15 = ViewUtils.dpToPx(15.f, activity);

        DrawableUtils.setBackground(middlePartLayout, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom_content));
        middlePartLayout.setPadding(p15, 0, p15, 0);

        DrawableUtils.setBackground(bottomLayout, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom));

        TextView captionText = (TextView) contentView.findViewById(R.id.globalDialogCaptionText);
        if (captionText != null) {
            ViewUtils.applyTypeface(captionText);

            captionText.setText(dialogInfo.caption);
        }

        final LinearLayout laDoNotShowAgain = (LinearLayout) contentView.findViewById(R.id.globalDialogDoNotShowAgainLayout);
        final CheckBox doNotShowAgain = (CheckBox) contentView.findViewById(R.id.globalDialogDoNotShowAgainCheckbox);

        if (laDoNotShowAgain != null) {
            boolean hasDoNotShowFlag = dialogInfo.hasDoNotShowAgain();
            if (hasDoNotShowFlag) {
                ViewUtils.applyTypeface(doNotShowAgain);

                // Stores the inverse of the box, so a checked box writes false under the dialog's
                // INI section and key; nothing is written if the dialog was already cleared when
                // the box is clicked.
                doNotShowAgain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialogInfo != null) {
                            IniPreferences.putBoolean(dialogInfo.getIniSection(), dialogInfo.getIniKey(),
                                    !doNotShowAgain.isChecked(), true);
                        }
                    }
                });
            }
            laDoNotShowAgain.setVisibility(hasDoNotShowFlag ? View.VISIBLE : View.GONE);
        }

        // The caption's text size is reused below as the pixel text size of every button.
        final float captionTextSize = captionText.getTextSize();

        TextView msgText = (TextView) contentView.findViewById(R.id.globalDialogMsgText);
        if (msgText != null) {
            ViewUtils.applyTypeface(msgText);

            msgText.setText(dialogInfo.message);
            msgText.setMovementMethod(new ScrollingMovementMethod());
        }

        // Stays null unless the send-logs link is shown; SendLogsClickListener then substitutes
        // "(null)".
        String logMessage = null;

        if (showSendLogsButton) {

            // A caption Error and a message Timeout yield the text "Error" -> "Timeout".
            logMessage = dialogInfo != null ? String.format("\"%s\" -> \"%s\"",
                    dialogInfo.caption, dialogInfo.message) : "(empty)";


            AppLog.debug("ERRORDLG", logMessage);
        }

        final TextView sendLogs = (TextView) contentView.findViewById(R.id.globalDialogSendLogs);
        final RelativeLayout sendLogsLayout = (RelativeLayout) contentView.findViewById(R.id.globalDialogSendLogsImgLay);
        final ImageView sendLogsImg = (ImageView) contentView.findViewById(R.id.globalDialogSendLogsImg);

        if (sendLogs != null) {
            ViewUtils.applyTypeface(sendLogs);

            // The link's measured height sets both sides of the square progress image, so the
            // spinner matches the link's line height.
            sendLogs.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            final int height = sendLogs.getMeasuredHeight();

            Drawable d = ResourceUtils.getNamedDrawable("@drawable;vmg_preloader");
            // A mutated copy keeps this image's animation from changing other users of the same
            // preloader drawable.
            d = d.getConstantState().newDrawable().mutate();
            DrawableUtils.setBackground(sendLogsImg, d);

            ViewUtils.setViewSize(sendLogsImg, height, height);

            // The image is registered under id 444 with the animator registry and as a handler
            // token in progressTargets; the map is created on first use and released when the
            // dialog goes away.
            AnimatorRegistry.registerTarget(444,
                    sendLogsImg, true, "sendLogsProgress", null);

            if (progressTargets == null) {
                progressTargets = new HashMap<>();
            }

            BaseActivity.registerHandlerToken(444, sendLogsImg,
                    true, progressTargets);
        }

        // The progress layout starts hidden; ShowProgressRunnable and HideProgressRunnable swap it
        // with the link later.
        if (sendLogsLayout != null) {
            sendLogsLayout.setVisibility(View.GONE);
        }

        if (sendLogs != null) {
            sendLogs.setVisibility(showSendLogsButton ? View.VISIBLE : View.GONE);
            sendLogs.setText(Html.fromHtml("<u>Отправить отчет</u>"));
            sendLogs.setOnClickListener(new SendLogsClickListener(activity, logMessage, sendLogs, sendLogsLayout));
        }

        // The close button goes through resetDialog, so the listener gets -1 just as for a cancel.
        ImageButton caption = (ImageButton) contentView.findViewById(R.id.globalDialogCaptionBtnClose);
        caption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetDialog();
            }
        });

        LinearLayout body = (LinearLayout) contentView.findViewById(R.id.globalDialogButtonsLayout);

        Point screen = ImageUtils.getScreenSize(activity);
        // Width available to the button row is the shorter screen side, less 25 dp on each side
        // and the theme's dialog padding. Example: a 1080 by 1920 screen, 25 dp as 75 px and a
        // padding of 72 px give 1080 - 150 - 72 = 858.
        final int dialogMaxBtnWidth = Math.min(screen.x, screen.y)
                - 2 * ViewUtils.dpToPx(25, activity)
                - resolveAttrPixelSize(activity, R.attr.dialogPreferredPadding);

        HashMap<Integer, String> buttons = dialogInfo.getButtons();
        if ((buttons != null) && (buttons.size() > 0) && (body != null)) {
            int btnCount = buttons.size();
            int btnsGapWidth = ViewUtils.dpToPx(10, activity);
            // Each button first gets an equal slot; with 858 px and 2 buttons that is 429 px.
            int maxEffectiveBtnWidth = dialogMaxBtnWidth / buttons.size();
            ArrayList<TextView> allAddedBtns = new ArrayList<>();
            int maxBtnWidth = 0;

            // Buttons are added in HashMap iteration order, which need not match the order the
            // entries were put in.
            for (Map.Entry<Integer, String> btnPair : buttons.entrySet()) {
                Integer btnId = btnPair.getKey();
                String btnCaption = btnPair.getValue();

                TextView btn = new TextView(activity);

                Drawable buttonBg = ResourceUtils.getDrawable(activity, R.drawable.dialog_btn_rounded);

                if (buttonBg != null) {
                    DrawableUtils.setBackground(btn, buttonBg);
                    btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, captionTextSize);

                    Drawable bg = btn.getBackground();
                    // The mutated copy lets setColor tint only this button and not the shared
                    // rounded drawable; the cast requires that drawable to be a GradientDrawable.
                    Drawable bgMutate = bg.getConstantState().newDrawable().mutate();

                    GradientDrawable bgMutateG = (GradientDrawable) bgMutate;

                    int color = ConfirmDialog.getButtonColor(btnId);

                    bgMutateG.setColor(color);

                    DrawableUtils.setBackground(btn, bgMutate);
                }

                btn.setGravity(Gravity.CENTER);

                int px15 = ViewUtils.dpToPx(15.f, activity);
                int px5 = ViewUtils.dpToPx(5.f, activity);

                btn.setText(btnCaption);
                btn.setTextColor(Color.parseColor("#FFFFFF"));

                btn.setIncludeFontPadding(false);

                btn.setSingleLine(true);
                btn.setEllipsize(TextUtils.TruncateAt.END);

                // The map key becomes the view id, which the click handler reports as the result.
                btn.setId(btnId);
                btn.setPadding(px15, px5, px15, px5);

                LinearLayout.LayoutParams btnLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                btnLP.width = maxEffectiveBtnWidth;

                btn.setLayoutParams(btnLP);

                // The widest natural width across all buttons decides below whether the slots get
                // shrunk.
                btn.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int realMeasuredWidth = btn.getMeasuredWidth();
                if (realMeasuredWidth > maxBtnWidth) {
                    maxBtnWidth = realMeasuredWidth;
                }

                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v instanceof TextView) {
                            if (dialogCallback != null) {
                                // Dismissed before report, because report clears activeDialog; the
                                // listener then gets the button id once.
                                dismissDialog(activeDialog);
                                report(((TextView) v).getId());
                            } else {
                                // With no listener, or for a view that is not a TextView, the
                                // dialog is just reset.
                                resetDialog();
                            }
                        } else {
                            resetDialog();
                        }
                    }
                });

                body.addView(btn);
                allAddedBtns.add(btn);
            }


            // Buttons are narrower than their slots: shrink them and spread the spare width as margins
            if (maxBtnWidth < maxEffectiveBtnWidth) {
                // Harmonic mean of the widest button and the slot width, so the result lies
                // between them. Example: widest 200 and slot 429 give 2*200*429/629 = 272.
                int effectiveBtnWidth = 2 * maxBtnWidth * maxEffectiveBtnWidth / (maxBtnWidth + maxEffectiveBtnWidth);
                // Spare row width split into btnCount + 1 gaps: (858 - 2*272) / 3 = 104.
                int maxDelta = (dialogMaxBtnWidth - btnCount * effectiveBtnWidth) / (btnCount + 1);
                for (int i = 0; i < allAddedBtns.size(); i++) {
                    TextView btn = allAddedBtns.get(i);

                    LinearLayout.LayoutParams btnLP = (LinearLayout.LayoutParams) btn.getLayoutParams();

                    btnLP.width = effectiveBtnWidth;

                    // Outer edges get a full gap and each inner gap is split between neighbours,
                    // so with 104 px the row is 104 + 272 + 52 + 52 + 272 + 104 = 856 px, within
                    // 858.
                    btnLP.setMargins(i == 0 ? maxDelta : (maxDelta - maxDelta / 2), 0, i < (buttons.size() - 1) ? (maxDelta / 2) : maxDelta, 0);

                    btn.setLayoutParams(btnLP);
                }
            }
        }

        contentView.postInvalidate();

        Dialog dlg = DialogFactory.createDialog(activity, contentView);
        // The transparent window background leaves the nine-patch layouts as the dialog's visible
        // frame.
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Touches outside do not cancel; a back press still cancels through the listener below,
        // which reports -1 via resetDialog.
        dlg.setCanceledOnTouchOutside(false);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                resetDialog();
            }
        });
        // Captured per dialog so its dismiss releases its own targets; the static is nulled only
        // if no newer dialog has replaced it.
        final HashMap<Integer, HashSet<Object>> dialogTargets = progressTargets;
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                releaseHandlerTokens(dialogTargets,"da.onDismiss dialog");
                if (progressTargets == dialogTargets) progressTargets = null;
            }
        });
        dlg.show();
        // Recorded after show so the button handlers and resetDialog can dismiss it.
        activeDialog = dlg;
    }

    /**
     * Swaps the send-logs link and its progress layout: true hides the link and shows progress,
     * false restores the link; either view may be null.
     */
    public static void setSendLogsProgressVisible(boolean show, TextView tvLog, RelativeLayout imgLog) {
        if (tvLog != null) {
            tvLog.setVisibility(show ? View.GONE : View.VISIBLE);
        }
        if (imgLog != null) {
            imgLog.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        cancelDialog();
    }

    @Override
    public void onClick(View v) {
        boolean isButtonClicked = (v instanceof Button);
        if (isButtonClicked) {
            if (dialogCallback != null) {
                report(((Button) v).getId());

                if (activeActivity != null) {
                    activeActivity.finish();
                    activeActivity = null;
                }
            } else {
                cancelDialog();
            }
        } else {
            cancelDialog();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered before the dialogInfo check, so cancelDialog can still finish an instance
        // that had nothing to show.
        activeActivity = this;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        setTitle("");

        // With no dialog data set beforehand, the activity stays up without a dialog.
        if (dialogInfo == null) {
            return;
        }

        builder.setTitle(dialogInfo.caption);

        LayoutInflater inflater = getInflater(this);
        final View contentView = inflater.inflate(R.layout.activity_dialog_layout, null);

        builder.setView(contentView);

        final LinearLayout topLayout = (LinearLayout) contentView.findViewById(R.id.globalDialogTopLayout);
        final LinearLayout topCaptionLayout = (LinearLayout) contentView.findViewById(R.id.globalDialogTopCaptionLayout);
        final LinearLayout middlePartLayout = (LinearLayout) contentView.findViewById(R.id.globalDialogMiddlePartLayout);
        final LinearLayout bottomLayout = (LinearLayout) contentView.findViewById(R.id.globalDialogBottomLayout);

        DrawableUtils.setBackground(topLayout, (NinePatchDrawable) ResourceUtils.getDrawable(this, R.mipmap.login_top));

        int p15 = ViewUtils.dpToPx(15.f, this);

        DrawableUtils.setBackground(topCaptionLayout, (NinePatchDrawable) ResourceUtils.getDrawable(this, R.mipmap.login_top_content));
        topCaptionLayout.setPadding(0, 0, 0, p15);

        p15 = ViewUtils.dpToPx(15.f, this);

        DrawableUtils.setBackground(middlePartLayout, (NinePatchDrawable) ResourceUtils.getDrawable(this, R.mipmap.login_bottom_content));
        middlePartLayout.setPadding(p15, 0, p15, 0);

        DrawableUtils.setBackground(bottomLayout, (NinePatchDrawable) ResourceUtils.getDrawable(this, R.mipmap.login_bottom));

        TextView contentText = (TextView) contentView.findViewById(R.id.globalDialogMsgText);
        if (contentText != null) {
            ViewUtils.applyTypeface(contentText);

            contentText.setText(dialogInfo.message);
        }

        ImageButton caption = (ImageButton) contentView.findViewById(R.id.globalDialogCaptionBtnClose);
        caption.setOnClickListener(this);

        LinearLayout body = (LinearLayout) contentView.findViewById(R.id.globalDialogButtonsLayout);

        HashMap<Integer, String> buttons = dialogInfo.getButtons();
        // Weight 1 with width 0 shares the row equally among the buttons, unlike the measured
        // layout in showDialog.
        if ((buttons != null) && (body != null)) {
            for (Map.Entry<Integer, String> btnPair : buttons.entrySet()) {
                Integer btnId = btnPair.getKey();
                String btnCaption = btnPair.getValue();

                Button btn = new Button(this);

                LinearLayout.LayoutParams btnLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                btnLP.weight = 1;
                btnLP.width = 0;
                btn.setLayoutParams(btnLP);
                btn.setText(btnCaption);
                btn.setId(btnId);
                btn.setOnClickListener(this);

                body.addView(btn);
            }
        }

        Dialog dialog = builder.create();
        // Stored statically so report and resetDialog treat it as the current dialog, and per
        // instance for onDestroy.
        activeDialog = dialog;
        hostedDialog = dialog;

        dialog.setOnCancelListener(this);
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        activeActivity = null;
        // Dismisses only this instance's dialog, and clears the shared field only if no other
        // dialog has replaced it.
        dismissDialog(hostedDialog);
        if (activeDialog == hostedDialog) {
            activeDialog = null;
        }

        super.onDestroy();
    }
}
