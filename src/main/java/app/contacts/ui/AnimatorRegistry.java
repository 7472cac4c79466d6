/*
 * Keeps one shared, endlessly repeating ValueAnimator per integer code and, on every frame,
 * applies that animator's current value to all objects registered under the same code. Callers go
 * through registerTarget, which builds the animator lazily with getOrCreateAnimator, adds or
 * removes the target in that code's set, starts the animator when the set is non-empty and ends it
 * when the set is empty, and can also record the registration with a fragment or activity. Codes
 * 111, 222, 444 and 555 rock, shift or rotate plain Views. Code 333 instead refreshes badges,
 * action-bar icons and a menu item from unread, notification and update counts, switching between
 * a normal and a highlighted look every half cycle. The two static maps and each per-code set are
 * shared, and each set is locked while it is iterated or changed.
 */
package app.contacts.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import app.counters.ElementCounters;
import drawables.BadgeDrawables;
import app.panels.ScreenMetrics;
import app.contacts.BaseFragment;
import holders.BadgeHolder;
import holders.MenuItemHolder;
import contacts.AttachmentBase;
import log.DebugLog;
import ru.talvovan.app_288000025707.BaseActivity;
import ru.talvovan.app_288000025707.utils.UpdateChecker;
import text.StringUtils;

public class AnimatorRegistry {
  /**
   * When true, a badge with a second count (count2 of 0 or more) is sized by resizeDualBadge. The
   * forum tab and forum-list tags also read it to choose between swapping two counts and showing
   * only one.
   */
  public static boolean dualBadgeMode = true;

  /**
   * Maps a code to its animator. An entry is added only on the first getOrCreateAnimator call for
   * a known code and is never replaced, so every target of a code shares one timeline.
   */
  public static HashMap<Integer, Object> animators = new HashMap<>();
  /**
   * Maps a boxed Integer code to the objects its listener updates. Each set serves as its own lock
   * for the listeners, removeTargets and registerTarget.
   */
  public static HashMap<Object, HashSet<Object>> targets = new HashMap<>();

  private static Runnable pendingRunnable = null;

  /**
   * Returns at once if the code already has an animator. Otherwise it builds one for 111, 222,
   * 444, 333 or 555 and stores it. Any other code leaves va null, so nothing is stored and
   * registerTarget returns -1. The animator is only configured here; registerTarget starts it.
   */
  public static void getOrCreateAnimator(int what) {
    Object obj = animators.get(what);
    if (obj != null) {
      return;
    }

    ValueAnimator va = null;

    if (what == 111) {
      // Покачивание
      va = ValueAnimator.ofFloat(-10f, 10f);
      // Swings between -10 and 10 degrees and reverses every 120 ms, so one full back-and-forth
      // takes 240 ms.
      va.setDuration(120);
      va.setRepeatMode(ValueAnimator.REVERSE);
      va.setRepeatCount(ValueAnimator.INFINITE);
      va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          // The set is looked up on every frame rather than captured, so targets added after the
          // animator was created are picked up.
          HashSet<Object> set = targets.get(111);
          if (set == null)
            return;
          // Locking the set keeps registerTarget and removeTargets from changing it during
          // iteration, which would otherwise throw ConcurrentModificationException.
          synchronized (set) {
            Iterator it = set.iterator();
            while (it.hasNext()) {
              Object obj = it.next();
              // A HashSet can hold one null element. It is dropped through the iterator, the only
              // kind of removal allowed during iteration.
              if (obj == null) {
                it.remove();
                continue;
              }

              if (obj instanceof View) {
                View v = (View) obj;
                // The pivot sits at the horizontal centre and 70% of the height, so the view rocks
                // about a point below its middle. For example, a 40x60 view pivots at (20, 42).
                v.setPivotX(((float) v.getWidth()) * 0.5f);
                v.setPivotY(((float) v.getHeight()) * 0.7f);
                v.setRotation(((Float) animation.getAnimatedValue()).floatValue());
              }
            }
          }
        }

      });
    } else if (what == 222) {
      // Сдвиг по горизонтали
      va = ValueAnimator.ofFloat(0f, 3f);
      // Translation runs from 0 to 3 pixels over 620 ms, then jumps back to 0 on each repeat,
      // because no repeat mode is set and RESTART is the default.
      va.setDuration(620);
      va.setRepeatCount(ValueAnimator.INFINITE);
      va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          HashSet<Object> set = targets.get(222);
          if (set == null)
            return;
          synchronized (set) {
            Iterator it = set.iterator();
            while (it.hasNext()) {
              Object obj = it.next();
              if (obj == null) {
                it.remove();
                continue;
              }

              if (obj instanceof View) {
                ((View) obj).setTranslationX(((Float) animation.getAnimatedValue()).floatValue());
              }
            }
          }
        }

      });
    } else if (what == 444) {
      // Вращение шагами по 30 градусов
      va = ValueAnimator.ofInt(0, 11);
      // The IntEvaluator truncates, so values 0 to 10 each last about 1080/11, roughly 98 ms,
      // under the linear interpolator. Multiplied by 30 they give twelve discrete turns of 0 to
      // 330 degrees instead of a smooth spin.
      va.setDuration(1080);
      va.setRepeatMode(ValueAnimator.RESTART);
      va.setRepeatCount(ValueAnimator.INFINITE);
      va.setInterpolator(new LinearInterpolator());
      va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          HashSet<Object> set = targets.get(444);
          if (set == null)
            return;
          synchronized (set) {
            Iterator it = set.iterator();
            while (it.hasNext()) {
              Object obj = it.next();
              if (obj == null) {
                it.remove();
                continue;
              }

              if (obj instanceof View) {
                View v = (View) obj;
                v.setPivotX(((float) v.getWidth()) * 0.5f);
                v.setPivotY(((float) v.getHeight()) * 0.5f);
                v.setRotation(30f * ((Integer) animation.getAnimatedValue()).intValue());
              }
            }
          }
        }

      });
    } else if (what == 333) {
      // Мигание счётчиков и значков уведомлений: положительное значение - подсветка
      va = ValueAnimator.ofFloat(-1f, 1f);
      // The value runs from -1 to 1 and restarts. The default interpolator is symmetric, so hilite
      // is false for about the first 700 ms of each cycle and true for the other 700 ms.
      va.setDuration(1400);
      va.setRepeatMode(ValueAnimator.RESTART);
      va.setRepeatCount(ValueAnimator.INFINITE);
      va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          HashSet<Object> set = targets.get(333);
          if (set == null)
            return;
          synchronized (set) {
            Iterator it = set.iterator();
            while (it.hasNext()) {
              Object obj = it.next();
              if (obj == null) {
                it.remove();
                continue;
              }

              // Every target reads the same value in a frame, so all badges and icons change phase
              // together.
              float anim = (Float) animation.getAnimatedValue();
              boolean hilite = anim > 0;

              // For action-bar icons, the tag chooses the count and the named drawable for the
              // current phase. The image is shown only when the count is non-zero and an icon was
              // chosen; otherwise it is hidden.
              if (obj instanceof ActionBarIcon) {
                // Значки в ActionBar
                ActionBarIcon hw = (ActionBarIcon) obj;
                View v = hw.view;
                if (v == null || !(v instanceof ImageView))
                  continue;
                ImageView iv = (ImageView) v;

                String t = hw.tag;
                if (t != null) {
                  // Every listed tag branch sets count, and an unrecognised tag forces it to 0.
                  int count = 1;
                  String icon = null;
                  if (t.equals("BA.ACTION_BAR_NEW_MESSAGES_ICON_TAG")) {
                    BaseActivity act = hw.activity;
                    if (act != null)
                      count = act.getUnreadMessageCount();
                    else
                      count = 0;

                    // While messages are unread, the icon switches between the two drawables every
                    // half cycle.
                    icon = hilite ? "@drawable;vmg_menu_message_blue" :
                        "@drawable;vmg_menu_message_yellow";
                  } else if (t.equals("BA.ACTION_BAR_NEW_FORUM_MESSAGES_ICON_TAG")) {
                    BaseActivity act = hw.activity;
                    if (act != null)
                      count = act.getForumUnreadCount();
                    else
                      count = 0;

                    icon = hilite ? "@drawable;vmg_forums_blue" :
                        "@drawable;vmg_forums_yellow";
                  } else if (t.equals("BA.ACTION_BAR_TALVOVAN_NOTIFICATIONS_ICON_TAG")) {
                    BaseActivity act = hw.activity;
                    int notifications = 0;
                    boolean unread = false;
                    if (act != null) {
                      notifications = act.getNotificationCount();
                      // The alert drawable is used only in the highlight phase, and only when this
                      // activity has notifications and the static important count is positive.
                      // Otherwise the warning drawable stays.
                      unread = notifications > 0 && BaseActivity.getImportantNotificationCount() > 0;
                    }

                    icon = unread && hilite ?
                        "@drawable;vmg_main_menu_item_alert_scale=2f" :
                        "@drawable;vmg_menu_warning_yellow_scale=2f";
                    count = notifications;
                  } else if (t.equals("BA.CONTEXT_MENU_TALVOVAN_NOTIFICATIONS_ICON_TAG")
                      || t.equals("talvovan_notifications")) {
                    BaseActivity act = hw.activity;
                    int notifications = 0;
                    boolean unread = false;
                    if (act != null) {
                      notifications = act.getNotificationCount();
                      unread = notifications > 0 && BaseActivity.getImportantNotificationCount() > 0;
                    }

                    // With no notifications, count keeps its initial 1, so the white icon passes
                    // the check below and stays visible instead of being hidden.
                    if (notifications == 0) {
                      // Без уведомлений значок остаётся видимым, но белым
                      icon = "@drawable;vmg_empty_scale=2f;vmg_menu_warning_white";
                    } else {
                      if (!unread)
                        icon = "@drawable;vmg_empty_scale=2f;vmg_menu_warning_yellow";
                      else
                        icon = hilite ? "@drawable;vmg_empty_scale=2f;vmg_menu_warning_white" :
                            "@drawable;vmg_empty_scale=2f;vmg_menu_warning_yellow";
                      count = notifications;
                    }
                  } else
                    count = 0;

                  // Reaching the end of this block without continuing falls through to hide the
                  // image.
                  if (count != 0 && icon != null) {
                    iv.setImageDrawable(ResourceUtils.getNamedDrawable(icon));
                    iv.setVisibility(View.VISIBLE);
                    continue;
                  }
                }
                iv.setVisibility(View.GONE);
              } else if (obj instanceof BadgeHolder) {
                // Счётчики сообщений и уведомлений
                BadgeHolder bd = (BadgeHolder) obj;
                View lv = bd.badge;
                TextView tv = bd.counter;
                String t = bd.tag;

                if (tv == null || lv == null || t == null)
                  continue;

                // count1 is the number shown. count2 is a second count used only to size dual
                // badges, and -1 means there is none.
                int count1 = 0;
                int count2 = -1;

                String icon = null;
                Integer updateColor = null;

                // The tag branches set these flags. standard chooses the outlined/solid look;
                // hideOnHilite hides the badge in the highlight phase; forceShow shows an empty
                // badge even when counts are zero; pending keeps the normal colours in both
                // phases; updateText false leaves the text and size untouched; toggleParent shows
                // or hides the parent along with the badge; updateIcon refreshes bd.icon.
                boolean bold = false;
                boolean hideOnHilite = false;
                boolean standard = true;
                boolean forceShow = false;
                boolean largeFont = false;
                boolean pending = false;
                boolean updateText = true;
                boolean toggleParent = false;
                boolean smallFont = false;
                boolean updateIcon = false;

                // The text is never written and the badge is hidden in the highlight phase, so it
                // blinks while important notifications exist.
                if (t.equals("BA.ACTION_BAR_MAIN_MENU_ICON_TAG")) {
                  count1 = BaseActivity.getImportantNotificationCount();
                  hideOnHilite = true;
                  updateText = false;
                } else if (t.equals("CMMA.NEW_VERSION_ICON_TAG")) {
                  // If an update is available and was not cancelled today, standard becomes false
                  // and pending becomes true, so the badge stays visible with a solid colour
                  // chosen by isImportantUpdate. If it was cancelled today, the standard look is
                  // kept and the badge blinks off in the highlight phase.
                  boolean available = (UpdateChecker.getVersionDiff() > 0);
                  forceShow = UpdateChecker.getVersionDiff() > 0 || available;
                  if (available) {
                    standard = UpdateChecker.wasCancelledToday();
                    pending = !standard;
                    if (pending)
                      updateColor = UpdateChecker.isImportantUpdate() ? BaseActivity.badgeColor :
                          BaseActivity.badgeHighlightColor;
                    hideOnHilite = standard;
                  } else
                    hideOnHilite = true;
                  icon = "@drawable;vmg_upgrade_white";
                  smallFont = true;
                  updateIcon = true;
                } else if (t.equals("MMA.MAIN_MENU_NEW_VERSION_ITEM")) {
                  forceShow = UpdateChecker.getVersionDiff() > 0 || (UpdateChecker.getVersionDiff() > 0);
                } else if (t.equals("talvovan_notifications")) {
                  Object ctx = bd.context;
                  if (ctx instanceof BaseActivity) {
                    count1 = BaseActivity.getImportantNotificationCount();
                    int other = ((BaseActivity) bd.context).getNotificationCount();
                    standard = count1 > 0;
                    if (standard) {
                      if (!hilite)
                        count2 = other;
                      else {
                        count2 = count1;
                        count1 = other;
                      }
                    } else
                      count1 = other;
                  }
                } else if (t.equals("my_attention_on")) {
                  count1 = AttachmentBase.getMyAttentionCount();
                } else if (t.equals("attention_on")) {
                  count1 = AttachmentBase.getAttentionCount();
                } else if (t.equals("CMMA.TAB_CONTACTS_TAG")) {
                  count1 = BaseActivity.getContactsBadgeCount();
                } else if (t.equals("CMMA.TAB_MESSAGES_HISTORY_TAG")) {
                  // In highlight, the unread count is shown; otherwise the history count is shown.
                  // count2 always holds the other one.
                  Object ctx = bd.context;
                  if (ctx instanceof BaseActivity) {
                    if (hilite) {
                      count1 = ((BaseActivity) ctx).getUnreadMessageCount();
                      count2 = ((BaseActivity) bd.context).getHistoryMessageCount();
                    } else {
                      count1 = ((BaseActivity) ctx).getHistoryMessageCount();
                      count2 = ((BaseActivity) bd.context).getUnreadMessageCount();
                    }
                  }
                } else if (t.equals("CMMA.TAB_FORUMS_TAG")) {
                  Object ctx = bd.context;
                  if (ctx instanceof BaseActivity) {
                    count1 = ((BaseActivity) ctx).getForumAnswerCount();
                    int other = ((BaseActivity) bd.context).getForumUnreadCount();
                    standard = count1 > 0;
                    // standard means there are forum answers. In dual mode, answers and unread
                    // swap as for notifications. In single mode, answers are shown when present,
                    // and the unread count otherwise.
                    if (dualBadgeMode) {
                      if (standard) {
                        if (!hilite)
                          count2 = other;
                        else {
                          count2 = count1;
                          count1 = other;
                        }
                      } else
                        count1 = other;
                    } else if (!standard)
                      count1 = other;
                  }
                } else if (t.equals("CLA.TALVOVAN_IMPORTANT_NOTIFICATIONS_ICON_TAG")) {
                  Object ctx = bd.context;
                  if (ctx instanceof BaseActivity)
                    count1 = BaseActivity.getImportantNotificationCount();
                } else if (t.startsWith("ALARMS_NOTIFICATIONS_ICON_TAG")) {
                  // The text after the first '>' selects one element. An empty remainder means the
                  // overall total. A key that fails to parse, or has a non-positive id, leaves the
                  // count at 0.
                  StringUtils.Tokenizer tk = new StringUtils.Tokenizer(t);
                  tk.nextToken(">");
                  String cc = tk.remainder();
                  if (cc.length() <= 0) {
                    // Без уточнения - общее количество
                    count1 = AttachmentBase.getTotalAlarmCount();
                  } else {
                    DebugLog.IdPair r = AttachmentBase.parseElementKey(cc);
                    if (r != null && r.second > 0 && r.first > 0)
                      count1 = AttachmentBase.getAlarmCount(r.first, r.second);
                  }
                } else if (t.equals("MHELA.UNREAD_MSGS_ICON_TAG")) {
                  // This tag reads its element from the badge view's own tag, not from the
                  // holder's context, and also shows or hides the parent view.
                  Object ctx = lv.getTag();
                  if (ctx instanceof AttachmentBase)
                    count1 = ((AttachmentBase) ctx).getUnreadCount(1);
                  largeFont = count1 > 0;
                  toggleParent = true;
                } else if (t.equals("FLA.UNREAD_FORUM_MSGS_ICON_TAG")) {
                  Object ctx = lv.getTag();
                  // Applies only when the element has unread forum messages. If it also has
                  // replies, dual mode shows replies outside highlight and unread in highlight,
                  // with count2 holding the other. Single mode shows replies alone.
                  if (ctx instanceof AttachmentBase &&
                      (count1 = ElementCounters.getTotalUnreadCount((AttachmentBase) ctx, false)) > 0) {
                    int replies = ElementCounters.getTotalReplyCount((AttachmentBase) ctx, false);
                    standard = replies > 0;
                    if (dualBadgeMode) {
                      if (standard) {
                        if (hilite)
                          count2 = replies;
                        else {
                          count2 = count1;
                          count1 = replies;
                        }
                      }
                    } else if (standard)
                      count1 = replies;
                    bold = true;
                  } else
                    count1 = 0;
                } else if (t.equals("CELA.CONTACTS_UNREAD_GROUP_MSGS_ICON_TAG")
                    || t.equals("CELA.CONTACTS_UNREAD_USER_MSGS_ICON_TAG")) {
                  Object ctx = lv.getTag();
                  if (ctx instanceof AttachmentBase)
                    count1 = ((AttachmentBase) ctx).getUnreadCount(1);
                  largeFont = count1 > 0;
                } else if (t.equals("OERC.ELEMENT_TAB_MESSAGES_TAG")) {
                  Object ctx = bd.context;
                  if (ctx instanceof AttachmentBase)
                    count1 = ((AttachmentBase) ctx).getUnreadCount(1);
                } else if (t.equals("OERC.ELEMENT_TAB_FORUM_TAG") && bd.context instanceof AttachmentBase) {
                  AttachmentBase ctx = (AttachmentBase) bd.context;
                  // A non-positive total leaves count1 at 0, so the badge hides. Otherwise replies
                  // and total swap, with replies shown outside highlight, or the total is shown
                  // alone when there are no replies.
                  int total = ElementCounters.getTotalUnreadCount(ctx, true);
                  if (total <= 0)
                    standard = false;
                  else {
                    count1 = ElementCounters.getTotalReplyCount(ctx, true);
                    standard = count1 > 0;
                    if (standard) {
                      if (!hilite)
                        count2 = total;
                      else {
                        count2 = count1;
                        count1 = total;
                      }
                    } else
                      count1 = total;
                  }
                }

                // Unless forceShow is set, the badge hides when neither count is positive; for
                // example, count1 0 with count2 -1 hides it. The text is cleared so an old number
                // does not flash back later.
                if (!forceShow && count1 <= 0 && count2 <= 0) {
                  if (updateText)
                    tv.setText("");
                  lv.setVisibility(View.GONE);
                  if (toggleParent)
                    ((View) lv.getParent()).setVisibility(View.GONE);
                  continue;
                }

                // forceShow replaces the number with empty text, so the update badge is a bare
                // coloured shape.
                String text = StringUtils.formatCount(count1);
                if (forceShow)
                  text = "";

                // pending keeps the normal colours in both phases; otherwise the highlight phase
                // uses the highlight colours.
                int color = pending || !hilite ? BaseActivity.badgeColor : BaseActivity.badgeHighlightColor;
                int textColor = pending || !hilite ? BaseActivity.badgeTextColor :
                    BaseActivity.badgeHighlightTextColor;
                Drawable d;

                // Standard badges are outlined, except for a non-pending badge in the highlight
                // phase, which is solid. Non-standard badges are solid in both phases, using the
                // update colour when set and the highlight colour otherwise.
                if (standard) {
                  d = pending ? new BadgeDrawables.OutlinedBadge(color, BaseActivity.badgeBorderColor, 1)
                      : hilite ? new BadgeDrawables.SolidBadge(color)
                      : new BadgeDrawables.OutlinedBadge(color, BaseActivity.badgeBorderColor, 1);
                } else if (updateColor != null) {
                  textColor = updateColor.intValue();
                  d = new BadgeDrawables.SolidBadge(updateColor.intValue());
                } else {
                  textColor = BaseActivity.badgeHighlightTextColor;
                  d = new BadgeDrawables.SolidBadge(BaseActivity.badgeHighlightColor);
                }

                if (updateText) {
                  tv.setText(text);
                  tv.setTextColor(textColor);

                  // Large text is 5/6 of the base size and small text 3.5/6. For example, a base
                  // of 18 gives 15 and 10.5.
                  if (largeFont) {
                    ViewUtils.applyCaptionTypeface(tv);
                    tv.setIncludeFontPadding(false);
                    ViewUtils.setTextSize(tv, ScreenMetrics.getBaseTextSize() * 5f / 6f);
                    ViewUtils.applyBadgePadding(tv);
                  } else if (smallFont) {
                    ViewUtils.applyCaptionTypeface(tv);
                    tv.setIncludeFontPadding(false);
                    ViewUtils.setTextSize(tv, ScreenMetrics.getBaseTextSize() * 3.5f / 6f);
                    ViewUtils.applyBadgePadding(tv);
                  }

                  // Used only when a second count exists. Both branches measure with UNSPECIFIED
                  // specs to get the text's natural size. Outside highlight, count2 is the text
                  // that highlight will show, so it is measured in compact form and then the
                  // displayed text is set back.
                  if (dualBadgeMode && count2 >= 0) {
                    int oh;
                    int ow;

                    // Размер берётся по тексту, показанному в фазе подсветки
                    if (hilite) {
                      tv.setText(text);
                      tv.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                          View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                      oh = tv.getMeasuredHeight();
                      ow = tv.getMeasuredWidth();
                    } else {
                      tv.setText(StringUtils.formatCountCompact(count2, true));
                      tv.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                          View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                      oh = tv.getMeasuredHeight();
                      ow = tv.getMeasuredWidth();
                      tv.setText(text);
                    }

                    BaseActivity.resizeDualBadge(lv, oh, ow, bold);
                  } else
                    BaseActivity.resizeBadge(lv, tv, bold);
                }

                // A hideOnHilite badge is hidden during highlight, which makes it blink. Otherwise
                // the new background is applied and the badge is shown.
                if (!hilite || !hideOnHilite) {
                  DrawableUtils.setBackground(lv, d);
                  lv.setVisibility(View.VISIBLE);

                  // Layout is requested so the new background and the size set by the resize call
                  // are applied.
                  lv.requestLayout();

                  if (updateIcon) {
                    ImageView sv = bd.icon;
                    if (sv != null) {
                      if (icon != null)
                        sv.setImageDrawable(ResourceUtils.getNamedDrawable(icon));
                      // With updateIcon set, the holder's icon is shown only when a drawable name
                      // was chosen, and hidden otherwise.
                      bd.icon.setVisibility(icon != null ? View.VISIBLE : View.GONE);
                    }
                  }

                  if (toggleParent)
                    ((View) lv.getParent()).setVisibility(View.VISIBLE);
                } else
                  lv.setVisibility(View.GONE);
              } else if (obj instanceof MenuItemHolder) {
                // Пункт меню о новой версии: картинка и цвет текста
                MenuItemHolder hi = (MenuItemHolder) obj;
                String t = hi.tag;
                View iv = hi.container;
                if (iv == null || hi.title == null || hi.image == null)
                  continue;

                if (t == null) {
                  iv.setVisibility(View.GONE);
                  continue;
                }

                // The title falls back to white whenever no branch below picks a colour.
                int color = Color.parseColor("#ffffff");
                Integer imageColor = null;
                String icon = null;

                if (t.equals("MMA.MAIN_MENU_NEW_VERSION_ITEM")) {
                  // While shown and not yet acknowledged, the image gets a solid background in the
                  // normal colour for an important update, or the highlight colour otherwise, and
                  // an important update also colours the title. Once acknowledged, the background
                  // switches between highlight and normal colour, and the title takes the normal
                  // colour outside highlight.
                  boolean available = (UpdateChecker.getVersionDiff() > 0);
                  boolean known = UpdateChecker.getVersionDiff() >= 0;
                  boolean shown = available || known;
                  boolean acknowledged = available ? UpdateChecker.wasCancelledToday() : shown;
                  boolean required = !acknowledged && UpdateChecker.isImportantUpdate();
                  if (shown) {
                    imageColor = required ? BaseActivity.badgeColor : BaseActivity.badgeHighlightColor;
                    icon = "@drawable;vmg_empty_scale=2f;vmg_upgrade_white";
                    if (acknowledged) {
                      imageColor = hilite ? BaseActivity.badgeHighlightColor : BaseActivity.badgeColor;
                      if (!hilite)
                        color = BaseActivity.badgeColor;
                    } else if (required)
                      color = BaseActivity.badgeColor;
                  }
                }

                if (icon != null) {
                  iv.setVisibility(View.VISIBLE);
                  hi.image.setImageDrawable(ResourceUtils.getNamedDrawable(icon));

                  if (imageColor != null)
                    DrawableUtils.setBackground(hi.image, new BadgeDrawables.SolidBadge(imageColor.intValue()));
                  else
                    DrawableUtils.setBackground(hi.image, null);
                  hi.title.setTextColor(color);
                } else
                  iv.setVisibility(View.GONE);
              }
            }
          }
        }
      });
    } else if (what == 555) {
      // Плавное вращение с периодом 2 секунды
      va = ValueAnimator.ofInt(0, 11);
      va.setDuration(2000);
      va.setRepeatMode(ValueAnimator.RESTART);
      va.setRepeatCount(ValueAnimator.INFINITE);
      va.setInterpolator(new LinearInterpolator());
      va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          HashSet<Object> set = targets.get(555);
          if (set == null)
            return;
          synchronized (set) {
            Iterator it = set.iterator();
            while (it.hasNext()) {
              Object obj = it.next();
              if (obj == null) {
                it.remove();
                continue;
              }

              if (obj instanceof View) {
                View v = (View) obj;
                v.setPivotX(((float) v.getWidth()) * 0.5f);
                v.setPivotY(((float) v.getHeight()) * 0.5f);
                // The animated integer is not read. The angle comes from the wall clock as (ms mod
                // 2000)/2000 × 360, so 500 ms past a 2-second boundary gives 90 degrees, and every
                // such view shows the same angle.
                v.setRotation((float) (System.currentTimeMillis() % 2000) / 2000 * 360.0f);
              }
            }
          }
        }

      });
    }

    // Only recognised codes are stored, so a repeated call with an unknown code tries to build
    // again and stores nothing.
    if (va != null)
      animators.put(what, va);
  }

  /**
   * Removes every object in col from the code's set while holding the set's lock. Returns early
   * for a null or empty collection, a code without an animator, or a missing set. Unlike
   * registerTarget, it does not start or end the animator.
   */
  public static void removeTargets(int what, Collection<Object> col, String category) {
    if (col == null || col.size() == 0)
      return;
    Object obj = animators.get(what);
    if (obj == null)
      return;
    HashSet<Object> set = targets.get(what);
    if (set == null)
      return;
    synchronized (set) {
      set.removeAll(col);
    }
  }

  /**
   * Adds the target when addOrRemove is true and removes it otherwise. Returns 1 when it was newly
   * added, 0 when it was actually removed, and -1 for a null target, an unknown code, a duplicate
   * add, or removing something absent.
   */
  public static int registerTarget(int what, Object target, boolean addOrRemove, String category,
                                   Object registry) {
    int wasOrIs = -1;
    if (target == null)
      return -1;

    // Creates the animator on first use so that the lookup below finds it for every known code.
    getOrCreateAnimator(what);

    Object obj = animators.get(what);
    if (obj == null)
      return -1;

    HashSet<Object> set = targets.get(what);
    // Adding creates the set the first time. Removing from a code that has no set creates nothing
    // and leaves the animator as it is.
    if (set == null && addOrRemove)
      set = new HashSet<Object>();

    if (set != null) {
      synchronized (set) {
        if (addOrRemove) {
          boolean added = set.add(target);
          if (added)
            wasOrIs = 1;
        } else {
          boolean removed = set.remove(target);
          if (removed)
            wasOrIs = 0;
        }

        // Putting the set back stores a newly created set; for an existing set it stores the same
        // object again.
        targets.put(what, set);
      }

      // Аниматор работает, только пока есть хотя бы одна цель
      if (obj instanceof ValueAnimator) {
        ValueAnimator va = (ValueAnimator) obj;
        // For example, the first target added starts the animator, and removing the last one calls
        // end, which jumps to the end value and stops it.
        boolean value = set.size() == 0 ? false : true;

        if (va.isStarted()) {
          if (!value)
            va.end();
        } else {
          if (value)
            va.start();
        }
      }
    }

    // The optional fragment or activity receives the same code, target and direction, so it can
    // hold its own record of the registration.
    if (registry != null) {
      if (registry instanceof BaseFragment) {
        ((BaseFragment) registry).registerHandlerToken(what, target, addOrRemove);
      } else if (registry instanceof BaseActivity) {
        ((BaseActivity) registry).registerHandlerToken(what, target, addOrRemove);
      }
    }

    // The result reflects only the set change; registry forwarding and animator state do not
    // affect it.
    return wasOrIs;
  }
}
