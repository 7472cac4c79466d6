/*
 * Shows one confirmation dialog at a time with three choices (do anyway, change name, cancel) and
 * a close button, and reports the chosen code to a caller-supplied listener. The static dialog
 * field holds the instance currently shown; showDialog first dismisses any earlier one, then
 * inflates and styles the layout, wires the buttons and shows the new dialog. Each button handler
 * calls the listener and then dismisses its own captured instance, clearing the static field only
 * if that field still points at this instance. A dismiss listener clears the field when the dialog
 * closes some other way, such as a touch outside it.
 */
package app.contacts.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import helpers.DialogFactory;
import ru.talvovan.app_288000025707.BaseActivity;
import ru.talvovan.app_288000025707.R;

public class CopyMoveConfirmDialog
{
    // Choice codes: 0 - do anyway, 1 - change name, -1 - cancel
    public interface ChoiceListener
    {
        void select(int i_choice);
    }

    /**
     * The dialog currently shown, or null. It is shared by all calls, which is how a new
     * showDialog call replaces an earlier dialog, and handlers compare it against their own
     * instance before clearing it.
     */
    private static Dialog dialog = null;

    /**
     * Dismisses the tracked dialog through BaseActivity and forgets it; showDialog calls this
     * first, so only the newest dialog stays open.
     */
    public static void dismissDialog()
    {
        BaseActivity.dismissDialog(dialog);
        dialog = null;
    }

    /**
     * The name fills the caption and the info fills the body text. If the listener is null the
     * buttons only close the dialog. If the activity is null, any earlier dialog is still
     * dismissed but nothing new is shown.
     */
    public static void showDialog(BaseActivity activity, String name, String info, final ChoiceListener listener)
    {
        dismissDialog();
        if (activity == null)
            return;
        LayoutInflater layoutInflater = BaseActivity.getInflater(activity);
        View view = layoutInflater.inflate(R.layout.copy_move_confirmation_dialog_layout, null);
        dialog = DialogFactory.createDialog(activity, view);
        // Final local copy of this instance, so that each click handler dismisses the dialog it
        // belongs to even after the static field has moved on to a later dialog.
        final Dialog shown = dialog;
        dialog.setCanceledOnTouchOutside(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout topLayout = (LinearLayout) view.findViewById(R.id.copyMoveConfirmationDialogTopLay);
        // The cast requires the mipmap resource to be a nine-patch image; a different drawable
        // type fails here with a ClassCastException.
        DrawableUtils.setBackground(topLayout, (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_top));

        int caption_lay_padding = ViewUtils.dpToPx(15f, activity);
        LinearLayout caption_layout = (LinearLayout)view.findViewById(R.id.copyMoveConfirmationDialogCaptionLay);
        DrawableUtils.setBackground(caption_layout, (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_top_content));
        caption_layout.setPadding(0, 0, 0, caption_lay_padding);

        TextView caption_text = (TextView) view.findViewById(R.id.copyMoveConfirmationDialogCaptionText);
        caption_text.setText(name);
        ViewUtils.applyTypeface(caption_text);

        TextView info_text = (TextView) view.findViewById(R.id.copyMoveConfirmationInfoText);
        info_text.setText(info);
        ViewUtils.applyTypeface(info_text);

        int middle_lay_pading = ViewUtils.dpToPx(10f, activity);
        LinearLayout middle_layout = (LinearLayout)view.findViewById(R.id.copyMoveConfirmationMiddleLay);
        DrawableUtils.setBackground(middle_layout, (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_bottom_content));
        middle_layout.setPadding(middle_lay_pading, 0, middle_lay_pading, 0);

        LinearLayout bottom_layout = (LinearLayout) view.findViewById(R.id.copyMoveConfirmationDialogBottomLay);
        DrawableUtils.setBackground(bottom_layout, (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_bottom));

        int button_pading = ViewUtils.dpToPx(11.5f, activity);
        // Each of the three buttons goes through the same steps: a recolored private background,
        // vertical padding, the app typeface, and one listener attached to both the layout and its
        // text, so a tap on either area counts.
        LinearLayout do_anyhow_layout = (LinearLayout) view.findViewById(R.id.copyMoveConfirmationDoAnywayLayout);
        // Recolor a private copy so the shared background drawable stays untouched
        Drawable d1 = do_anyhow_layout.getBackground().getConstantState().newDrawable().mutate();
        ((GradientDrawable)d1).setColor(Color.parseColor("#FC0000"));
        // The cast on the line above requires the layout's background to be a GradientDrawable (a
        // shape drawable).
        DrawableUtils.setBackground(do_anyhow_layout, d1);
        do_anyhow_layout.setPadding(0, button_pading, 0, button_pading);
        TextView do_anyhow_text = (TextView) view.findViewById(R.id.copyMoveConfirmationDoAnywayText);
        ViewUtils.applyTypeface(do_anyhow_text);
        View.OnClickListener do_anyhow_click_listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The listener runs before the dialog is dismissed, so it is called while this
                // dialog is still showing.
                if (listener != null)
                    listener.select(0);
                // A confirmation the listener opened stays.
                BaseActivity.dismissDialog(shown);
                // If the listener opened a new dialog through showDialog, the static field now
                // points to that one and must not be cleared.
                if (dialog == shown)
                    dialog = null;
            }
        };
        do_anyhow_layout.setOnClickListener(do_anyhow_click_listener);
        do_anyhow_text.setOnClickListener(do_anyhow_click_listener);

        LinearLayout change_name_layout = (LinearLayout) view.findViewById(R.id.copyMoveConfirmationChangeNameLayout);
        Drawable d2 = change_name_layout.getBackground().getConstantState().newDrawable().mutate();
        ((GradientDrawable)d2).setColor(Color.parseColor("#00B955"));
        DrawableUtils.setBackground(change_name_layout, d2);
        change_name_layout.setPadding(0, button_pading, 0, button_pading);
        TextView change_name_text = (TextView) view.findViewById(R.id.copyMoveConfirmationChangeNameText);
        ViewUtils.applyTypeface(change_name_text);
        View.OnClickListener change_name_click_listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                    listener.select(1);
                BaseActivity.dismissDialog(shown);
                if (dialog == shown)
                    dialog = null;
            }
        };
        change_name_layout.setOnClickListener(change_name_click_listener);
        change_name_text.setOnClickListener(change_name_click_listener);

        LinearLayout cancel_layout = (LinearLayout) view.findViewById(R.id.copyMoveConfirmationCancelLayout);
        Drawable d3 = cancel_layout.getBackground().getConstantState().newDrawable().mutate();
        ((GradientDrawable)d3).setColor(Color.parseColor("#A9A9A9"));
        DrawableUtils.setBackground(cancel_layout, d3);
        cancel_layout.setPadding(0, button_pading, 0, button_pading);
        TextView cancel_text = (TextView) view.findViewById(R.id.copyMoveConfirmationCancelText);
        ViewUtils.applyTypeface(cancel_text);
        View.OnClickListener cancel_click_listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                    listener.select(-1);
                BaseActivity.dismissDialog(shown);
                if (dialog == shown)
                    dialog = null;
            }
        };
        cancel_layout.setOnClickListener(cancel_click_listener);
        cancel_text.setOnClickListener(cancel_click_listener);

        ImageButton dialogCancelBtn = (ImageButton)view.findViewById(R.id.copyMoveConfirmationDialogCaptionBtnClose);
        // The caption close button reuses the cancel handler, so closing this way reports -1.
        dialogCancelBtn.setOnClickListener(cancel_click_listener);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                if (CopyMoveConfirmDialog.dialog != dialog)
                    return;
                BaseActivity.dismissDialog(CopyMoveConfirmDialog.dialog);
                CopyMoveConfirmDialog.dialog = null;
            }
        });
        // A ColorDrawable with value 0 is fully transparent, so only the layout's own nine-patch
        // backgrounds show around the content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.show();
    }
}
