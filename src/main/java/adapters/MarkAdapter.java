/*
 * Binds a list of Mark objects to rows built from one row layout for an Android list. getView
 * inflates or reuses a row, caches its child views in a ViewHolder through createHolder, and wraps
 * the adapter's two MarkActionListeners so they receive the row's Mark. It then passes everything
 * to the static fillViewForMark. That method branches on whether the mark is a "more" row, a
 * folder row or an ordinary row, and sets visibility, text, icons and listeners on each child
 * view. It also registers the alarm images with AnimatorRegistry and finally shifts the visible
 * text rows vertically using their measured baselines. fitLayoutToImage and centerBelow size and
 * place the icon views.
 */
package adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import contacts.AttachmentBase;
import elements.UserElement;
import app.contacts.ui.AnimatorRegistry;
import app.contacts.ui.ResourceUtils;
import app.contacts.ui.DrawableUtils;
import app.contacts.ui.ImageUtils;
import app.contacts.ui.ViewUtils;
import app.marks.MarksHelper;
import app.adapters.Mark;
import app.panels.ElementMarksController;
import app.panels.ScreenMetrics;
import log.DebugLog;
import ru.talvovan.app_288000025707.BaseActivity;
import ru.talvovan.app_288000025707.R;
import app.contacts.ui.AppLog;

/**
 * Rows come from the marks list given to the constructor, not from ArrayAdapter's own storage. The
 * super constructor receives no objects, so ArrayAdapter's add, remove and clear do not change
 * what getCount and getItem report. The list is kept by reference, so the caller's later changes
 * to it show up once the list view is told to refresh.
 */
public class MarkAdapter extends ArrayAdapter {

    /**
     * Serves as the inflater source in getView and as the Context handed to fillViewForMark. Being
     * an Activity there also enables the screen-width lookup used when measuring text rows.
     */
    private final BaseActivity activity;
    /**
     * Reached only through a per-row click wrapper built in getView, which passes the row's Mark.
     * When this is null, the wrapper does nothing.
     */
    private MarkActionListener primaryCallback;
    /**
     * Wrapped per row in getView in the same way as primaryCallback; a null value makes its
     * wrapper a no-op.
     */
    private MarkActionListener menuCallback;

    /**
     * Plain View click listener forwarded unchanged into fillViewForMark, unlike the two
     * MarkActionListeners, which are wrapped per row.
     */
    private View.OnClickListener clickListener;
    /**
     * When non-null, child views get a forwarding listener, so this listener always receives the
     * content layout rather than the child that was pressed.
     */
    private View.OnLongClickListener longClickListener;
    private List<Mark> marks;
    /**
     * Chooses which of the two date TextViews shows the modified date; the other one is hidden.
     */
    private boolean dateOnTop;
    /**
     * The touch and drag listeners are installed only when non-null. A null value leaves a reused
     * row with whatever listener it already had.
     */
    private View.OnTouchListener touchListener;
    private View.OnDragListener dragListener;
    /**
     * Opaque value passed through to every AnimatorRegistry.registerTarget call; this class never
     * reads it.
     */
    private Object extra;

    /**
     * Stores all collaborators without null checks; marks must be non-null because getCount
     * dereferences it on every call.
     */
    public MarkAdapter(BaseActivity activity, List<Mark> marks, View.OnClickListener clickListener,
                       MarkActionListener primaryCallback,
                       MarkActionListener menuCallback,
                       View.OnTouchListener touchListener, View.OnLongClickListener longClickListener,
                       View.OnDragListener dragListener,
                       Object extra, boolean dateOnTop){

        super(activity, R.layout.one_mark_row_layout);

        this.activity = activity;
        this.clickListener = clickListener;
        this.primaryCallback = primaryCallback;
        this.menuCallback = menuCallback;
        this.touchListener = touchListener;
        this.longClickListener = longClickListener;
        this.dragListener = dragListener;
        this.marks = marks;
        this.extra = extra;
        this.dateOnTop = dateOnTop;
    }

    /**
     * Evaluated on each getView and passed into fillViewForMark, so the static method needs no
     * adapter instance. setElegantTextHeight, which is only called behind this check, exists from
     * Lollipop on.
     */
    private boolean isLollipopOrLater() {
        return DebugLog.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP);
    }

    /**
     * Binds one mark into an already-built holder. It is static so code holding a ViewHolder can
     * render a mark without an adapter. Most views get their visibility set for both outcomes
     * because holders are reused: a view hidden for a "more" row must be shown again when the same
     * row later holds an ordinary mark. position, count and marks are used only to look at the
     * next mark when deciding the separator line.
     */
    public static void fillViewForMark(final Context context, final Mark mark,
                                       final ViewHolder holder, final int position, final int count,
                                       final List<Mark> marks,
                                       final View.OnClickListener clickListener,
                                       final View.OnClickListener primaryCallback,
                                       final View.OnTouchListener touchListener,
                                       final View.OnDragListener dragListener,
                                       final View.OnLongClickListener longClickListener,
                                       final View.OnClickListener menuCallback,
                                       final Object extra,
                                       final boolean dateOnTop,
                                       final boolean isLollipopOrLater){

        AppLog.debug("MLAFVFM", "fillViewForMark>");

        // Width taken by the icon square plus 5dp. It stays 0 when the icon views are missing or
        // the mark is a "more" row, and it feeds the separator's left padding.
        int imageSpace = 0;

        // A null holder or mark leaves the row as it was. createHolder returns null for a null row
        // view, so this also covers that case.
        if(holder == null || mark == null){

            return;
        }

        final int color = mark.getColor();

        // A "more" row shows only the action button; every other child view handled below is
        // hidden or skipped for it.
        final boolean isMoreElement = mark.isMore;

        // The action layout carries the Mark as its tag and the mark's color as its background, so
        // the click listener can recover which mark was pressed.
        if(holder.actionTextLayout != null){

            holder.actionTextLayout.setVisibility(isMoreElement ? View.VISIBLE : View.GONE);

            if(isMoreElement){

                holder.actionTextLayout.setTag(mark);
                holder.actionTextLayout.setOnClickListener(clickListener);
                holder.actionTextLayout.setBackgroundColor(color);
            }
        }

        if(holder.actionTextView != null && isMoreElement){

            final TextView moreTextView = holder.actionTextView;

            // The app typeface is applied first and then re-set with the BOLD style, so bold is
            // added on top of that typeface rather than replacing it.
            ViewUtils.applyTypeface(moreTextView);

            ViewUtils.setTextSize(moreTextView, ScreenMetrics.getBaseTextSize());
            moreTextView.setTypeface(moreTextView.getTypeface(), Typeface.BOLD);

            moreTextView.setText("Ещё");

            // The rounded background is applied only when the resource resolves; otherwise the
            // view keeps its previous background.
            Drawable moreButtonDrawable = ResourceUtils.getDrawable(context, R.drawable.create_talvovan_community_btn_more_rounded);

            if(moreButtonDrawable != null){
                DrawableUtils.setBackground(moreTextView, moreButtonDrawable);
            }

            // Horizontal padding is four times the vertical one: 5dp on top and bottom, 20dp on
            // the left and right.
            int paddingSmall = ViewUtils.dpToPx(5.0f, context);
            moreTextView.setPadding(paddingSmall * 4, paddingSmall, paddingSmall * 4, paddingSmall);
            moreTextView.setTextColor(Color.parseColor("#FFFFFF"));

            holder.actionTextView.setTag(mark);
            holder.actionTextView.setOnClickListener(clickListener);
        }

        final LinearLayout contentLayout = holder.contentLayout;

        if(contentLayout != null){

            // A "more" row removes the whole content area. Ordinary rows get the Mark tag, the
            // mark color and the optional touch, drag and long-click listeners.
            if(isMoreElement){

                contentLayout.setVisibility(View.GONE);
            }
            else{

                contentLayout.setTag(mark);
                contentLayout.setOnClickListener(clickListener);
                contentLayout.setBackgroundColor(color);

                if (touchListener != null) {
                    contentLayout.setOnTouchListener(touchListener);
                }
                if (dragListener != null) {
                    contentLayout.setOnDragListener(dragListener);
                }
                if (longClickListener != null) {
                    contentLayout.setOnLongClickListener(longClickListener);
                }

                contentLayout.setVisibility(View.VISIBLE);
            }
        }

        // Forwards long clicks on the child views as long clicks on the content layout
        final View.OnLongClickListener contentLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                // With no long-click listener it returns false, so the long press is not consumed.
                // contentLayout is passed even if it is null.
                if(longClickListener != null){
                    return longClickListener.onLongClick(contentLayout);
                }

                return false;
            }
        };

        // isFolder and alarmCount drive most of the remaining branches: folders get a folder
        // background and the mark's default image, while ordinary marks get favorite, flag and
        // alarm badges.
        final boolean isFolderOwner = mark.isFolder;
        final int alarmCount = mark.getAlarmCount();

        // Both image views must exist for any icon handling. favoriteImg, flagImg and alarmImg are
        // then used without null checks, so the layout must provide them whenever these two exist.
        if(holder.imageView != null && holder.imageRelativeLay != null){

            if (isMoreElement) {

                holder.imageView.setVisibility(View.GONE);
                holder.imageRelativeLay.setVisibility(View.GONE);

                holder.favoriteImg.setVisibility(View.GONE);
                holder.flagImg.setVisibility(View.GONE);
                holder.alarmImg.setVisibility(View.GONE);

                // Rows that must not animate register the alarm image with false. When
                // registerTarget returns 0, the image's rotation is reset to 0 about its top-left
                // corner, clearing any pose a reused view may still carry.
                if (AnimatorRegistry.registerTarget(111, holder.alarmImg, false, "markInListAlarmImg", extra) == 0) {

                    holder.alarmImg.setPivotX(0);
                    holder.alarmImg.setPivotY(0);
                    holder.alarmImg.setRotation(0);
                }
            }
            else{

                if(isFolderOwner){

                    // Updated folders use the "up" variant of the folder drawable. The name is
                    // appended to a path string that ResourceUtils.getNamedDrawable resolves.
                    final String folderImageName = mark.isUpdated ? "vmg_mark_folder_up_new"
                            : "vmg_mark_folder_new";

                    String path = "$user_image;@drawable;vmg_empty_scale=1.0f;" + folderImageName;

                    DrawableUtils.setBackground(holder.imageRelativeLay, ResourceUtils.getNamedDrawable(path));
                }
                else{

                    // Non-folder rows clear this background, so a reused folder row does not keep
                    // the folder image.
                    DrawableUtils.setBackground(holder.imageRelativeLay, null);
                }

                holder.imageRelativeLay.setOnClickListener(primaryCallback);

                if (!isFolderOwner && !isMoreElement) {

                    // The attachment supplies the icon. A UserElement is passed to getIconDrawable
                    // as that type; every other value, including null, goes through the
                    // AttachmentBase overload.
                    final AttachmentBase ownerAttachment = mark.attachment;

                    // UserElement owners and any other owner are drawn by AttachmentBase.getIconDrawable,
                    // including null (its placeholder).
                    final boolean isUserCommunity = ownerAttachment != null && ownerAttachment instanceof UserElement;
                    final UserElement userOwner = isUserCommunity ? (UserElement) ownerAttachment : null;

                    final Drawable bkgrDrawable = isUserCommunity
                                                            ? AttachmentBase.getIconDrawable(userOwner)
                                                            : AttachmentBase.getIconDrawable(ownerAttachment);
                    holder.imageView.setImageDrawable(bkgrDrawable);

                    // Favorite state is looked up by owner id and owner type rather than read from
                    // the mark. A favorite gets the plain star drawable; all others get the
                    // "_standard" variant.
                    final boolean isAFavorite = MarksHelper.isFavorite(mark.ownerId, mark.ownerType);

                    final int reqWidth = ResourceUtils.getIconSize().width;
                    final int reqHeight = ResourceUtils.getIconSize().height;

                    final String drawableFileName = String.format("@drawable;vmg_favorites_star%s", isAFavorite ? "" : "_standard");
                    holder.favoriteImg.setImageDrawable(ResourceUtils.getNamedDrawable(drawableFileName));

                    final String flagDrawableFileName = ElementMarksController.getFlagIcon(mark.type, false);

                    holder.flagImg.setImageDrawable(ResourceUtils.getNamedDrawable(flagDrawableFileName));

                    // An alarmCount of 0 or more selects the active alarm icon, and a negative
                    // count the inactive one. Only a count above 0 registers the image for
                    // animation. Examples: -1 gives an inactive, static icon; 0 gives an active
                    // but static icon; 2 gives an active icon that is shown animated when
                    // registerTarget returns 0 or more.
                    final boolean alarmExists = alarmCount >= 0;

                    final String alarmDrawableFileName = String.format("@drawable;vmg_alarm%s", alarmExists ? "" : "_inactive");

                    if (alarmCount > 0) {

                        final int result = AnimatorRegistry.registerTarget(111, holder.alarmImg, true, "markInListAlarmImg", extra);

                        if (result >= 0) {

                            BaseActivity.animateShow(holder.alarmImg);
                        }
                    }
                    else {

                        final int result = AnimatorRegistry.registerTarget(111, holder.alarmImg, false, "markInListAlarmImg",
                                extra);

                        if (result == 0) {

                            holder.alarmImg.setPivotX(0);
                            holder.alarmImg.setPivotY(0);
                            holder.alarmImg.setRotation(0);
                        }
                    }

                    holder.alarmImg.setImageDrawable(ResourceUtils.getNamedDrawable(alarmDrawableFileName));

                    // The badge icons are sized to a third of the icon size reported by
                    // ResourceUtils.
                    ViewUtils.setViewSize(holder.favoriteImg, reqWidth / 3, reqHeight / 3);
                    holder.favoriteImg.setVisibility(View.VISIBLE);

                    // With an icon size of 96 by 96 pixels, each badge becomes 32 by 32. Integer
                    // division drops the remainder, so 100 gives 33.
                    ViewUtils.setViewSize(holder.flagImg, reqWidth / 3, reqHeight / 3);
                    holder.flagImg.setVisibility(View.VISIBLE);

                    ViewUtils.setViewSize(holder.alarmImg, reqWidth / 3, reqHeight / 3);
                    holder.alarmImg.setVisibility(View.VISIBLE);
                }
                else{

                    // Folder rows take the mark's default image, hide all three badges and
                    // register the alarm image as not animating.
                    final Drawable folderImage = mark.getDefaultImage();
                    holder.imageView.setImageDrawable(folderImage);

                    holder.favoriteImg.setVisibility(View.GONE);
                    holder.flagImg.setVisibility(View.GONE);
                    holder.alarmImg.setVisibility(View.GONE);

                    final int result = AnimatorRegistry.registerTarget(111, holder.alarmImg, false, "markInListAlarmImg",
                            extra);

                    if (result == 0) {

                        holder.alarmImg.setPivotX(0);
                        holder.alarmImg.setPivotY(0);
                        holder.alarmImg.setRotation(0);
                    }
                }

                holder.imageView.setOnClickListener(primaryCallback);

                // fitLayoutToImage resizes the icon square and returns its side, and 5dp of
                // spacing is added. A 52-pixel square therefore gives 52 pixels plus the pixel
                // value of 5dp.
                imageSpace = fitLayoutToImage(context, holder.imageRelativeLay, holder.imageView);
                imageSpace += ViewUtils.dpToPx(5.0f, context);

                // Long presses on the icon are forwarded as long presses on the content layout, as
                // with the text views further down.
                if(longClickListener != null){

                    holder.imageRelativeLay.setOnLongClickListener(contentLongClickListener);
                    holder.imageView.setOnLongClickListener(contentLongClickListener);
                }
                if(touchListener != null){
                    holder.imageRelativeLay.setOnTouchListener(touchListener);
                    holder.imageView.setOnTouchListener(touchListener);
                }

                holder.imageView.setVisibility(View.VISIBLE);
                holder.imageRelativeLay.setVisibility(View.VISIBLE);
            }
        }

        // The larger animated clock appears only on folder rows; ordinary and "more" rows register
        // it as not animating and hide it.
        if(holder.alarmAnimationImage != null){

            if (isMoreElement || !isFolderOwner) {

                final int result = AnimatorRegistry.registerTarget(111, holder.alarmAnimationImage, false, "markInListAlarm",
                        extra);

                if (result == 0) {

                    holder.alarmAnimationImage.setPivotX(0);
                    holder.alarmAnimationImage.setPivotY(0);
                    holder.alarmAnimationImage.setRotation(0);
                }

                holder.alarmAnimationImage.setVisibility(View.GONE);
            }
            else{

                holder.alarmAnimationImage.setOnClickListener(clickListener);

                // Only a folder with exactly one alarm can show the clock, and only when
                // registerTarget returns 0 or more. The drawable is loaded and positioned under
                // the icon only for a result above 0, so a result of exactly 0 keeps the drawable
                // and margins the view already had.
                final boolean justOneAlarm = alarmCount == 1;

                if(justOneAlarm) {

                    int result = AnimatorRegistry.registerTarget(111, holder.alarmAnimationImage, true, "markInListAlarm", extra);

                    if (result >= 0) {

                        if (result > 0) {

                            holder.alarmAnimationImage.setImageDrawable(ResourceUtils.getNamedDrawable(String.format("@drawable;vmg_clock_color_scale=%sf", isFolderOwner ? 3.0f : 2.625f)));

                            centerBelow(holder.alarmAnimationImage, holder.imageView);
                        }

                        holder.alarmAnimationImage.setVisibility(View.VISIBLE);
                    }
                }
                else{

                    final int result = AnimatorRegistry.registerTarget(111, holder.alarmAnimationImage, false, "markInListAlarm",
                            extra);

                    if(result == 0) {

                        holder.alarmAnimationImage.setPivotX(0);
                        holder.alarmAnimationImage.setPivotY(0);
                        holder.alarmAnimationImage.setRotation(0);
                    }

                    holder.alarmAnimationImage.setVisibility(View.GONE);
                }

                if(longClickListener != null){
                    holder.alarmAnimationImage.setOnLongClickListener(contentLongClickListener);
                }

                if(touchListener != null){
                    holder.alarmAnimationImage.setOnTouchListener(touchListener);
                }
            }
        }

        // One base text size is shared by the date and reminder texts.
        final float textScale = ScreenMetrics.getBaseTextSize();

        //Dates
        if(dateOnTop){

            // When dateOnTop is set, dateModTextBottom carries the date and dateModTextTop is
            // hidden; the else branch swaps the two roles. Folder rows and "more" rows show no
            // date in either case.
            if(holder.dateModTextBottom != null){

                if (isMoreElement) {

                    holder.dateModTextBottom.setVisibility(View.GONE);
                }
                else{

                    holder.dateModTextBottom.setOnClickListener(clickListener);

                    if (!isFolderOwner) {

                        ViewUtils.applyTypefaceAndSize(holder.dateModTextBottom, textScale);

                        holder.dateModTextBottom.setText(mark.getModifiedText());

                        if (isLollipopOrLater && DebugLog.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                            holder.dateModTextBottom.setElegantTextHeight(true);
                        }

                        holder.dateModTextBottom.setVisibility(View.VISIBLE);
                    }
                    else{

                        holder.dateModTextBottom.setVisibility(View.GONE);
                    }
                }
            }

            if(holder.dateModTextTop != null){

                holder.dateModTextTop.setVisibility(View.GONE);
            }

        }
        else{

            if(holder.dateModTextTop != null){

                if (isMoreElement) {

                    holder.dateModTextTop.setVisibility(View.GONE);
                }
                else{

                    holder.dateModTextTop.setOnClickListener(clickListener);

                    if (!isFolderOwner) {

                        ViewUtils.applyTypefaceAndSize(holder.dateModTextTop, textScale);

                        holder.dateModTextTop.setText(mark.getModifiedText());

                        if (isLollipopOrLater && DebugLog.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                            holder.dateModTextTop.setElegantTextHeight(true);
                        }

                        holder.dateModTextTop.setVisibility(View.VISIBLE);
                    }
                    else{

                        holder.dateModTextTop.setVisibility(View.GONE);
                    }
                }
            }

            if(holder.dateModTextBottom != null){

                holder.dateModTextBottom.setVisibility(View.GONE);
            }
        }

        // These three flags record which of the title, element and reminder rows end up visible.
        // The baseline alignment at the end lays out only the rows flagged here, in this order.
        boolean textElementVisible = false;

        if(holder.textView != null){

            if(isMoreElement) {

                holder.textView.setVisibility(View.GONE);
            }
            else{

                ViewUtils.applyTypeface(holder.textView);

                ViewUtils.setTextSize(holder.textView, ScreenMetrics.getBaseTextSize());

                // Updated marks draw the title in white and all others in black; the element text
                // below uses gray for marks that are not updated.
                holder.textView.setTextColor(mark.isUpdated ? Color.parseColor("#FFFFFF") : Color.parseColor("#000000"));
                holder.textView.setTypeface(holder.textView.getTypeface(), Typeface.BOLD);
                holder.textView.setSingleLine(true);
                holder.textView.setEllipsize(TextUtils.TruncateAt.END);

                // The mark trims its own text against a width of 1.1 times the base text size in
                // pixels, using the view's text size and paint. The view's END ellipsizing then
                // applies on top of that.
                final float ellipsizedWidth = ViewUtils.spToPx(ScreenMetrics.getBaseTextSize(), context) * 1.1f;

                holder.textView.setText(mark.getEllipsizedText(ellipsizedWidth, holder.textView.getTextSize(), holder.textView.getPaint()));

                holder.textView.setOnClickListener(clickListener);

                if(longClickListener != null){
                    holder.textView.setOnLongClickListener(contentLongClickListener);
                }

                if(touchListener != null){
                    holder.textView.setOnTouchListener(touchListener);
                }

                if(isLollipopOrLater && DebugLog.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)){
                    holder.textView.setElegantTextHeight(true);
                }

                holder.textView.setVisibility(View.VISIBLE);
                textElementVisible = true;
            }
        }

        boolean elementVisible = false;

        if(holder.elementTextView != null){

            if(isMoreElement) {

                holder.elementTextView.setVisibility(View.GONE);
            }
            else{

                holder.elementTextView.setOnClickListener(clickListener);

                ViewUtils.applyTypeface(holder.elementTextView);
                ViewUtils.setTextSize(holder.elementTextView, ScreenMetrics.getSmallTextSize());

                holder.elementTextView.setTextColor(mark.isUpdated ? Color.parseColor("#FFFFFF") : Color.parseColor("#767676"));

                holder.elementTextView.setEllipsize(TextUtils.TruncateAt.END);

                // Marks without an attachment get an empty string, so a reused row does not keep
                // the previous mark's element text.
                if(mark.attachment != null) {

                    final String str = mark.getElementText();

                    holder.elementTextView.setText(str);
                }
                else{

                    holder.elementTextView.setText("");
                }

                holder.elementTextView.setOnClickListener(clickListener);

                if(longClickListener != null){
                    holder.elementTextView.setOnLongClickListener(contentLongClickListener);
                }

                if(touchListener != null){
                    holder.elementTextView.setOnTouchListener(touchListener);
                }

                if(isLollipopOrLater && DebugLog.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)){
                    holder.elementTextView.setElegantTextHeight(true);
                }

                holder.elementTextView.setVisibility(View.VISIBLE);
                elementVisible = true;
            }
        }

        boolean alarmVisible = false;

        if(holder.reminderLayout != null){

            if(isMoreElement) {

                holder.reminderLayout.setVisibility(View.GONE);
            }
            else{

                holder.reminderLayout.setOnClickListener(clickListener);

                if(isFolderOwner){

                    holder.reminderLayout.setVisibility(View.GONE);
                }
                else{

                    // A negative alarmCount hides the reminder row. A count of 0 or more shows the
                    // clock icon and the mark's reminder text.
                    alarmVisible = alarmCount >= 0;

                    if(alarmVisible) {

                        if (holder.reminderImg != null) {

                            holder.reminderImg.setImageDrawable(ResourceUtils.getNamedDrawable("$user_image;@drawable;vmg_empty_scale=2.5f;vmg_clock_color"));

                            if (longClickListener != null) {
                                holder.reminderImg.setOnLongClickListener(contentLongClickListener);
                            }

                            if (touchListener != null) {
                                holder.reminderImg.setOnTouchListener(touchListener);
                            }
                        }

                        if (holder.reminderText != null) {

                            ViewUtils.applyTypefaceAndSize(holder.reminderText, textScale);

                            holder.reminderText.setText(mark.getReminderText());

                            if (isLollipopOrLater && DebugLog.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                                holder.reminderText.setElegantTextHeight(true);
                            }

                            if (longClickListener != null) {
                                holder.reminderText.setOnLongClickListener(contentLongClickListener);
                            }

                            if (touchListener != null) {
                                holder.reminderText.setOnTouchListener(touchListener);
                            }
                        }
                    }

                    holder.reminderLayout.setVisibility(alarmVisible ? View.VISIBLE : View.GONE);
                }

                // The reminder layout gets the forwarding long-click and touch listeners even when
                // it is hidden, as on every non-"more" row.
                if(longClickListener != null){
                    holder.reminderLayout.setOnLongClickListener(contentLongClickListener);
                }

                if(touchListener != null){
                    holder.reminderLayout.setOnTouchListener(touchListener);
                }
            }
        }

        if(holder.menuBtn != null){

            if(isMoreElement){

                holder.menuBtn.setVisibility(View.GONE);
            }
            else{

                holder.menuBtn.setImageDrawable(ResourceUtils.getNamedDrawable("@drawable;vmg_message_menu"));

                holder.menuBtn.setTag(mark);
                holder.menuBtn.setOnClickListener(menuCallback);

                // Updated folders make the menu button INVISIBLE rather than GONE, so it still
                // takes its space and the row layout does not shift.
                final boolean isHiddenElement = (mark.isFolder && mark.isUpdated);

                holder.menuBtn.setVisibility(isHiddenElement ? View.INVISIBLE : View.VISIBLE);
            }
        }

        // The menu button layout is configured only when a menu callback exists; otherwise it
        // keeps its state from the previous binding or from the layout file.
        if(menuCallback != null && holder.menuBtnLayout != null){

            holder.menuBtnLayout.setVisibility(isMoreElement ? View.GONE : View.VISIBLE);

            holder.menuBtnLayout.setTag(mark);
            holder.menuBtnLayout.setOnClickListener(menuCallback);
        }

        // The outer layout gets the mark color and the click listener for every kind of row,
        // "more" rows included.
        if(holder.totalLayout != null){

            final LinearLayout lay = holder.totalLayout;

            ViewUtils.applyTypeface(lay);

            lay.setOnClickListener(clickListener);

            lay.setBackgroundColor(color);
        }

        if(holder.bottomLineLayout != null){

            if(isMoreElement) {

                holder.bottomLineLayout.setVisibility(View.GONE);
            }
            else{

                // The separator is hidden for updated marks and for the last row, and a folder row
                // shows it only when the next mark is also a folder. With count 5, position 4 is
                // hidden; a folder at position 1 followed by a non-folder hides its line. A null
                // next mark leaves the earlier result in place.
                boolean isVisible = !mark.isUpdated && (position != count - 1);

                if(isVisible){

                    if(isFolderOwner){

                        if(position < count - 1){

                            final Mark mark1 = marks.get(position + 1);

                            if(mark1 != null){
                                isVisible = mark1.isFolder;
                            }
                        }
                    }
                }

                // The line starts after the icon: the left padding is imageSpace plus another 5dp.
                // A 52-pixel square thus starts it at 52 pixels plus twice 5dp.
                final int leftPadding = imageSpace + ViewUtils.dpToPx(5.0f, context);

                holder.bottomLineLayout.setPadding(leftPadding, 0, 0, 0);
                // INVISIBLE keeps the line's height, so rows with and without a separator stay the
                // same height.
                holder.bottomLineLayout.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);

                if(isVisible){

                    if(holder.bottomLineTopColor != null){

                        // Folder separators use one light color for both stripes; other rows use
                        // two different shades.
                        holder.bottomLineTopColor.setBackgroundColor(Color.parseColor(isFolderOwner ? "#F3F4F7" : "#DEE5EB"));
                    }
                    if(holder.bottomLineBottomColor != null){

                        holder.bottomLineBottomColor.setBackgroundColor(Color.parseColor(isFolderOwner ? "#F3F4F7" : "#D3D7DD"));
                    }
                }
            }
        }

        if(holder.elementScrollView != null){

            holder.elementScrollView.setVisibility(isMoreElement ? View.GONE : View.VISIBLE);
            holder.elementScrollView.setOnClickListener(clickListener);
        }

        // Vertically aligns the visible text rows by their baselines inside the text parent layout
        if(isLollipopOrLater && DebugLog.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP) && holder.allTextParentLayout != null){

            final RelativeLayout lay = holder.allTextParentLayout;

            List<TextView> allTextViews = new ArrayList<TextView>();

            if(textElementVisible){

                allTextViews.add(holder.textView);
            }
            if(elementVisible){

                allTextViews.add(holder.elementTextView);
            }
            if(alarmVisible){

                allTextViews.add(holder.reminderText);
            }

            final int allCount = allTextViews.size();

            if(allCount > 0) {

                // For each visible text view, dy is its measured height minus its baseline, the
                // space below the baseline. dyFromAboveTotal adds height minus twice dy for each
                // view. Example: a view 40 px tall with baseline 30 has dy 10 and adds 20.
                int dyFromAboveTotal = 0;

                int[] dy = new int[allCount];
                int[] bLine = new int[allCount];

                // Text is measured against the screen width when the context is an Activity, and
                // against 0 otherwise.
                final int textWidth = context instanceof Activity ? ImageUtils.getScreenSize((Activity) context).x : 0;

                for (int i = 0; i < allCount; ++i){

                    final TextView textView = allTextViews.get(i);

                    final int allSpecMode = View.MeasureSpec.AT_MOST;
                    final int allSpecSize = 0;

                    final int widthSpec = View.MeasureSpec.makeMeasureSpec(textWidth, allSpecMode);
                    // The height spec uses mode 0, which is MeasureSpec.UNSPECIFIED, so each
                    // height is measured without a limit.
                    final int heightSpec = View.MeasureSpec.makeMeasureSpec(allSpecSize, allSpecSize);
                    textView.measure(widthSpec, heightSpec);

                    final int textMeasuredHeight = textView.getMeasuredHeight();

                    dy[i] = textMeasuredHeight;

                    bLine[i] = textView.getBaseline();
                    dy[i] -= bLine[i];

                    final int dyFromAbove = dy[i];

                    dyFromAboveTotal += textMeasuredHeight - dyFromAbove * 2;
                }

                lay.measure(-2, -2);
                // Centering uses at least the icon height from ResourceUtils, even when the
                // layout measures smaller.
                final int laySize = Math.max(lay.getMeasuredHeight(), ResourceUtils.getIconSize().height);

                // One row: the single text view's parent is shifted by half the free space.
                // Example: laySize 60, dy 10 and a total of 20 give (60 - (20 + 20)) * 0.5 = 10 px
                // down.
                if(allCount == 1){

                    final float yOffA = (laySize - (dyFromAboveTotal + dy[0] * 2)) * 0.5f;

                    View parentOfTextView = (View)allTextViews.get(0).getParent();

                    parentOfTextView.setTranslationY(yOffA);
                }
                else if(allCount == 2){

                    // Two rows: the second row's grandparent moves so the spacing becomes three
                    // quarters of dy0 + dy1, but never less than dy0. Example: dy 10 and 8 give 18
                    // * 3 / 4 = 13 in integer math; 13 is not below 10, so the second row moves by
                    // 13 - 18 = -5.
                    final int dy0 = dy[0];
                    final int dy1 = dy[1];

                    final int dy2 = dy0 + dy1;

                    int translationYForView1 = dy2 * 3 / 4;
                    translationYForView1 = translationYForView1 >= dy0 ? translationYForView1 : dy0;

                    int dTranslation = translationYForView1 - dy2;

                    ((View)allTextViews.get(1).getParent().getParent()).setTranslationY(dTranslation);

                    // The first row's parent is then centered within laySize using the chosen
                    // spacing and shifted up by its own dy.
                    final float y0 = (laySize - dyFromAboveTotal - translationYForView1) * 0.5f;

                    final float yOff0 = y0 - dy[0] * 1.0f;

                    ((View)allTextViews.get(0).getParent()).setTranslationY(yOff0);
                }
                else if(allCount == 3){

                    // Three rows share one spacing: three quarters of the larger sum of adjacent
                    // dy values. Rows two and three each move by that spacing minus their own
                    // pair's sum. Example: dy 10, 8 and 6 give sums 18 and 14 and a spacing of 13,
                    // so the rows shift by -5 and -1.
                    final int dy0 = dy[0];
                    final int dy1 = dy[1];
                    final int dy2 = dy[2];

                    final int dy2_0 = dy0 + dy1;
                    final int dy2_1 = dy1 + dy2;

                    int translationYForView = Math.max(dy2_0 , dy2_1) * 3 / 4;

                    int dTranslation = translationYForView - dy2_0;
                    ((View)allTextViews.get(1).getParent().getParent()).setTranslationY(dTranslation);

                    dTranslation = translationYForView - dy2_1;
                    ((View)allTextViews.get(2).getParent().getParent()).setTranslationY(dTranslation);

                    // The first row is centered using twice the spacing, one for each gap below
                    // it.
                    final float y0 = (laySize - dyFromAboveTotal - translationYForView * 2) * 0.5f;

                    final float yOff0 = y0 - dy[0] * 1.0f;

                    ((View)allTextViews.get(0).getParent()).setTranslationY(yOff0);
                }
            }
        }

        AppLog.debug("MLAFVFM", "fillViewForMark<");
    }

    /**
     * Reports that not every row is enabled, so the list view asks isEnabled for each position
     * instead of assuming all rows are selectable.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getCount() {
        // Reads the marks list directly; a null list fails here.
        return marks.size();
    }

    @Override
    public Object getItem(int position) {
        return marks.get(position);
    }

    /**
     * Freshly inflated rows store their holder in the view tag, and reused rows read it back.
     * convertView must therefore come from this adapter's own row layout. A null mark returns
     * convertView unchanged, which may itself be null.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final Mark mark = (Mark) getItem(position);

        if (mark == null) {

            return convertView;
        }

        View rowView;
        ViewHolder holder;

        if (convertView == null/*there is no view to recycle*/) {

            rowView = BaseActivity.getInflater(this.activity).inflate(R.layout.one_mark_row_layout, parent, false);

            holder = createHolder(rowView);
            rowView.setTag(holder);
        }
        else {

            rowView = convertView;

            holder = (ViewHolder)rowView.getTag();
        }

        // The wrappers capture this row's Mark and read the adapter field at click time, so the
        // callback receives the Mark instead of a View. Replacing or nulling the field later still
        // affects rows already bound.
        final View.OnClickListener primaryCallback = new View.OnClickListener() {
            @Override
            public void onClick(View v){

                if(MarkAdapter.this.primaryCallback != null) {

                    MarkAdapter.this.primaryCallback.onAction(mark);
                }
            }
        };

        final View.OnClickListener menuCallback = new View.OnClickListener() {
            @Override
            public void onClick(View v){

                if(MarkAdapter.this.menuCallback != null) {

                    MarkAdapter.this.menuCallback.onAction(mark);
                }
            }
        };

        // The argument order must match fillViewForMark's parameter order exactly, because several
        // adjacent parameters share the View.OnClickListener type and a swap would still compile.
        fillViewForMark(this.activity, mark, holder, position, getCount(), marks, primaryCallback,
                menuCallback, touchListener, dragListener, longClickListener, clickListener, extra,
                dateOnTop,
                isLollipopOrLater());

        return rowView;
    }

    /**
     * Returns the attachment's display name, or an empty string for a null attachment.
     */
    public static String textOf(AttachmentBase attachment) {

        if (attachment == null) {

            return "";
        }

        return attachment.getDisplayName();
    }

    /**
     * Looks up each child by id once per inflated row. An id missing from the layout leaves that
     * field null, and fillViewForMark skips most null views. A null row view yields a null holder.
     */
    public static ViewHolder createHolder(View rowView) {

        if (rowView == null) {

            return null;
        }

        ViewHolder holder = new ViewHolder();

        holder.actionTextLayout = (LinearLayout) rowView.findViewById(R.id.oneMarkActionTextLayout);
        holder.actionTextView = (TextView)rowView.findViewById(R.id.oneMarkActionTextView);

        holder.dateModTextTop = (TextView)rowView.findViewById(R.id.oneMarkDateModTextTop);
        holder.dateModTextBottom = (TextView)rowView.findViewById(R.id.oneMarkDateModTextBottom);

        holder.reminderText = (TextView)rowView.findViewById(R.id.oneMarkReminderText);

        holder.imageView = (ImageView)rowView.findViewById(R.id.oneMarkImageView);

        holder.favoriteImg = (ImageView)rowView.findViewById(R.id.oneMarkFavoriteImg);
        holder.flagImg = (ImageView)rowView.findViewById(R.id.oneMarkFlagImg);
        holder.alarmImg = (ImageView)rowView.findViewById(R.id.oneMarkAlarmImg);
        holder.alarmAnimationImage = (ImageView)rowView.findViewById(R.id.oneMarkAlarmAnimationImage);

        holder.reminderImg = (ImageView)rowView.findViewById(R.id.oneMarkReminderImg);
        holder.reminderLayout = (LinearLayout)rowView.findViewById(R.id.oneMarkReminderLayout);

        holder.textView = (TextView)rowView.findViewById(R.id.oneMarkTextView);
        holder.elementTextView = (TextView)rowView.findViewById(R.id.oneMarkElementTextView);

        holder.menuBtnLayout = (RelativeLayout) rowView.findViewById(R.id.oneMarkMenuBtnLayout);
        holder.menuBtn = (ImageView)rowView.findViewById(R.id.oneMarkMenuBtn);

        holder.totalLayout = (LinearLayout)rowView.findViewById(R.id.oneMarkTotalLayout);
        holder.contentLayout = (LinearLayout)rowView.findViewById(R.id.oneMarkContentLayout);
        holder.imageRelativeLay = (RelativeLayout)rowView.findViewById(R.id.oneMarkImageRelativeLay);

        holder.elementScrollView = (HorizontalScrollView)rowView.findViewById(R.id.oneMarkElementScrollView);

        holder.bottomLineLayout = (LinearLayout)rowView.findViewById(R.id.oneMarkBottomLineLayout);
        holder.bottomLineTopColor = (ImageView)rowView.findViewById(R.id.oneMarkBottomLineTopColor);
        holder.bottomLineBottomColor = (ImageView)rowView.findViewById(R.id.oneMarkBottomLineBottomColor);

        holder.allTextParentLayout = (RelativeLayout)rowView.findViewById(R.id.oneMarkAllTextParentLayout);

        return holder;
    }

    /**
     * Sets margins so centeredImg sits horizontally centered on comchoiceImage with its bottom
     * level with comchoiceImage's bottom, both measured from the same top-left origin. Example: a
     * 60×60 reference and a 20×20 image give margins of left 20 and top 40. centeredImg's layout
     * params must be RelativeLayout.LayoutParams for the cast to succeed.
     */
    public static void centerBelow(ImageView centeredImg, ImageView comchoiceImage) {

        if (centeredImg == null || comchoiceImage == null) {

            return;
        }

        comchoiceImage.measure(-2, -2);

        final int ycc = comchoiceImage.getMeasuredHeight();
        final int xcc = comchoiceImage.getMeasuredWidth();

        centeredImg.measure(-2, -2);

        int ycm = centeredImg.getMeasuredHeight();
        int xcm = centeredImg.getMeasuredWidth();

        xcm = (xcc - xcm) / 2;
        ycm = ycc - ycm;

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)centeredImg.getLayoutParams();

        layoutParams.setMargins(xcm, ycm, 0, 0);

        centeredImg.setLayoutParams(layoutParams);
    }

    /**
     * Makes layout a square whose side exceeds the image's diagonal, so the image fits inside at
     * any rotation. Example: a 30×40 image has a diagonal of 50, half of that is 25, and the side
     * becomes 2 × (25 + 1) = 52. Returns the side; if either view is null, it returns 0 and
     * changes nothing. The layout must already have layout params.
     */
    public static int fitLayoutToImage(Context context, RelativeLayout layout, ImageView image) {

        if (layout == null || image == null) {

            return 0;
        }

        ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();

        image.measure(-2, -2);

        final int y = image.getMeasuredHeight();
        final int x = image.getMeasuredWidth();

        final int padding = ViewUtils.dpToPx(5f, context);

        int distance = (int) (0.5 * Math.sqrt(x * x + y * y));
        int actualDimensions = 2 * (1 + distance);

        layoutParams.height = actualDimensions;
        layoutParams.width = actualDimensions;

        layout.setLayoutParams(layoutParams);

        return actualDimensions;
    }

    /**
     * Receives the Mark of the row that was acted on; the adapter calls it from the per-row click
     * wrappers built in getView.
     */
    public static interface MarkActionListener{

        public void onAction(final Mark mark);
    }

    /**
     * Cache of one row's child views, stored as the row view's tag. Fields are package-private,
     * and any of them may be null when the layout lacks the matching id.
     */
    public final static class ViewHolder{

        LinearLayout actionTextLayout;
        TextView actionTextView;

        ImageView imageView;

        ImageView favoriteImg;
        ImageView flagImg;
        /**
         * alarmImg is the alarm badge sized to a third of the icon; alarmAnimationImage is the
         * larger clock used only on folder rows with exactly one alarm.
         */
        ImageView alarmImg;
        ImageView reminderImg;

        ImageView alarmAnimationImage;

        LinearLayout reminderLayout;

        HorizontalScrollView elementScrollView;

        TextView dateModTextTop;
        TextView dateModTextBottom;
        TextView reminderText;

        TextView textView;
        TextView elementTextView;

        RelativeLayout menuBtnLayout;
        ImageView menuBtn;
        LinearLayout totalLayout;
        LinearLayout contentLayout;
        RelativeLayout imageRelativeLay;

        /**
         * The separator row, whose two stripe images get their colors from the folder or
         * non-folder scheme.
         */
        LinearLayout bottomLineLayout;

        ImageView bottomLineTopColor;
        ImageView bottomLineBottomColor;

        /**
         * The parent of the text rows, measured to find the height the visible rows are centered
         * in.
         */
        RelativeLayout allTextParentLayout;
    }
}
