package helpers;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * Makes a Dialog around a ready content view. The view is set only when the dialog is created
 * (on first show), so callers may still call requestWindowFeature after createDialog.
 */
public class DialogFactory {

    /** A dialog in the context's default dialog theme. */
    public static Dialog createDialog(Context context, View contentView) {
        return createDialog(context, 0, contentView);
    }

    /** A dialog in the given theme (0 = the context's default dialog theme). */
    public static Dialog createDialog(Context context, int themeResId, final View contentView) {
        return new Dialog(context, themeResId) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(contentView);
            }
        };
    }
}
