/*
 * Draws screens with Robolectric's native graphics and checks that users can actually read them.
 * Header texts must have width and contrast with the action bar pixel behind them. Avatars must
 * fit inside the bar, and the type icon must leave the avatar's middle visible. Count badges must
 * be centred without covering their pill, the selected tab must differ from the badge highlight,
 * and the upgrade icons must differ from their background. Screens are started through start().
 * Positions from place() are used to index the drawn bitmap. Colours are compared through
 * luminance(), which maps any colour to a value from 0 to 1.
 */
package ru.talvovan.app_288000025707;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import contacts.AttachmentBase;
import contacts.ContactRepository;

/** Each screen drawn at 480×800, as the start command draws it: headers, titles, badges and icons can be read. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadableScreensTest extends AppTestBase {

    /**
     * Set at the start of tests from mainMenu(). openUserForum and openChannel are called on it,
     * and the next started intent is read back from its shadow.
     */
    private ContactsMainMenuActivity menu;

    /**
     * setup() runs the activity through creation to resumed. idle() follows, so work posted during
     * startup is done before any drawing or measuring.
     */
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private static Intent intent(Class<?> type) {
        return new Intent(ApplicationCustom.getAppContext(), type);
    }

    /**
     * Weighted brightness from 0 (black) to 1 (white). For example, pure white (255, 255, 255)
     * gives 1.0 and pure red (255, 0, 0) gives 0.299.
     */
    private static double luminance(int color) {
        return (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
    }

    /**
     * Window coordinates, the same space the drawn screenshot is indexed in by readable and
     * aboutUpgradeIconsShow.
     */
    private static int[] place(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return at;
    }

    /** The header views have room and a text colour (blended over the bar) that stands out from the bar. */
    private static void readable(Activity a, int... ids) {
        Bitmap shot = draw(a);
        for (int id : ids) {
            TextView text = a.findViewById(id);
            int[] at = place(text);
            // Samples column 1 at the text's vertical middle, which is the bar's left edge beside
            // the text, not under a glyph.
            int bar = shot.getPixel(1, at[1] + text.getHeight() / 2);
            int color = text.getCurrentTextColor();
            // Blends the text colour over the bar by its alpha. For example, white text at alpha
            // 153 (0.6) over a bar of luminance 0.2 shows 0.6·1 + 0.4·0.2 = 0.68. That is a
            // difference of 0.48, which fails the 0.5 threshold.
            double alpha = Color.alpha(color) / 255.0;
            double shown = alpha * luminance(color) + (1 - alpha) * luminance(bar);
            String what = a.getClass().getSimpleName() + " " + text.getText();
            // A zero width means the header was squeezed out of the layout, even if its colour
            // contrasts with the bar.
            assertTrue(what + " has no width", text.getWidth() > 0);
            assertTrue(what + " can't be told from the bar", Math.abs(shown - luminance(bar)) > 0.5);
        }
    }

    @Test
    public void userAndElementPagesShowHeaderAndWholeAvatar() {
        menu = mainMenu();
        // Both pages are opened the way the app does it: the menu's calls record an intent, and
        // start() replays that intent. The element is looked up with findElement(100, 4).
        menu.openUserForum(2, 0, false);
        OtherUserActivity user = start(OtherUserActivity.class, shadowOf(menu).getNextStartedActivity());
        BaseActivity.openChannel(menu, ContactRepository.findElement(100, 4));
        OneElementActivity element = start(OneElementActivity.class, shadowOf(menu).getNextStartedActivity());
        for (BaseActivity page : new BaseActivity[]{user, element}) {
            readable(page, R.id.AppBarUserName, R.id.AppBarUserExStatus);
            ImageView photo = page.findViewById(R.id.AppBarUserPhoto);
            // Maps the drawable's bounds through the image matrix, then offsets them by the view's
            // window position plus padding. This gives the area actually drawn, which must lie
            // strictly between the bar's top and bottom edges.
            RectF avatar = new RectF(photo.getDrawable().getBounds());
            photo.getImageMatrix().mapRect(avatar);
            avatar.offset(place(photo)[0] + photo.getPaddingLeft(), place(photo)[1] + photo.getPaddingTop());
            View bar = page.findViewById(androidx.appcompat.R.id.action_bar);
            assertTrue(avatar.toString(), avatar.top > place(bar)[1] && avatar.bottom < place(bar)[1] + bar.getHeight());
            // The type icon over the avatar keeps to its corner: the avatar's middle shows through.
            Bitmap typeIcon = ((android.graphics.drawable.BitmapDrawable) ((ImageView) page.findViewById(R.id.AppBarUserStatus)).getDrawable()).getBitmap();
            assertEquals(0, Color.alpha(typeIcon.getPixel(typeIcon.getWidth() / 2, typeIcon.getHeight() / 2)));
        }
    }

    @Test
    public void materialAndElementWebFormsShowNameAndStatus() {
        menu = mainMenu();
        // The material form is opened for element 100 in category 4. The web form loads a page
        // from the local test server and is given an element name, so both headers have text to
        // check.
        readable(start(AddTalvovanMaterialActivity.class, intent(AddTalvovanMaterialActivity.class)
                .putExtra("ELEMENT_TO_POST_CAT_ID", 4).putExtra("ELEMENT_TO_POST_EL_ID", 100)),
                R.id.AppBarUserName, R.id.AppBarUserExStatus);
        readable(start(WebAppUrlActivity.class, intent(WebAppUrlActivity.class)
                .putExtra("web_app_title_param", "Портал")
                .putExtra("web_app_start_url_param", "http://127.0.0.1:" + server.getPort() + "/portal/user/2")
                .putExtra("web_app_tag_for_log_param", "STARTPAGE_LINK")
                .putExtra("web_app_element_ids_param", "2:2").putExtra("web_app_element_name_param", "Мария Смирнова")),
                R.id.AppBarUserName, R.id.AppBarUserExStatus);
    }

    @Test
    public void markSearchAndArchiveTitlesAreReadable() {
        menu = mainMenu();
        // The mark editor gets its element key from AttachmentBase.formatElementKey(2, 3). Only
        // its name header is checked.
        readable(start(MarkEditActivity.class, intent(MarkEditActivity.class)
                .putExtra("bundle_param_element", AttachmentBase.formatElementKey(2, 3))), R.id.AppBarUserName);
        readable(start(GlobalSearchActivity.class, intent(GlobalSearchActivity.class)
                .putExtra("global_search_type", 0).putExtra("global_search_string", "отчёт")),
                R.id.AppBarGlobalSearchName, R.id.AppBarGlobalSearchAreaName);
        NoteArchiveActivity archive = start(NoteArchiveActivity.class, intent(NoteArchiveActivity.class).putExtra("note_id", 8));
        // The archive title has two lines: the heading, then the note's name.
        assertEquals("История изменений\nИдеи", archive.getTitle().toString());
    }

    @Test
    public void countBadgesAreWholeAndStandOutFromTheSelectedTab() {
        menu = mainMenu();
        // Drawing forces layout, so the widths and positions read below are real.
        draw(menu);
        View strip = menu.findViewById(R.id.contactlistTalvovanNotificationsLayout);
        View stripBadge = menu.findViewById(R.id.contactlistTalvovanNotificationsAnimationLayout);
        // The strip badge's right edge must stay short of the strip's width, so the badge isn't
        // clipped.
        assertTrue(stripBadge.getRight() < strip.getWidth());
        View rowBadge = null;
        ViewGroup list = menu.findViewById(R.id.contactsListView);
        // Keeps the last visible unread badge found among the list rows.
        for (int i = 0; i < list.getChildCount(); i++) {
            View badge = list.getChildAt(i).findViewById(R.id.ContactsUserUnreadMsgsAnimationLayout);
            if (badge != null && badge.getVisibility() == View.VISIBLE)
                rowBadge = badge;
        }
        for (View badge : new View[]{stripBadge, rowBadge}) {
            View counter = ((ViewGroup) badge).getChildAt(0);
            assertNull("the counter covers the badge's pill", counter.getBackground());
            // The counter's centre, in its parent's coordinates, must be within 1 px of half the
            // badge's width. For a badge 40 px wide, that means between 19 and 21 px.
            assertEquals(badge.getWidth() / 2f, (counter.getLeft() + counter.getRight()) / 2f, 1f);
        }
        ViewGroup tabs = menu.findViewById(R.id.mainMenuTabsLayout);
        // Child 1 of the tab strip is the selected tab here. Its background must differ in
        // luminance from badgeHighlightColor by more than 0.3.
        View selected = tabs.getChildAt(1);
        assertEquals(View.VISIBLE, selected.findViewById(R.id.mainMenuTabBadgeLayout).getVisibility());
        int tab = ((ColorDrawable) selected.getBackground()).getColor();
        assertTrue(Math.abs(luminance(tab) - luminance(BaseActivity.badgeHighlightColor)) > 0.3);
    }

    @Test
    public void aboutUpgradeIconsShow() {
        AboutApplicationActivity about = start(AboutApplicationActivity.class, intent(AboutApplicationActivity.class));
        Bitmap shot = draw(about);
        for (int id : new int[]{R.id.aboutAppInfoUpgradeImg, R.id.aboutAppInfoUpgradeFromPlayMarketImg}) {
            View icon = about.findViewById(id);
            int[] at = place(icon);
            // min starts at 1 and max at 0, so a zero-sized icon leaves max − min at −1. The width
            // check then fails as well.
            double min = 1, max = 0;
            for (int x = at[0]; x < at[0] + icon.getWidth(); x++)
                for (int y = at[1]; y < at[1] + icon.getHeight(); y++) {
                    min = Math.min(min, luminance(shot.getPixel(x, y)));
                    max = Math.max(max, luminance(shot.getPixel(x, y)));
                }
            assertTrue("icon can't be told from its background", icon.getWidth() > 0 && max - min > 0.3);
        }
    }
}
