package panels;

import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.contacts.ui.ApiUrls;
import app.contacts.ui.ViewUtils;
import app.panels.AddApplicationsController;
import app.panels.ScreenMetrics;
import contacts.AttachmentBase;
import ru.talvovan.app_288000025707.BaseActivity;
import ui.SubscriptionActions;

/**
 * The channels catalog of ManageForumsActivity ("Добавить канал"): the services catalog's browsing,
 * search and paging over the server's channels the user has not subscribed to; a row subscribes to
 * its channel. The "Создать новый канал" button above the lists is handed to the screen.
 */
public class ForumsRepresentationController extends AddApplicationsController {

    /** The screen opens the page that creates a new channel. */
    public interface AddChannelListener {
        void onAddNewClick();
    }

    private final AddChannelListener addChannelListener;

    public ForumsRepresentationController(BaseActivity activity, AddChannelListener addChannelListener) {
        super(activity, ApiUrls.getChannelsCatalogUrl(), "Нет доступных каналов", "FRC");
        this.addChannelListener = addChannelListener;
    }

    public void bindViews(LinearLayout addButtonLayout, TextView addButtonPlus, TextView addButtonCaption,
                          ListView availableList, ListView searchList, EditText searchField, ImageView clearImage,
                          LinearLayout nothingLayout, TextView nothingCaption, LinearLayout nothingCaptionLayout,
                          LinearLayout searchButton, ImageView searchImage, LinearLayout preloaderLayout,
                          ImageView preloaderImage) {
        for (TextView text : new TextView[]{addButtonPlus, addButtonCaption}) {
            ViewUtils.applyCaptionTypeface(text);
            ViewUtils.setTextSize(text, ScreenMetrics.getPrimaryTextSize());
            text.setTextColor(Color.parseColor("#00B300"));
        }
        addButtonCaption.setText("Создать новый канал");
        if (addButtonLayout != null) {
            addButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (addChannelListener != null) {
                        addChannelListener.onAddNewClick();
                    }
                }
            });
        }
        init(availableList, searchList, nothingLayout, nothingCaption, searchField, clearImage, searchButton, searchImage,
                nothingCaptionLayout, preloaderLayout, preloaderImage);
    }

    @Override
    protected long addElement(AttachmentBase channel) {
        return SubscriptionActions.changeSubscription(channel, activity, activity.getUiHandler(), true,
                channel.getDisplayName(), activity.getScreenKey(), false);
    }

    @Override
    protected String getAddedText(String name) {
        return "Канал «" + name + "» добавлен";
    }
}
