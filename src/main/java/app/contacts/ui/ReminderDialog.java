/*
 * Builds a reminder dialog with a one-time tab (date plus hh:mm, or a quick relative choice) and a
 * periodic tab (daily, weekly, monthly or yearly rules with a start date and an optional end
 * date), and reports the choice through ReminderCallback.onResult. showReminderDialogFull checks
 * the exact-alarm permission, resets the static state, wires and pre-fills every control from the
 * previous timestamp and repeat text, then shows the dialog. The dialog, the time popup, the
 * chosen dates and the spinner skip flags are static, so each new show dismisses the previous
 * dialog. The Ok handler validates the visible tab and produces either a Unix timestamp in seconds
 * or key/value pairs that ReminderParser turns into a repeat string.
 */
package app.contacts.ui;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

import app.adapters.StringSpinnerAdapter;
import text.StringUtils;
import log.DebugLog;
import ru.talvovan.app_288000025707.ApplicationCustom;
import helpers.DialogFactory;
import ru.talvovan.app_288000025707.BaseActivity;
import ru.talvovan.app_288000025707.R;
import ru.talvovan.app_288000025707.utils.FlowLayout;

/**
 * Every member is static, so the class holds no instances. Its static fields carry the state of
 * the single dialog from the show call until the user answers.
 */
public class ReminderDialog
{
	//----------------------------------------------------------------------------------------------
	public interface ReminderCallback
	{
		/**
		 * reminderAbsentFlag is 0 when a reminder was set, 1 when Delete was pressed, and 2 on
		 * Cancel, the caption close button or any other dismissal. timeSeconds is a Unix time in
		 * seconds for a one-time reminder, -1 for a periodic one, and 0 for delete or cancel.
		 * repeatSpec is non-null only for a periodic reminder accepted with Ok.
		 */
		public void    onResult(int reminderAbsentFlag, int timeSeconds, String repeatSpec);
	}

	//----------------------------------------------------------------------------------------------
	/** Возвращает признак возможности постановки на установку точных будильников */
	public static boolean canScheduleExactAlarms(BaseActivity baseActivity)
	{
		// Если версия меньше 12, то возможность всегда имеется, иначе необходимо запрашивать у пользователя
		boolean result = true;

		// Для версий Android, начиная с Android 12 (API 31)
		if (DebugLog.isSdkAtLeast(31))
		{
			// Below API 31 the result stays true. On API 31 and above the answer comes from
			// AlarmManager. If the service is unavailable the result is false, and
			// showReminderDialogFull then opens the permission screen instead of the dialog.
			AlarmManager alarmManager = (AlarmManager)ApplicationCustom.getAppContext().getSystemService(Context.ALARM_SERVICE);
			result = (alarmManager!=null) ? alarmManager.canScheduleExactAlarms() : false;
		}

		return result;
	}

	//----------------------------------------------------------------------------------------------
	/** Преобразовать слот времени в диапазоне 0-47 к часам и минутам (16 = 8:00, 27 = 13:30 и т.п.)*/
	public static Point slotToTime(int slot)
	{
		// Each hour holds two slots: even slots for :00 and odd slots for :30. For example, 33
		// gives hours 16 and minutes 30. Negative slots and slots from 48 upward return (-1, -1).
		Point result = new Point(-1, -1);
		if (slot < 0) return result;
		int hours = slot / 2;     if (hours>=24) return result;
		// Only the parity of the slot matters here, so the minutes are always 0 or 30.
		int minutes = slot % 2;   if (minutes==0) minutes = 0; else minutes = 30;
		result.x = hours;
		result.y = minutes;
		return result;
	}

	//----------------------------------------------------------------------------------------------
	/** Распарсить время из строки, формат hh:mm. Вернуть ч и м в поле x-часы, y-минуты, либо -1 и -1 при неудаче */
	public static Point parseTime(String textValue)
	{
		// The text is split at the first ':' with the project tokenizer. For example, "7:05" gives
		// (7, 5), while "24:00" and "12:60" both give (-1, -1).
		Point result = new Point(-1, -1);
		if ((textValue==null)||(textValue.length()==0)) return result;
		StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(textValue);
		String strHours = tokenizer.nextToken(":");
		String strMinutes = tokenizer.nextToken(":");
		int hours = StringUtils.parseInt(strHours.trim(), -1);
		int minutes = StringUtils.parseInt(strMinutes.trim(), -1);
		// Both range checks run before any field is set, so a valid hour with invalid minutes
		// still returns (-1, -1) and never half a result.
		if ((hours<0)||(hours>=24)) return result;
		if ((minutes<0)||(minutes>=60)) return result;
		result.x = hours;
		result.y = minutes;
		return result;
	}

	//----------------------------------------------------------------------------------------------
	/** Прочитать целое число из поля ввода, при ошибке вернуть значение по умолчанию */
	public static int readIntOrDefault(EditText editText, int valueDefault)
	{
		// A null field returns valueDefault without reading anything.
		if (editText==null) return valueDefault;
		int result = valueDefault;
		try
		{
		  // Any exception from parsing returns valueDefault, for example NumberFormatException on
		  // empty text or "1a". Negative numbers parse normally ("-3" gives -3), so callers reject
		  // values at or below 0 themselves.
		  result = Integer.valueOf(editText.getText().toString());
		}
		catch(Exception exception) {}
		return result;
	}

	//----------------------------------------------------------------------------------------------
	/** Вычислить UNIX-время при нажатии Ok */
	public static int                                 computeReminderTimestamp(CalendarPicker calendarPicker, EditText timeEdit)
	{
		// Null arguments give 0. The Ok handler then refuses 0, because 0 is not later than the
		// current time.
		int result = 0;
		if ((calendarPicker==null)||(timeEdit==null)) return result;

		// A date tapped in the calendar since the last applyTimeSeconds takes priority. Otherwise
		// the picker's own selected value is used.
		long dateMillis = calendarBaseMillis;
		if (dateMillis==0)
		{
		  dateMillis = calendarPicker.getSelectedMillis();
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(dateMillis);
		// The date is cut to local midnight so the typed time can be added as an offset from the
		// start of that day.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND,0);
		int timeDateSeconds = (int)(calendar.getTimeInMillis() / 1000);
		// Example: if local midnight is M seconds and the field holds "09:30", parseTimeSeconds
		// gives 9*3600 + 30*60 = 34200, so the result is M + 34200.
		int timeToDaySeconds = parseTimeSeconds(timeEdit.getText().toString());
		result = timeDateSeconds + timeToDaySeconds;

		return result;
	}

	/** Преобразовать время к слоту времени (8:00 = 16, 13:30 = 26, 13:45 = 27 и т.п.)*/
	public static int timeToHourSlot(int hours, int minutes)
	{
		// Minutes 0-30 map to the :00 slot of the hour and minutes 31-59 to the :30 slot. So 13:30
		// gives 26, 13:45 gives 27 and 8:00 gives 16. Invalid hours or minutes give -1. The time
		// popup uses this to pick the row to scroll to.
		if ((hours<0)||(hours>=24)) return -1;
		if ((minutes<0)||(minutes>=60)) return -1;
		int result = hours*2;
		if (minutes>30) result++;
		return result;
	}

	/** Преобразовать время к слоту времени (8:00 = 16, 13:30 = 27 и т.п.)*/
	public static int timeToHalfHourSlot(int hours, int minutes)
	{
		// Any minutes above zero move to the odd slot. So 13:00 gives 26, while 13:01 and 13:30
		// both give 27. Invalid input gives -1.
		if ((hours<0)||(hours>=24)) return -1;
		if ((minutes<0)||(minutes>=60)) return -1;
		int result = hours*2;
		if (minutes>0) result++;
		return result;
	}

	/** Вернуть час и минуты начала рабочего дня из настроек для предустановки напоминаний. Если в настройках
	 * ничего нет, то 8:00, если настройки некорректны, то час 9, минуты 0
	 * */
	public static int getDefaultStartHour()
	{
		// IniPreferences supplies 8 when the key is absent. A stored value below 0 or above 24 is
		// replaced by 9.
		int result = IniPreferences.getInt("App_Settings_Prefs_File", "reminder_start_hour", 8, true);
		if ((result<0)||(result>24)) result = 9;

		return result;
	}

	public static int getDefaultStartMinute()
	{
		// A missing key gives 0, and a stored value outside 0-59 is also replaced by 0.
		int result = IniPreferences.getInt("App_Settings_Prefs_File", "reminder_start_minute", 0, true);
		if ((result<0)||(result>59)) result = 0;

		return result;
	}

	/** Вычислить количество секунд в виде UNIX-времени относительно полуночи суток в текущем часовом поясе */
	public static int                                 parseTimeSeconds(String timeText)
	{
		// Null or empty text gives 0. Both parts are parsed with 0 as the parseInt fallback.
		int result = 0;
		if ((timeText==null)||(timeText.length()<=0)) return result;
		StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(timeText);
		String strHours = tokenizer.nextToken(":");
		String strMinutes = tokenizer.nextToken(":");
		int hours = StringUtils.parseInt(strHours.trim(), 0);
		int minutes = StringUtils.parseInt(strMinutes.trim(), 0);
		// Example: "09:30" gives (9*60 + 30)*60 = 34200. There is no range check here, so "25:00"
		// gives 90000.
		result = (hours*60 + minutes)*60;

		return result;
	}

	/** Установить дату календаря и время в поле ввода по UNIX-времени в секундах; если время не задано,
	 * то текущий момент плюс 5 минут */
	public static void applyTimeSeconds(CalendarPicker calendarPicker, EditText timeEdit, int timeSeconds)
	{
		// Null arguments leave everything untouched, including calendarBaseMillis.
		if ((calendarPicker==null)||(timeEdit==null)) return;
		// Clearing the calendar choice makes computeReminderTimestamp use the date set on the
		// picker just below, until the user taps another date.
		calendarBaseMillis = 0;
		Calendar calendar = Calendar.getInstance();
		// Multiplying by 1000L keeps the product in long. An int product would overflow for
		// current Unix times.
		long timeMillis = timeSeconds * 1000L;
		// A zero or negative time means no reminder was set yet, so the fields start at now plus
		// 300000 ms, which is five minutes.
		calendar.setTimeInMillis(timeMillis<=0 ? 300000L + System.currentTimeMillis() : timeMillis);
		// The time text is zero-padded hh:mm, the same shape that the time watcher and parseTime
		// accept.
		String text = String.format("%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
		calendarPicker.setSelectedMillis(calendar.getTimeInMillis());
		timeEdit.setText(text);
	}

	//----------------------------------------------------------------------------------------------
	private static Dialog dialog = null;
	/**
	 * Written by the calendar's date-changed listener, cleared by applyTimeSeconds and read by
	 * computeReminderTimestamp.
	 */
	private static long   calendarBaseMillis = 0;       // Дата, выбранная в календаре (полночь), 0 - не выбрана

	//----------------------------------------------------------------------------------------------
	public static String[] relativeLabels = new String[]
	{
	  "Через 5 минут",
	  "Через 10 минут",
	  "Через 30 минут",
	  "Через час",
	  "Через 2 часа",
	  "Через 6 часов",
	  "Завтра",
	  "Послезавтра",
	  "Через 3 дня",
	  "Через неделю",
	  "Через месяц"
	};
	/**
	 * The quick-choice spinner shows a prompt before these labels. So spinner position i
	 * corresponds to relativeLabels[i-1] and timeOffsets[i-1], and both arrays must keep the same
	 * order and length.
	 */
	public static ArrayList<String> relativeLabelList = new ArrayList<String>(Arrays.asList(relativeLabels));
	public static String[] atTimeLabels = new String[]
	{
	  "На 5 минут",
	  "На 10 минут",
	  "На 30 минут",
	  "На час",
	  "На 2 часа",
	  "На 6 часов",
	  "До завтра",
	  "До послезавтра",
	  "На 3 дня",
	  "На неделю",
	  "На месяц"
	};
	/** Смещения от текущего момента по индексам в списке: x - поле Calendar, к которому прибавляется смещение,
	 * y - величина смещения. Отрицательное y означает, что время суток после сдвига устанавливается
	 * на начало рабочего дня из настроек
	 */
	public static Point[] timeOffsets = new Point[]
	{
		new Point(Calendar.MINUTE, 5),
		new Point(Calendar.MINUTE, 10),
		new Point(Calendar.MINUTE, 30),
		new Point(Calendar.MINUTE, 60),
		new Point(Calendar.MINUTE, 120),
		new Point(Calendar.MINUTE, 360),
		new Point(Calendar.DAY_OF_YEAR, -1),
		new Point(Calendar.DAY_OF_YEAR, -2),
		new Point(Calendar.DAY_OF_YEAR, -3),
		new Point(Calendar.DAY_OF_YEAR, -7),
		new Point(Calendar.MONTH, -1),
	};
	/**
	 * The index order matches Calendar.MONTH (0 is January). The yearly spinners store their
	 * selected position directly as month_index.
	 */
	public static String[] monthNames = new String[]
	{
	  "январь",
	  "февраль",
	  "март",
	  "апрель",
	  "май",
	  "июнь",
	  "июль",
	  "август",
	  "сентябрь",
	  "октябрь",
	  "ноябрь",
	  "декабрь"
	};
	/**
	 * The Ok handler turns positions 0-2 into the codes everyday, workday and weekend, and
	 * positions 3-9 into the day codes from Monday to Sunday. When a saved rule is restored, the
	 * result of ReminderParser.parseWeekday is used directly as the position.
	 */
	public static String[] weekdayNames = new String[]
	{
	  "день",
	  "рабочий день",
	  "выходной",
	  "понедельник",
	  "вторник",
	  "среда",
	  "четверг",
	  "пятница",
	  "суббота",
	  "воскресенье"
	};
	/**
	 * The selected position (0-4) is stored as weekday_index, and the last entry is position 4.
	 * Restoring accepts only positions 0-4.
	 */
	public static String[] weekNumbers = new String[]
	{
	  "1",
	  "2",
	  "3",
	  "4",
	  "последн."
	};
	//----------------------------------------------------------------------------------------------
	private static PopupWindow        timePopup = null;       // Всплывающее окно при выборе времени

	/** Показать диалог постановки напоминания (результат передается в callback после ОК, Del или отмены)
	 * @param baseActivity  - Активити-владелец диалога
	 * @param reminderTimeSeconds - Время установленного до вызова напоминания, секунды UNIX-время
	 * @param reminderText - строка описания периодического напоминания, либо null
	 * @param showTabs - показывать вкладки разового и периодического напоминания
	 * @param callback  - указатель на функцию-обработчик событий пользователя
	 */
	public static void showReminderDialog(BaseActivity baseActivity, int reminderTimeSeconds, String reminderText,
	                                      boolean showTabs, ReminderCallback callback)
	{
		// Shows the quick-choice row and the caption image, with the default title.
		showReminderDialogFull(baseActivity, reminderTimeSeconds, reminderText, callback, true, null , true, showTabs);
	}

	/**
	 * Reset to today's local midnight on each show. It is then replaced by a date from the
	 * start-date picker or by a saved date_begin. The Ok handler adds the periodic time of day to
	 * it.
	 */
	private static long   periodicStartMillis = 0;     // Дата начала периодических напоминаний, мс (полночь)
	/**
	 * Used only when the end-date checkbox is checked at the moment Ok is pressed.
	 */
	private static long   periodicEndMillis = 0;       // Дата окончания периодических напоминаний, мс (полночь), 0 - нет
	private static int    selectedTab = 0;

	// Признаки пропуска первого срабатывания обработчиков выбора в спиннерах
	static boolean ignoreMonthlyDayNameEvent = true;
	/**
	 * These flags are reset to true on every show because they are static. Without the skip, the
	 * first selection callback, which comes from setting up the spinner rather than from the user,
	 * would click the linked radio button and override the default or restored choice.
	 */
	static boolean ignoreMonthlyDayEvent = true;
	static boolean ignoreYearlyMonthEvent = true;
	static boolean ignoreYearlyIndexEvent = true;
	static boolean ignoreYearlyWeekdayEvent = true;
	static boolean ignoreYearlyMonthNameEvent = true;

	public static void showReminderDialogFull(BaseActivity baseActivity, int reminderTimeSeconds, String reminderText,
																				    ReminderCallback callback, boolean showRemindValues, String titleText,
																						boolean decorate, boolean showTabs)
	{
		// Если приложение не может устанавливать точные будильники, то необходимо сначала запросить
		// разрешение на эти будильники у пользователя
		if (!canScheduleExactAlarms(baseActivity))
		{
			// Для версий Android, начиная с Android 13 (API 33)
			Intent intent = null;
			if (DebugLog.isSdkAtLeast(33))
			{
				// The intent opens the system screen where the user can allow exact alarms for
				// this package.
				intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + baseActivity.getPackageName()));
			}
			// Для версий Android, начиная с Android 12 (API 31)
			else if (DebugLog.isSdkAtLeast(31))
			{
				intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + baseActivity.getPackageName()));
			}
			if (intent != null)
			{
				// Returns without building the dialog and without calling the callback. The caller
				// has to show the dialog again once the permission is granted.
				BaseActivity.startActivityLogged(baseActivity, intent, "showDialogForReminderDateTimePick");
			}
			return;
		}

		// The previous time popup and dialog are closed first, because the static fields that hold
		// them are about to be replaced.
		BaseActivity.dismissPopup(ReminderDialog.timePopup);
		ReminderDialog.timePopup = null;
		BaseActivity.dismissDialog(ReminderDialog.dialog);
		ReminderDialog.dialog = null;

		// The periodic dates start cleared. The showTabs block near the end sets the start date to
		// today.
		periodicStartMillis = 0;
		periodicEndMillis = 0;
		ReminderDialog.selectedTab = 0;
		ReminderDialog.timePopup = null;

		// Each show restarts the skip logic, so the setup callbacks of the new spinners are
		// swallowed once more.
		ignoreMonthlyDayNameEvent = true;
		ignoreMonthlyDayEvent = true;
		ignoreYearlyMonthEvent = true;
		ignoreYearlyIndexEvent = true;
		ignoreYearlyWeekdayEvent = true;
		ignoreYearlyMonthNameEvent = true;

		// Создаем layout диалога на базе дизайна, заданного в xml
		LinearLayout dialogView =
		  (LinearLayout)BaseActivity.getInflater(baseActivity).inflate(R.layout.mark_set_reminder_dialog_layout, null);
		// Создаем диалог заданного стиля с нашим layout
		ReminderDialog.dialog = DialogFactory.createDialog(baseActivity, dialogView);
		// The system title is removed because the layout draws its own caption row.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Верхний кусок
		LinearLayout linearLayout = (LinearLayout)dialogView.findViewById(R.id.markSetReminderDialogTopPart);
		// The cast requires these mipmaps to be nine-patch images. Any other drawable type throws
		// ClassCastException here.
		Drawable drawableTop = ResourceUtils.getDrawable(baseActivity, R.mipmap.login_top);
		DrawableUtils.setBackground(linearLayout, (NinePatchDrawable)drawableTop);
		// Нижний кусок
		linearLayout = (LinearLayout)dialogView.findViewById(R.id.markSetReminderDialogBottomPart);
		Drawable drawableBottom = ResourceUtils.getDrawable(baseActivity, R.mipmap.login_bottom);
		DrawableUtils.setBackground(linearLayout, (NinePatchDrawable)drawableBottom);

		// Кусок вокруг заголовка
		int dy = ViewUtils.dpToPx(15.0f, baseActivity);
		linearLayout = (LinearLayout)dialogView.findViewById(R.id.markSetReminderDialogCaptionLayout);
		drawableTop = ResourceUtils.getDrawable(baseActivity, R.mipmap.login_top_content);
		DrawableUtils.setBackground(linearLayout, (NinePatchDrawable)drawableTop);
		// The caption piece gets 15 dp of bottom padding and the middle piece gets 10 dp of side
		// padding, converted to pixels for this screen.
		linearLayout.setPadding(0, 0, 0, dy);
		// Центральный кусок
		dy = ViewUtils.dpToPx(10.0f, baseActivity);
		linearLayout = (LinearLayout)dialogView.findViewById(R.id.markSetReminderDialogMiddlePart);
		drawableBottom = ResourceUtils.getDrawable(baseActivity, R.mipmap.login_bottom_content);
		DrawableUtils.setBackground(linearLayout, (NinePatchDrawable)drawableBottom);
		linearLayout.setPadding(dy, 0, dy, 0);

		// Заголовок
		TextView textView = (TextView)dialogView.findViewById(R.id.markSetReminderDialogCaptionText);
		ViewUtils.applyCaptionTypeface(textView);
		// A null or empty title falls back to the default caption text.
		if (StringUtils.isEmpty(titleText))
		{
			titleText = "Напомнить";
		}
		textView.setText(titleText);
		// Картинка в заголовке
		ImageView imageView = (ImageView)dialogView.findViewById(R.id.markSetReminderDialogCaptionImageView);
		// decorate only toggles the caption image. Everything else is built the same way.
		imageView.setVisibility(decorate?View.VISIBLE:View.GONE);
		// Панель вкладок
		LinearLayout tabsLayout = (LinearLayout)dialogView.findViewById(R.id.markSetReminderDialogTabsLayout);
		// Whenever showTabs is false, the Ok handler ignores the periodic tab and treats the input
		// as one-time, whatever is visible.
		tabsLayout.setVisibility(showTabs?View.VISIBLE:View.GONE);

		// The time popup listener only checks whether a tag contains "periodic" to decide which
		// time field it serves.
		final String tabOneTimeTagName = "onetime";
		final String tabPeriodicTagName = "periodic";

		TextView tabOneTimeCaptionTextView = (TextView)dialogView.findViewById(R.id.markSetReminderDialogOneTimeCaptionText);
		// Boolean tags mark the tabs: false for one-time and true for periodic. The tab listener
		// switches on these tags, so the caption and the layout of the same tab must carry the
		// same value.
		tabOneTimeCaptionTextView.setTag(false);
		ViewUtils.applyTextSize(tabOneTimeCaptionTextView);
		ViewUtils.applyTypeface(tabOneTimeCaptionTextView);
		tabOneTimeCaptionTextView.setTextColor(Color.BLACK);

		TextView tabPeriodicCaptionTextView = (TextView)dialogView.findViewById(R.id.markSetReminderDialogPeriodCaptionText);
		tabPeriodicCaptionTextView.setTag(true);                                    // Заводим значения по умолчанию в тегах
		ViewUtils.applyTextSize(tabPeriodicCaptionTextView);
		ViewUtils.applyTypeface(tabPeriodicCaptionTextView);
		tabPeriodicCaptionTextView.setTextColor(Color.BLACK);

		LinearLayout tabOneTimeLayout = (LinearLayout)dialogView.findViewById(R.id.markSetReminderDialogTabOneTimeLayout);
		tabOneTimeLayout.setTag(false);

		LinearLayout tabPeriodicLayout = (LinearLayout)dialogView.findViewById(R.id.markSetReminderDialogTabPeriodicLayout);
		tabPeriodicLayout.setTag(true);

		LinearLayout tabOneTime = (LinearLayout)dialogView.findViewById(R.id.markSetReminderDialogOneTimeLayout);
		LinearLayout tabPeriodic = (LinearLayout)dialogView.findViewById(R.id.markSetReminderDialogPeriodicLayout);
		tabOneTime.setVisibility(View.VISIBLE);
		tabPeriodic.setVisibility(View.GONE);

		// The Ok handler reads periodicLayout's visibility to decide which tab's values are
		// submitted, so the visible tab is the chosen one.
		final LinearLayout oneTimeLayout = tabOneTime;
		final LinearLayout periodicLayout = tabPeriodic;

		View.OnClickListener  myOnClickListener = new View.OnClickListener()
		{
		  @Override
		  public void onClick (View view)
		  {
		    // Views without a tag are ignored. Switching tabs only changes backgrounds and
		    // visibility, so values typed in the hidden tab are kept.
		    if (view==null) return;
		    Object tagN = view.getTag();
		    if (tagN==null) return;
		    // equals(true) compares against a boxed Boolean, so only a Boolean true tag selects
		    // the periodic tab.
		    boolean isPeriodicTab = tagN.equals(true);
		    tabOneTimeLayout.setBackgroundResource(isPeriodicTab?R.drawable.reminder_tab_inactive_bg:R.drawable.reminder_tab_chosen_bg);
		    tabPeriodicLayout.setBackgroundResource(isPeriodicTab?R.drawable.reminder_tab_chosen_bg:R.drawable.reminder_tab_inactive_bg);
		    oneTimeLayout.setVisibility(isPeriodicTab?View.GONE:View.VISIBLE);
		    periodicLayout.setVisibility(isPeriodicTab?View.VISIBLE:View.GONE);
		  }
		};
		tabOneTimeCaptionTextView.setOnClickListener(myOnClickListener);
		tabPeriodicCaptionTextView.setOnClickListener(myOnClickListener);
		tabOneTimeLayout.setOnClickListener(myOnClickListener);
		tabPeriodicLayout.setOnClickListener(myOnClickListener);

		final TextView  timeEditCaption = (TextView)dialogView.findViewById(R.id.markSetReminderDialogTimeEditCaption);
		ViewUtils.applyTextSize(timeEditCaption);
		ViewUtils.applyTypeface(timeEditCaption);
		timeEditCaption.setTextColor(Color.BLACK);

		// Поле ввода времени события
		final LinearLayout timePopupLayout = (LinearLayout)dialogView.findViewById(R.id.markSetReminderDialogTimePopupLayout);
		final ImageView    timePopupImg = (ImageView)dialogView.findViewById(R.id.markSetReminderDialogTimePopupImg);

		final LinearLayout timePeriodicPopupLayout = (LinearLayout)dialogView.findViewById(R.id.markSetReminderDialogPeriodicTimePopupLayout);
		final ImageView    timePeriodicPopupImg = (ImageView)dialogView.findViewById(R.id.markSetReminderDialogPeriodicTimePopupImg);

		final EditText timeEdit = (EditText)dialogView.findViewById(R.id.markSetReminderDialogTimeEdit);
		// Both time fields use a numeric keyboard. For timeEdit, the watcher attached later checks
		// the hh:mm shape. The periodic field is checked by parseTime when Ok is pressed.
		timeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		final EditText timePeriodicEdit = (EditText)dialogView.findViewById(R.id.markSetReminderDialogPeriodicTimeEdit);
		timePeriodicEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		// The measured width of the periodic time field becomes the base width for the small
		// number fields in the monthly and yearly rows.
		timePeriodicEdit.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int minumumWidth = timePeriodicEdit.getMeasuredWidth();

		// Список времени с шагом 30 минут для всплывающего списка выбора
		final ArrayList<String> listHHMM = new ArrayList<String>();
		// 24 hours times two gives 48 entries, from "00:00" to "23:30", so a list position equals
		// a half-hour slot.
		for (int count=0; count<24; count++)
		{
			listHHMM.add(String.format("%02d:%02d", count, 0));
			listHHMM.add(String.format("%02d:%02d", count, 30));
		}

		/** Обработчик событий кнопок раскрытия списка выбора часов и минут */
		View.OnClickListener           timePopupClickListener = new View.OnClickListener()
		{
		  @Override
		  public void onClick(View view)
		  {
			  // Зависит от выбранной кнопки (periodic или onetime)
				if (view==null) return;
				// Only String tags are handled. "onetime" and "periodic" are the tags set on the
				// two pairs of popup triggers.
				Object                 objectTag = view.getTag();
				if (objectTag==null) return;
		  	if (!(objectTag instanceof String)) return;
				String tagName = (String)objectTag;
				boolean isPeriodic = tagName.toLowerCase().contains("periodic");

			  // Any popup already open is closed, so at most one time list is shown.
			  BaseActivity.dismissPopup(timePopup);
			  timePopup = null;

			  int pad = ViewUtils.dpToPx(2.5f, baseActivity);
			  ScrollView scrollView = new ScrollView(baseActivity);
			  scrollView.setScrollbarFadingEnabled(false);
			  scrollView.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
			  scrollView.setBackgroundResource(android.R.drawable.editbox_background_normal);
			  Drawable drawable = scrollView.getBackground();
			  // Starts as the vertical padding of the edit-box background. The first five row
			  // heights are added later to size the popup.
			  int paddingTB = 0;
			  if (drawable!=null)
			  {
				  Rect rect = new Rect();
				  if (drawable.getPadding(rect))
				  {
					  paddingTB = rect.top + rect.bottom;
				  }
			  }
			  LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
			    LinearLayout.LayoutParams.WRAP_CONTENT,
			    LinearLayout.LayoutParams.WRAP_CONTENT
			  );
			  scrollView.setLayoutParams(layoutParams);

			  // Создаем layout для наполнения
			  LinearLayout linearLayout = new LinearLayout(baseActivity);
			  linearLayout.setOrientation(LinearLayout.VERTICAL);
			  layoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
			  );
			  linearLayout.setLayoutParams(layoutParams);

			  // Получаем время из EditText, при ошибке берем текущее время
			  String timeText = null;
			  // When the field is empty or cannot be parsed, the code below falls back to the
			  // current time.
			  try
			  {
				  timeText = isPeriodic ? timePeriodicEdit.getText().toString() : timeEdit.getText().toString();
			  }
			  catch (Exception exception) {}
			  // Example: "13:45" parses to (13, 45), and timeToHourSlot gives row 27, which is the
			  // "13:30" entry.
			  Point currentTime = parseTime(timeText);
			  if ((currentTime.x<0)||(currentTime.y<0))
			  {
				  Calendar calendar = Calendar.getInstance();
				  currentTime.x = calendar.get(Calendar.HOUR_OF_DAY);
				  currentTime.y = calendar.get(Calendar.MINUTE);
			  }
			  int indexRow = timeToHourSlot(currentTime.x, currentTime.y);

			  final int     finalIndexRow = indexRow;
			  int           currentY = 0;
			  int           scrollY = 0;

			  // One-time rows write their hh:mm into timeEdit and close the popup. The text passes
			  // through the hh:mm watcher, which accepts every list entry.
			  View.OnClickListener onItemTextClick = new View.OnClickListener()
			  {
				  @Override
				  public void onClick(View view)
				  {
					  if (view==null) return;
					  String tagName = (String)view.getTag();
					  if (tagName==null) return;
					  if (timeEdit!=null)
					  {
						  timeEdit.setText(tagName);
						  BaseActivity.dismissPopup(timePopup);
						  timePopup = null;
					  }
				  }
			  };
			// Periodic rows write into timePeriodicEdit, which has no watcher. Its value is
			// checked by parseTime when Ok is pressed.
			View.OnClickListener onPeriodicItemClick = new View.OnClickListener()
			{
			  @Override
			  public void onClick(View view)
			  {
			    if (view==null) return;
			    String tagName = (String)view.getTag();
			    if (tagName==null) return;
			    if (timePeriodicEdit!=null)
			    {
			      timePeriodicEdit.setText(tagName);
			      BaseActivity.dismissPopup(timePopup);
			      timePopup = null;
			    }
			  }
			};
			  // Для всех часов и минут
			  for (int count=0; count<listHHMM.size(); count++)
			  {
				  LinearLayout linearRow = new LinearLayout(baseActivity);
				  linearRow.setOrientation(LinearLayout.HORIZONTAL);
				  layoutParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT
				  );
				  linearRow.setLayoutParams(layoutParams);
				  // Each row gets 2.5 dp of padding at top and bottom and three times that on the
				  // right.
				  linearRow.setPadding(0, pad, pad*3, pad);

				  // Заполняем строку
				  TextView textView = new TextView(baseActivity);
				  ViewUtils.applyCaptionTypeface(textView);
				  textView.setTextColor(Color.parseColor("#000000"));
				  textView.setText(listHHMM.get(count));

				  // Складываем
				  linearRow.addView(textView);
				  // Важный момент - получаем замеренную высоту для точного позиционирования ScrollView
				  linearRow.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				  int measuredHeight = linearRow.getMeasuredHeight();
				  // Only the first five row heights are added, so the popup fits five rows plus
				  // the background padding and the rest of the list scrolls.
				  if (count<5) paddingTB += measuredHeight;
					// The tag holds the row's hh:mm text. Both the row and its text view carry it,
					// so a tap on either writes the same value.
					linearRow.setTag(listHHMM.get(count));
					textView.setTag(listHHMM.get(count));
				  linearRow.setOnClickListener(isPeriodic?onPeriodicItemClick:onItemTextClick);
					textView.setOnClickListener(isPeriodic?onPeriodicItemClick:onItemTextClick);
				  linearLayout.addView(linearRow);
				  // scrollY becomes the summed height of every row above the target row. For row
				  // 27 it is the height of rows 0-26, which puts the current time at the top of
				  // the list.
				  if (count == finalIndexRow)
				  {
				    scrollY = currentY;
				  }
				  currentY += measuredHeight;
			  }

			  // Добавляем все в ScrollView
			  scrollView.addView(linearLayout);
			  // Создаем popup окно для расположения layout внутри него
			  timePopup = new PopupWindow(baseActivity);
			  timePopup.setContentView(scrollView);

			  // Задаем окну постоянные значения
			  timePopup.setBackgroundDrawable(ResourceUtils.getDrawable(baseActivity, R.color.colorTransparent));
			  timePopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			  // Задаем высоту окна, она зависит от замеренной высоты элемента с таким расчетом,
			  // чтобы показывалось только 5 строк
			  timePopup.setHeight(paddingTB);
			  // Нажатие клавиш
			  timePopup.setTouchable(true);
			  // Together with the background drawable set above, this lets a tap outside the list
			  // close the popup.
			  timePopup.setOutsideTouchable(true);
			  // Показать окно прилепленным к соответствующему полю ввода времени
			  timePopup.showAsDropDown(isPeriodic ? timePeriodicEdit : timeEdit, 0, 0);

			  final int scrollTo = scrollY;

			  // Важный момент - сдвинуть содержимое ScrollView вниз на позицию, соответствующую
			  // элементу finalIndexRow
			  scrollView.post(new Runnable()
			  {
				  public void run()
				  {
					  // The scroll is posted so it runs after the ScrollView has been laid out
					  // inside the shown popup. Before layout there is nothing to scroll.
					  if (scrollView!=null)
					  {
						  scrollView.scrollTo(0, scrollTo);
					  }
				  }
			  });
		  }
		};

		// Both the field frame and its icon open the list for the same tab. Their tag tells the
		// listener which field to fill.
		timePopupLayout.setOnClickListener(timePopupClickListener);
		timePopupLayout.setTag(tabOneTimeTagName);
		timePopupImg.setOnClickListener(timePopupClickListener);
		timePopupImg.setTag(tabOneTimeTagName);

		timePeriodicPopupLayout.setOnClickListener(timePopupClickListener);
		timePeriodicPopupLayout.setTag(tabPeriodicTagName);
		timePeriodicPopupImg.setOnClickListener(timePopupClickListener);
		timePeriodicPopupImg.setTag(tabPeriodicTagName);

		ArrayList<String>  arrayList = new ArrayList<String>();
		// The prompt at position 0 is never acted on, so the quick-choice spinner's initial
		// selection needs no skip flag.
		arrayList.add("Напомнить через...");
		arrayList.addAll(relativeLabelList);
		StringSpinnerAdapter relativeAdapter = new StringSpinnerAdapter(baseActivity, arrayList);

		ArrayList<String> arrayList2 = new ArrayList<String>();
		arrayList2.add("напоминать ежедневно");
		arrayList2.add("напоминать еженедельно");
		arrayList2.add("напоминать ежемесячно");
		arrayList2.add("напоминать ежегодно");
		StringSpinnerAdapter periodicTypeAdapter = new StringSpinnerAdapter(baseActivity, arrayList2);

		// На каких периодах какие контрольные строки надо показывать
		final LinearLayout dailyLayout = (LinearLayout)dialogView.findViewById(R.id.markSetReminderDialogPeriodicDailyLayout);
		final LinearLayout weeklyLayout = (LinearLayout)dialogView.findViewById(R.id.markSetReminderDialogPeriodicWeeklyLayout);
		final LinearLayout monthlyLayout = (LinearLayout)dialogView.findViewById(R.id.markSetReminderDialogPeriodicMonthlyLayout);
		final LinearLayout yearlyLayout = (LinearLayout)dialogView.findViewById(R.id.markSetReminderDialogPeriodicYearlyLayout);

		Spinner spinner = (Spinner)dialogView.findViewById(R.id.markSetReminderDialogPeriodicSpinner);
		spinner.setAdapter(periodicTypeAdapter);
		spinner.setSelection(0);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
		  /** Обработчик выбора типа периодичности напоминания */
		  @Override
		  public void onItemSelected(AdapterView < ? > adapterView, View view, int i, long id)
		  {
		    // Positions 0-3 show exactly one rule block: daily, weekly, monthly or yearly. The
		    // same position is later passed to ReminderParser.buildSpec as the rule type.
		    if (i<0) return;
		    boolean isDaily = i==0;
		    boolean isWeekly = i==1;
		    boolean isMonthly = i==2;
		    boolean isYearly = i==3;

		    if (dailyLayout!=null) dailyLayout.setVisibility(isDaily?View.VISIBLE:View.GONE);
		    if (weeklyLayout!=null) weeklyLayout.setVisibility(isWeekly?View.VISIBLE:View.GONE);
		    if (monthlyLayout!=null) monthlyLayout.setVisibility(isMonthly?View.VISIBLE:View.GONE);
		    if (yearlyLayout!=null) yearlyLayout.setVisibility(isYearly?View.VISIBLE:View.GONE);
		  }

		  @Override
		  public void onNothingSelected(AdapterView <?> adapterView)
		  {
		  }
		});

		// These visibilities match the spinner's initial position 0 before any selection callback
		// arrives.
		dailyLayout.setVisibility(View.VISIBLE);
		weeklyLayout.setVisibility(View.GONE);
		monthlyLayout.setVisibility(View.GONE);
		yearlyLayout.setVisibility(View.GONE);

		TextView textPeriodicTime = (TextView)dialogView.findViewById(R.id.markSetReminderDialogPeriodicTimeEditCaption);
		ViewUtils.applyTextSize(textPeriodicTime);
		ViewUtils.applyTypeface(textPeriodicTime);
		textPeriodicTime.setTextColor(Color.BLACK);

		TextView textDates = (TextView)dialogView.findViewById(R.id.markSetReminderDialogPeriodicDatesCaption);
		ViewUtils.applyTextSize(textDates);
		ViewUtils.applyTypeface(textDates);
		textDates.setTextColor(Color.BLACK);

		TextView textStartDate = (TextView)dialogView.findViewById(R.id.markSetReminderDialogPeriodicDatesStartCaption);
		ViewUtils.applyTextSize(textStartDate);
		ViewUtils.applyTypeface(textStartDate);
		textStartDate.setTextColor(Color.BLACK);

		CheckBox textNeverEnds = (CheckBox)dialogView.findViewById(R.id.markSetReminderDialogPeriodicDatesEndCB);
		ViewUtils.applyTextSize(textNeverEnds);
		ViewUtils.applyTypeface(textNeverEnds);
		textNeverEnds.setTextColor(Color.BLACK);

		LinearLayout timePeriodic = (LinearLayout)dialogView.findViewById(R.id.markSetReminderDialogPeriodicTimeEditLayout);
		timePeriodic.setBackgroundResource(R.drawable.create_talvovan_community_edit_background);

		ViewUtils.applyTextSize(timePeriodicEdit);
		ViewUtils.applyTypeface(timePeriodicEdit);
		timePeriodicEdit.setTextColor(Color.BLACK);

		final CheckBox cbNeverEnds = (CheckBox)dialogView.findViewById(R.id.markSetReminderDialogPeriodicDatesEndCB);
		ViewUtils.applyTextSize(cbNeverEnds);
		ViewUtils.applyTypeface(cbNeverEnds);
		cbNeverEnds.setTextColor(Color.BLACK);

		LinearLayout linearLayoutStartDate = (LinearLayout)dialogView.findViewById(R.id.markSetReminderDialogPeriodicDatesStartValueLayout);
		linearLayoutStartDate.setBackgroundResource(R.drawable.create_talvovan_community_edit_background);
		LinearLayout linearLayoutEndDate = (LinearLayout)dialogView.findViewById(R.id.markSetReminderDialogPeriodicDatesEndValueLayout);
		linearLayoutEndDate.setBackgroundResource(R.drawable.create_talvovan_community_edit_background);

		final TextView editStartDate = (TextView)dialogView.findViewById(R.id.markSetReminderDialogPeriodicDatesStartValue);
		ViewUtils.applyTextSize(editStartDate);
		ViewUtils.applyTypeface(editStartDate);
		editStartDate.setTextColor(Color.BLACK);

		final TextView editEndDate = (TextView)dialogView.findViewById(R.id.markSetReminderDialogPeriodicDatesEndValue);
		ViewUtils.applyTextSize(editEndDate);
		ViewUtils.applyTypeface(editEndDate);
		// ColorStateList uses the first state set that matches. An enabled view gets black, and a
		// disabled view gets the second colour in the list.
		int[][] states = new int[][]
		{
		  new int[]{ android.R.attr.state_enabled},    // enabled
		  new int[]{-android.R.attr.state_enabled},    // disabled
		  new int[]{-android.R.attr.state_checked},    // unchecked
		  new int[]{ android.R.attr.state_pressed }   // pressed
		};
		int[] colors = new int[]
		{
		  Color.BLACK,
		  Color.parseColor("#c4c4c4"),
		  Color.BLACK,
		  Color.BLACK
		};
		ColorStateList colorStateList = new ColorStateList(states, colors);
		editEndDate.setTextColor(colorStateList);

		View.OnClickListener datesClickListener = new View.OnClickListener()
		{
		  @Override
		  public void onClick(View view)
		  {
		    if (view==null) return;
		    // Зависит от выбранного поля (дата начала или дата окончания периодических напоминаний)
		    Object    objectTag = view.getTag();
		    // The tag holds "datestart" or "dateend". Any tag without "datestart" in it edits the
		    // end date.
		    if (objectTag==null) return;
		    if (!(objectTag instanceof String)) return;
		    String    tagName = (String)objectTag;
	    boolean   isStartDatesTag = tagName.toLowerCase().contains("datestart");

	    // Выбираем в какое поле даты пишем значение (для начала или конца в зависимости от выбранной иконки)
		  TextView  textView = (isStartDatesTag) ? editStartDate : editEndDate;
	  	// The picker opens at the stored date, or at today when no date is stored (0).
	  	long      selectedDateMillis = isStartDatesTag ? periodicStartMillis : periodicEndMillis;
	  	if (selectedDateMillis==0) selectedDateMillis = System.currentTimeMillis();
	  	Calendar  calendar = Calendar.getInstance();
	  	calendar.setTimeInMillis(selectedDateMillis);  // По умолчанию задаем текущий момент времени

	  	DatePickerDialog datePickerDialog = new DatePickerDialog(
		 			baseActivity,
		 			new DatePickerDialog.OnDateSetListener()
		 			{
		 				@Override
		 				public void onDateSet(DatePicker view, int year, int month, int day)
		 				{
		 					// The chosen date is stored as local midnight. The Ok handler adds the
		 					// periodic time of day to it.
		 					Calendar calendar = Calendar.getInstance();
		 					calendar.set(Calendar.YEAR, year);
		 					calendar.set(Calendar.MONTH, month);
		 					calendar.set(Calendar.DAY_OF_MONTH, day);
		 					calendar.set(Calendar.HOUR_OF_DAY, 0);
		 					calendar.set(Calendar.MINUTE, 0);
		 					calendar.set(Calendar.SECOND, 0);
		 					calendar.set(Calendar.MILLISECOND, 0);
		 					long dateMillis = calendar.getTimeInMillis();
			        if (isStartDatesTag)               // Записываем в поле даты начала
			        {
				      	periodicStartMillis = dateMillis;
			        }
			        else                               // Записываем в поле даты конца
			        {
				      	periodicEndMillis = dateMillis;
			        }

		 					if (textView!=null)
		 					{
		 						// The label shows the short weekday name and dd.MM.yyyy, in the
		 						// default locale.
		 						SimpleDateFormat sdfr = new SimpleDateFormat("EEE dd.MM.yyyy");
		 						textView.setText(sdfr.format(dateMillis));
		 					}
		 				}
		 			},
		 			calendar.get(Calendar.YEAR),
		 			calendar.get(Calendar.MONTH),
		 			calendar.get(Calendar.DATE)
		  );
	  	datePickerDialog.show();
		  }
		};
		final ImageView periodicStartDateImg = (ImageView)dialogView.findViewById(R.id.markSetReminderDialogPeriodicDatesStartImg);
		// Three views per date (the icon, the label and its frame) share a tag and open the same
		// picker.
		periodicStartDateImg.setTag("datestart");
		periodicStartDateImg.setOnClickListener(datesClickListener);
		editStartDate.setTag("datestart");
		editStartDate.setOnClickListener(datesClickListener);
		linearLayoutStartDate.setTag("datestart");
		linearLayoutStartDate.setOnClickListener(datesClickListener);

		final ImageView periodicEndDateImg = (ImageView)dialogView.findViewById(R.id.markSetReminderDialogPeriodicDatesEndImg);
		periodicEndDateImg.setTag("dateend");
		periodicEndDateImg.setOnClickListener(datesClickListener);
		editEndDate.setTag("dateend");
		editEndDate.setOnClickListener(datesClickListener);
		linearLayoutEndDate.setTag("dateend");
		linearLayoutEndDate.setOnClickListener(datesClickListener);

		// End-date editing starts unchecked and disabled. The Ok handler uses the end date only
		// while this box is checked.
		cbNeverEnds.setChecked(false);
		periodicEndDateImg.setEnabled(false);
		editEndDate.setEnabled(false);
		cbNeverEnds.setOnClickListener(new View.OnClickListener()
		{
		  @Override
		  public void onClick(View view)
		  {
		    // The end-date controls follow the checkbox directly: enabled when it is checked,
		    // disabled otherwise.
		    editEndDate.setEnabled(cbNeverEnds.isChecked());
		    periodicEndDateImg.setEnabled(cbNeverEnds.isChecked());
		  }
		});

		// Today's local midnight serves as the default start date for periodic reminders. It is
		// also the source of today's weekday for the weekly checkboxes and the yearly defaults.
		Calendar currenDateCalendar = Calendar.getInstance();
		currenDateCalendar.set(Calendar.HOUR_OF_DAY, 0);
		currenDateCalendar.set(Calendar.MINUTE, 0);
		currenDateCalendar.set(Calendar.SECOND, 0);
		currenDateCalendar.set(Calendar.MILLISECOND, 0);
		final long currentTimestamp = currenDateCalendar.getTimeInMillis();               // текущая дата (полночь)

		final RadioButton rbDaily = (RadioButton)dialogView.findViewById(R.id.markSetReminderDialogPeriodicDailyEveryNumberDayRBtn);
		ViewUtils.applyTextSize(rbDaily);
		ViewUtils.applyTypeface(rbDaily);
		rbDaily.setTextColor(Color.BLACK);

		final EditText rbDailyValue = (EditText)dialogView.findViewById(R.id.markSetReminderDialogPeriodicDailyEveryNumberEdit);
		ViewUtils.applyTextSize(rbDailyValue);
		ViewUtils.applyTypeface(rbDailyValue);
		rbDailyValue.setTextColor(Color.BLACK);
		rbDailyValue.setSingleLine(true);
		rbDailyValue.setText("1");

		// Tapping or focusing the count field selects its radio button, so the rule the user is
		// editing becomes the one that gets submitted.
		rbDailyValue.setOnClickListener(new View.OnClickListener()
		{
		  @Override
		  public void onClick(View v)
		  {
		    rbDaily.performClick();
		  }
		});
		rbDailyValue.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
		  @Override
		  public void onFocusChange(View v, boolean hasFocus)
		  {
		    if (v!=null)
		    {
		      if (v.equals(rbDailyValue))
		      {
		        if (hasFocus)
		        {
	          rbDaily.performClick();                        // переключить радиокнопку
		        }
		      }
		    }
		  }
		});
		LinearLayout rbll = (LinearLayout)dialogView.findViewById(R.id.markSetReminderDialogPeriodicDailyEveryNumberEditLayout);
		rbll.setBackgroundResource(android.R.drawable.editbox_background_normal);

		final TextView rbDailyValueCaption = (TextView)dialogView.findViewById(R.id.markSetReminderDialogPeriodicDailyEveryNumberCaption);
		ViewUtils.applyTextSize(rbDailyValueCaption);
		ViewUtils.applyTypeface(rbDailyValueCaption);
		rbDailyValueCaption.setTextColor(Color.BLACK);

		rbDaily.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		int leftWidth = rbDaily.getMeasuredWidth();
		rbDailyValueCaption.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		leftWidth += rbDailyValueCaption.getMeasuredWidth();
		// Рабочий день; ширина поля ввода подгоняется так, чтобы строка "каждый N день" совпала по ширине с этой кнопкой
		final RadioButton rbDailyWorkday = (RadioButton)dialogView.findViewById(R.id.markSetReminderDialogPeriodicDailyEveryWorkingDayRBtn);
		ViewUtils.applyTextSize(rbDailyWorkday);
		ViewUtils.applyTypeface(rbDailyWorkday);
		rbDailyWorkday.setTextColor(Color.BLACK);

		rbDailyWorkday.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		int rightWidth = rbDailyWorkday.getMeasuredWidth();
		// Example: a workday radio 300 px wide, a count radio 120 px wide and a caption 90 px wide
		// give the field 300 - (120 + 90) = 90 px.
		int widthNeeded = rightWidth - leftWidth;

		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
		  ViewGroup.LayoutParams.WRAP_CONTENT,
		  ViewGroup.LayoutParams.WRAP_CONTENT);
		llp.width = widthNeeded;
		rbll.setLayoutParams(llp);

		// The default daily rule is every N days with N = 1.
		rbDaily.setChecked(true);
		rbDailyWorkday.setChecked(false);

		View.OnClickListener choiceDailyTypeListener = new View.OnClickListener()
		{
		  @Override
		  public void onClick(View view)
		  {
		    if (view == null) return;

			  // Keeps exactly one of the two daily radio buttons checked: the one that was
			  // clicked.
			  RadioButton rbTrue = view.equals(rbDailyWorkday) ? rbDailyWorkday : rbDaily;
			  RadioButton rbFalse = view.equals(rbDailyWorkday) ? rbDaily : rbDailyWorkday;
			  rbTrue.setChecked(true);
			  rbFalse.setChecked(false);
		  }
		};
		rbDaily.setOnClickListener(choiceDailyTypeListener);
		rbDailyWorkday.setOnClickListener(choiceDailyTypeListener);

		TextView rbWeeklyValueCaptionStart = (TextView)dialogView.findViewById(R.id.markSetReminderDialogPeriodicWeeklyEveryNumberCaptionStart);
		ViewUtils.applyTextSize(rbWeeklyValueCaptionStart);
		ViewUtils.applyTypeface(rbWeeklyValueCaptionStart);
		rbWeeklyValueCaptionStart.setTextColor(Color.BLACK);
		rbWeeklyValueCaptionStart.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		LinearLayout linearLayoutWeeklyValueEdit = (LinearLayout)dialogView.findViewById(R.id.markSetReminderDialogPeriodicWeeklyEveryNumberEditLayout);
		linearLayoutWeeklyValueEdit.setBackgroundResource(android.R.drawable.editbox_background_normal);
		final EditText rbWeeklyValueEditText = (EditText)dialogView.findViewById(R.id.markSetReminderDialogPeriodicWeeklyEveryNumberEdit);
		ViewUtils.applyTextSize(rbWeeklyValueEditText);
		ViewUtils.applyTypeface(rbWeeklyValueEditText);
		rbWeeklyValueEditText.setTextColor(Color.BLACK);
		rbWeeklyValueEditText.setText("1");

		TextView rbWeeklyValueCaptionEnd = (TextView)dialogView.findViewById(R.id.markSetReminderDialogPeriodicWeeklyEveryNumberCaptionEnd);
		ViewUtils.applyTextSize(rbWeeklyValueCaptionEnd);
		ViewUtils.applyTypeface(rbWeeklyValueCaptionEnd);
		rbWeeklyValueCaptionEnd.setTextColor(Color.BLACK);
		rbWeeklyValueCaptionEnd.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		spinner.measure(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// Only today's weekday starts checked, so a new weekly rule defaults to the current day.
		boolean todayNumber      = false;                                                                          // если понедельник сегодня то по умолчанию активация чекбокса
		boolean todayTu          = false;                                                                          // вторник
		boolean todayW           = false;                                                                          // среда
		boolean todayTh          = false;                                                                          // четверг
		boolean todayF           = false;                                                                          // пятница
		boolean todaySA          = false;                                                                          // суббота
		boolean todaySU          = false;                                                                          // воскресенье
		// These day codes are written into the repeat data. The restore code near the end looks
		// for the same literal strings, so changing them here would stop saved rules from being
		// read back.
		final String dnsNumber   = "m";
		final String dnsTu       = "tu";                                                                           // вторник
		final String dnsW        = "w";                                                                            // среда
		final String dnsTh       = "th";                                                                           // четверг
		final String dnsF        = "f";                                                                            // пятница
		final String dnsSA       = "sa";                                                                           // суббота
		final String dnsSU       = "su";                                                                           // воскресенье
		final String dnsWorkday  = "workday";                                                                      // рабочий день

		// DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7).
		int iDayWeek = currenDateCalendar.get(Calendar.DAY_OF_WEEK);
		switch (iDayWeek)
		{
		  case Calendar.MONDAY    : todayNumber = true; break;
		  case Calendar.TUESDAY   : todayTu     = true; break;
		  case Calendar.WEDNESDAY : todayW      = true; break;
		  case Calendar.THURSDAY  : todayTh     = true; break;
		  case Calendar.FRIDAY    : todayF      = true; break;
		  case Calendar.SATURDAY  : todaySA     = true; break;
		  case Calendar.SUNDAY    : todaySU     = true; break;
		}

		final CheckBox cbNumber = (CheckBox)dialogView.findViewById(R.id.markSetReminderDialogPeriodicWeeklyMondayCB);
		ViewUtils.applyTextSize(cbNumber);
		ViewUtils.applyTypeface(cbNumber);
		cbNumber.setTextColor(Color.BLACK);
		cbNumber.setChecked(todayNumber);
		final CheckBox cbTu = (CheckBox)dialogView.findViewById(R.id.markSetReminderDialogPeriodicWeeklyTuesdayCB);
		ViewUtils.applyTextSize(cbTu);
		ViewUtils.applyTypeface(cbTu);
		cbTu.setTextColor(Color.BLACK);
		cbTu.setChecked(todayTu);
		final CheckBox cbW = (CheckBox)dialogView.findViewById(R.id.markSetReminderDialogPeriodicWeeklyWednesdayCB);
		ViewUtils.applyTextSize(cbW);
		ViewUtils.applyTypeface(cbW);
		cbW.setTextColor(Color.BLACK);
		cbW.setChecked(todayW);
		final CheckBox cbTh = (CheckBox)dialogView.findViewById(R.id.markSetReminderDialogPeriodicWeeklyThursdayCB);
		ViewUtils.applyTextSize(cbTh);
		ViewUtils.applyTypeface(cbTh);
		cbTh.setTextColor(Color.BLACK);
		cbTh.setChecked(todayTh);
		final CheckBox cbF = (CheckBox)dialogView.findViewById(R.id.markSetReminderDialogPeriodicWeeklyFridayCB);
		ViewUtils.applyTextSize(cbF);
		ViewUtils.applyTypeface(cbF);
		cbF.setTextColor(Color.BLACK);
		cbF.setChecked(todayF);
		final CheckBox cbSA = (CheckBox)dialogView.findViewById(R.id.markSetReminderDialogPeriodicWeeklySaturdayCB);
		ViewUtils.applyTextSize(cbSA);
		ViewUtils.applyTypeface(cbSA);
		cbSA.setTextColor(Color.BLACK);
		cbSA.setChecked(todaySA);
		final CheckBox cbSU = (CheckBox)dialogView.findViewById(R.id.markSetReminderDialogPeriodicWeeklySundayCB);
		ViewUtils.applyTextSize(cbSU);
		ViewUtils.applyTypeface(cbSU);
		cbSU.setTextColor(Color.BLACK);
		cbSU.setChecked(todaySU);

		final RadioButton rbDailyEvery = (RadioButton)dialogView.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryDayNumberDayRBtn);
		ViewUtils.applyTextSize(rbDailyEvery);
		ViewUtils.applyTypeface(rbDailyEvery);
		rbDailyEvery.setTextColor(Color.BLACK);
		final RadioButton rbDailyEveryWeekday = (RadioButton)dialogView.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayNumberDayRBtn);
		ViewUtils.applyTextSize(rbDailyEveryWeekday);
		ViewUtils.applyTypeface(rbDailyEveryWeekday);
		rbDailyEveryWeekday.setTextColor(Color.BLACK);

		// The monthly pair is day-of-month versus n-th weekday. The clicked button is checked and
		// the other is cleared.
		View.OnClickListener choiceDailyEveryTypeListener = new View.OnClickListener()
		{
		  @Override
		  public void onClick(View view)
		  {
		    if (view==null) return;
		    boolean daily = view.equals(rbDailyEvery);
		    rbDailyEvery.setChecked(daily);
		    rbDailyEveryWeekday.setChecked(!daily);
		  }
		};
		rbDailyEvery.setOnClickListener(choiceDailyEveryTypeListener);
		rbDailyEveryWeekday.setOnClickListener(choiceDailyEveryTypeListener);

		TextView tvDailyEveryCaptionBegin = (TextView)dialogView.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryDayNumberStartCaption);
		ViewUtils.applyTextSize(tvDailyEveryCaptionBegin);
		ViewUtils.applyTypeface(tvDailyEveryCaptionBegin);
		tvDailyEveryCaptionBegin.setTextColor(Color.BLACK);
		TextView tvDailyEveryCaptionMiddle = (TextView)dialogView.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryDayNumberMiddleCaption);
		ViewUtils.applyTextSize(tvDailyEveryCaptionMiddle);
		ViewUtils.applyTypeface(tvDailyEveryCaptionMiddle);
		tvDailyEveryCaptionMiddle.setTextColor(Color.BLACK);
		TextView tvDailyEveryCaptionEnd = (TextView)dialogView.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryDayNumberEndCaption);
		ViewUtils.applyTextSize(tvDailyEveryCaptionEnd);
		ViewUtils.applyTypeface(tvDailyEveryCaptionEnd);
		tvDailyEveryCaptionEnd.setTextColor(Color.BLACK);

		// The number fields in the monthly and yearly rows get 5/4 of the periodic time field's
		// measured width. For example, 80 px becomes 100 px.
		int lpNumberEdit = minumumWidth*5/4;
		LinearLayout numberEditLayout = (LinearLayout)dialogView.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryDayNumberEditLayout);
		numberEditLayout.setBackgroundResource(android.R.drawable.editbox_background_normal);
		LinearLayout.LayoutParams lpEndCaptionLP = new LinearLayout.LayoutParams(
		  lpNumberEdit, LinearLayout.LayoutParams.WRAP_CONTENT);
		numberEditLayout.setLayoutParams(lpEndCaptionLP);
		final EditText numberDailyEveryEditText = (EditText)dialogView.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryDayNumberEdit);
		ViewUtils.applyTextSize(numberDailyEveryEditText);
		ViewUtils.applyTypeface(numberDailyEveryEditText);
		numberDailyEveryEditText.setTextColor(Color.BLACK);
		numberDailyEveryEditText.setText("1");
		// Both day-of-month fields, the day and the interval in months, select the day-of-month
		// radio when tapped or focused.
		numberDailyEveryEditText.setOnClickListener(new View.OnClickListener()
		{
		  @Override
		  public void onClick(View v)
		  {
		    rbDailyEvery.performClick();
		  }
		});
		numberDailyEveryEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
		  @Override
		  public void onFocusChange(View v, boolean hasFocus)
		  {
		    if (v!=null)
		    {
		      if (v.equals(numberDailyEveryEditText))
		      {
		        if (hasFocus)
		        {
	          rbDailyEvery.performClick();                        // переключить радиокнопку
		        }
		      }
		    }
		  }
		});

		numberEditLayout = (LinearLayout)dialogView.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryMonthNumberEditLayout);
		numberEditLayout.setBackgroundResource(android.R.drawable.editbox_background_normal);
		lpEndCaptionLP = new LinearLayout.LayoutParams(
		  lpNumberEdit, LinearLayout.LayoutParams.WRAP_CONTENT);
		numberEditLayout.setLayoutParams(lpEndCaptionLP);
		final EditText monthNumberDailyEveryEditText = (EditText)dialogView.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryMonthNumberEdit);
		ViewUtils.applyTextSize(monthNumberDailyEveryEditText);
		ViewUtils.applyTypeface(monthNumberDailyEveryEditText);
		monthNumberDailyEveryEditText.setTextColor(Color.BLACK);
		monthNumberDailyEveryEditText.setText("1");
		monthNumberDailyEveryEditText.setOnClickListener(new View.OnClickListener()
		{
		  @Override
		  public void onClick(View v)
		  {
		    rbDailyEvery.performClick();
		  }
		});
		monthNumberDailyEveryEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
		  @Override
		  public void onFocusChange(View v, boolean hasFocus)
		  {
		    if (v!=null)
		    {
		      if (v.equals(monthNumberDailyEveryEditText))
		      {
		        if (hasFocus)
		        {
	          rbDailyEvery.performClick();                        // переключить радиокнопку
		        }
		      }
		    }
		  }
		});

		TextView tvDailyEveryWeekdayCaptionFirst = (TextView)dialogView.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayNumberStartCaption);
		ViewUtils.applyTextSize(tvDailyEveryWeekdayCaptionFirst);
		ViewUtils.applyTypeface(tvDailyEveryWeekdayCaptionFirst);
		tvDailyEveryWeekdayCaptionFirst.setTextColor(Color.BLACK);
		TextView tvDailyEveryWeekdayCaptionEnd = (TextView)dialogView.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayNumberEndCaption);
		ViewUtils.applyTextSize(tvDailyEveryWeekdayCaptionEnd);
		ViewUtils.applyTypeface(tvDailyEveryWeekdayCaptionEnd);
		tvDailyEveryWeekdayCaptionEnd.setTextColor(Color.BLACK);

		LinearLayout marketMarkEventLinearLayoutDataTimeGroupMonth = (LinearLayout)dialogView.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayMonthNumberEditLayout);
		marketMarkEventLinearLayoutDataTimeGroupMonth.setBackgroundResource(android.R.drawable.editbox_background_normal);
		lpEndCaptionLP = new LinearLayout.LayoutParams(
		  lpNumberEdit, LinearLayout.LayoutParams.WRAP_CONTENT);
		marketMarkEventLinearLayoutDataTimeGroupMonth.setLayoutParams(lpEndCaptionLP);

		FlowLayout monthlyFlowLayout = (FlowLayout)dialogView.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayNumberFlowLayout);
		monthlyFlowLayout.setVerticalOffset(ViewUtils.dpToPx(10.0f, baseActivity));

		final EditText monthlyWeekdayNumberDailyEveryEditText = (EditText)dialogView.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayMonthNumberEdit);
		ViewUtils.applyTextSize(monthlyWeekdayNumberDailyEveryEditText);
		ViewUtils.applyTypeface(monthlyWeekdayNumberDailyEveryEditText);
		monthlyWeekdayNumberDailyEveryEditText.setTextColor(Color.BLACK);
		monthlyWeekdayNumberDailyEveryEditText.setText("1");
		// The interval field of the weekday variant selects the weekday radio instead.
		monthlyWeekdayNumberDailyEveryEditText.setOnClickListener(new View.OnClickListener()
		{
		  @Override
		  public void onClick(View v)
		  {
		    rbDailyEveryWeekday.performClick();
		  }
		});
		monthlyWeekdayNumberDailyEveryEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
		  @Override
		  public void onFocusChange(View v, boolean hasFocus)
		  {
		    if (v!=null)
		    {
		      if (v.equals(monthlyWeekdayNumberDailyEveryEditText))
		      {
		        if (hasFocus)
		        {
	          rbDailyEveryWeekday.performClick();                        // переключить радиокнопку
		        }
		      }
		    }
		  }
		});

		// Items are added in array order, so a spinner position always equals the weekNumbers
		// index.
		ArrayList<String>  arrayListWeekNumber = new ArrayList<String>();

		for (int count=0; count<weekNumbers.length; count++)
		{
		  arrayListWeekNumber.add(weekNumbers[count]);
		}
		// One adapter serves both the monthly and the yearly ordinal spinners.
		// monthWeekNumberAdapter is shared the same way by both weekday-name spinners.
		StringSpinnerAdapter weekNumberAdapter = new StringSpinnerAdapter(baseActivity, arrayListWeekNumber);
		final Spinner monthlyEveryDayWeekdaySpinner = (Spinner)dialogView.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayDaySpinner);
		monthlyEveryDayWeekdaySpinner.setAdapter(weekNumberAdapter);
		monthlyEveryDayWeekdaySpinner.setSelection(0);
		monthlyEveryDayWeekdaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
		  @Override
		  public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		  {
		    // Each later selection clicks the weekday radio, so picking an ordinal also switches
		    // the monthly rule to the weekday variant.
		    if (ignoreMonthlyDayEvent)                                              // первое срабатывание при установке пропускаем
		    {
		      ignoreMonthlyDayEvent = false;
		    }
		    else
		    {
		      rbDailyEveryWeekday.performClick();
		    }
		  }

		  @Override
		  public void onNothingSelected(AdapterView<?> parent)
		  {
		  }
		});

		ArrayList<String>  arrayListWeekNumberName = new ArrayList<String>();
		for (int count=0; count<weekdayNames.length; count++)
		{
		  arrayListWeekNumberName.add(weekdayNames[count]);
		}
		StringSpinnerAdapter monthWeekNumberAdapter = new StringSpinnerAdapter(baseActivity, arrayListWeekNumberName);
		final Spinner monthlyEveryDayWeekdaySpinnerWeekdayNumberName = (Spinner)dialogView.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayDayNameSpinner);
		monthlyEveryDayWeekdaySpinnerWeekdayNumberName.setAdapter(monthWeekNumberAdapter);
		monthlyEveryDayWeekdaySpinnerWeekdayNumberName.setSelection(0);
		monthlyEveryDayWeekdaySpinnerWeekdayNumberName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
		  @Override
		  public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		  {
		    if (ignoreMonthlyDayNameEvent)                                              // первое срабатывание при установке пропускаем
		    {
		      ignoreMonthlyDayNameEvent = false;
		    }
		    else
		    {
		      rbDailyEveryWeekday.performClick();
		    }
		  }

		  @Override
		  public void onNothingSelected(AdapterView<?> parent)
		  {
		  }
		});

	  View dayNumberImg = dialogView.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayDaySpinnerImg);
	  dayNumberImg.setOnClickListener(new View.OnClickListener()
	  {
		@Override
		public void onClick(View v)
		{
		  // The arrow icons open their spinner's drop-down.
		  monthlyEveryDayWeekdaySpinner.performClick();
		}
	  });

	  View dayNumberNameImg = dialogView.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayDayNameSpinnerImg);
	   dayNumberNameImg.setOnClickListener(new View.OnClickListener()
	   {
		@Override
		public void onClick(View v)
		{
		  monthlyEveryDayWeekdaySpinnerWeekdayNumberName.performClick();
		}
	   });

	  // The default monthly rule is day 1, every 1 month.
	  rbDailyEvery.setChecked(true);
	  rbDailyEveryWeekday.setChecked(false);

	  FlowLayout yearlyFlowLayout = (FlowLayout)dialogView.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayFlowLayout);
	  yearlyFlowLayout.setVerticalOffset(ViewUtils.dpToPx(10.0f, baseActivity));                     // смещение второй и прочих строк

	  final RadioButton rbYearlyMonthNumber = (RadioButton)dialogView.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayNumberRBtn);
	  ViewUtils.applyTextSize(rbYearlyMonthNumber);
		ViewUtils.applyTypeface(rbYearlyMonthNumber);
	  rbYearlyMonthNumber.setTextColor(Color.BLACK);

		lpEndCaptionLP = new LinearLayout.LayoutParams(
		  lpNumberEdit, LinearLayout.LayoutParams.WRAP_CONTENT);
		numberEditLayout = (LinearLayout)dialogView.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayNumberEditLayout);
		numberEditLayout.setBackgroundResource(android.R.drawable.editbox_background_normal);
		numberEditLayout.setLayoutParams(lpEndCaptionLP);
		final EditText daysEditTextYearly = (EditText) dialogView.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayNumberEdit);
		ViewUtils.applyTextSize(daysEditTextYearly);
		ViewUtils.applyTypeface(daysEditTextYearly);
		daysEditTextYearly.setTextColor(Color.BLACK);
		daysEditTextYearly.setText("1");
		daysEditTextYearly.setOnClickListener(new View.OnClickListener()
		{
		  @Override
		  public void onClick(View v)
		  {
		    rbYearlyMonthNumber.performClick();
		  }
		});
		daysEditTextYearly.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
		  @Override
		  public void onFocusChange(View v, boolean hasFocus)
		  {
		    if (v!=null)
		    {
		      if (v.equals(daysEditTextYearly))
		      {
		        if (hasFocus)
		        {
	          rbYearlyMonthNumber.performClick();                        // переключить радиокнопку
		        }
		      }
		    }
		  }
		});

		final TextView tvYearlyMonthEdit1 = (TextView)dialogView.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayNumberStartCaption);
		ViewUtils.applyTextSize(tvYearlyMonthEdit1);
		ViewUtils.applyTypeface(tvYearlyMonthEdit1);
		tvYearlyMonthEdit1.setTextColor(Color.BLACK);

		final TextView tvYearlyMonthEdit2 = (TextView)dialogView.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayNumberMiddleCaption);
		ViewUtils.applyTextSize(tvYearlyMonthEdit2);
		ViewUtils.applyTypeface(tvYearlyMonthEdit2);
		tvYearlyMonthEdit2.setTextColor(Color.BLACK);

		ArrayList<String> arrayListFullMonthName = new ArrayList<String>();
		for (int count=0; count<monthNames.length; count++)
		{
		  arrayListFullMonthName.add(monthNames[count]);
		}
		StringSpinnerAdapter monthFullNameAdapter = new StringSpinnerAdapter(baseActivity, arrayListFullMonthName);
		final Spinner yearlytMonthSpinner = (Spinner)dialogView.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayMonthNameSpinner);
		yearlytMonthSpinner.setAdapter(monthFullNameAdapter);
		yearlytMonthSpinner.setSelection(0);
		yearlytMonthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
		  @Override
		  public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		  {
		    // Changing the month makes the fixed-date variant of the yearly rule the active one.
		    if (ignoreYearlyMonthEvent)                                              // первое срабатывание при установке пропускаем
		    {
		      ignoreYearlyMonthEvent = false;
		    }
		    else
		    {
		      rbYearlyMonthNumber.performClick();
		    }
		  }

		  @Override
		  public void onNothingSelected(AdapterView<?> parent)
		  {
		  }
		});

		View yearlyMonthSpinnerImg = dialogView.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayMonthNameSpinnerImg);
		yearlyMonthSpinnerImg.setOnClickListener(new View.OnClickListener()
		{
		@Override
		public void onClick(View v)
		{
		  yearlytMonthSpinner.performClick();
		}
		});

		final RadioButton rbYearlyWeekdayNumber = (RadioButton)dialogView.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayNumberRBtn);
		ViewUtils.applyTextSize(rbYearlyWeekdayNumber);
		ViewUtils.applyTypeface(rbYearlyWeekdayNumber);
		rbYearlyWeekdayNumber.setTextColor(Color.BLACK);

		final Spinner yearlytWeekdayNumberSpinner = (Spinner)dialogView.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayNumberIndexSpinner);
		yearlytWeekdayNumberSpinner.setAdapter(weekNumberAdapter);
		yearlytWeekdayNumberSpinner.setSelection(0);
		yearlytWeekdayNumberSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
		  @Override
		  public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		  {
		    if (ignoreYearlyIndexEvent)                                              // первое срабатывание при установке пропускаем
		    {
		      ignoreYearlyIndexEvent = false;
		    }
		    else
		    {
		      // Changing any of the three weekday-variant spinners (ordinal, weekday or month)
		      // makes that variant the active one.
		      rbYearlyWeekdayNumber.performClick();
		    }
		  }

		  @Override
		  public void onNothingSelected(AdapterView<?> parent)
		  {
		  }
		});

		final Spinner yearlytWeekdayNameNumberSpinner = (Spinner)dialogView.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayNameSpinner);
		yearlytWeekdayNameNumberSpinner.setAdapter(monthWeekNumberAdapter);
		yearlytWeekdayNameNumberSpinner.setSelection(0);
		yearlytWeekdayNameNumberSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
		  @Override
		  public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		  {
		    if (ignoreYearlyWeekdayEvent)                                              // первое срабатывание при установке пропускаем
		    {
		      ignoreYearlyWeekdayEvent = false;
		    }
		    else
		    {
		      rbYearlyWeekdayNumber.performClick();
		    }
		  }

		  @Override
		  public void onNothingSelected(AdapterView<?> parent)
		  {
		  }
		});

		View yearlyWeekdayNumberSpinnerImg = dialogView.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayNumberIndexSpinnerImg);
		yearlyWeekdayNumberSpinnerImg.setOnClickListener(new View.OnClickListener()
																										 {
																										   @Override
																										   public void onClick(View v)
																										   {
																										     yearlytWeekdayNumberSpinner.performClick();
																										   }
																										 });
		View yearlyWeekdayNameSpinnerImg = dialogView.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayNameSpinnerImg);
		yearlyWeekdayNameSpinnerImg.setOnClickListener(new View.OnClickListener()
		{
			@Override
				public void onClick(View v)
				{
					yearlytWeekdayNameNumberSpinner.performClick();
				}
		});

		final TextView yearlyWeekdayCaptionText = (TextView)dialogView.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayNumberStartCaption);
		ViewUtils.applyTextSize(yearlyWeekdayCaptionText);
		ViewUtils.applyTypeface(yearlyWeekdayCaptionText);
		yearlyWeekdayCaptionText.setTextColor(Color.BLACK);

		final Spinner yearlytWeekdayNumberMonthsSpinner = (Spinner)dialogView.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayMonthNameSpinner);
		yearlytWeekdayNumberMonthsSpinner.setAdapter(monthFullNameAdapter);
		yearlytWeekdayNumberMonthsSpinner.setSelection(0);
		yearlytWeekdayNumberMonthsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
		  @Override
		  public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		  {
		    if (ignoreYearlyMonthNameEvent)                                              // первое срабатывание при установке пропускаем
		    {
		      ignoreYearlyMonthNameEvent = false;
		    }
		    else
		    {
		      rbYearlyWeekdayNumber.performClick();
		    }
		  }

		  @Override
		  public void onNothingSelected(AdapterView<?> parent)
		  {
		  }
		});

		View yearlyWeekdayMonthsSpinnerImg = dialogView.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayMonthNameSpinnerImg);
		yearlyWeekdayMonthsSpinnerImg.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				yearlytWeekdayNumberMonthsSpinner.performClick();
			}
		});

		// Exactly one of the two yearly variants, fixed date or n-th weekday, stays checked.
		View.OnClickListener choiceYearlyTypeListener  = new View.OnClickListener()
		{
		  @Override
		  public void onClick(View view)
		  {
		    if (view == null) return;
		    boolean yearlyWeekday = view.equals(rbYearlyWeekdayNumber);
		    RadioButton rbTrue = yearlyWeekday ? rbYearlyWeekdayNumber : rbYearlyMonthNumber;
		    RadioButton rbFalse = yearlyWeekday ? rbYearlyMonthNumber : rbYearlyWeekdayNumber;
		    rbTrue.setChecked(true);
		    rbFalse.setChecked(false);
		  }
		};
		// The default yearly rule is a fixed date. The showTabs block near the end fills in
		// today's day and month.
		rbYearlyWeekdayNumber.setChecked(false);
		rbYearlyMonthNumber.setChecked(true);

		rbYearlyWeekdayNumber.setOnClickListener(choiceYearlyTypeListener );
		rbYearlyMonthNumber.setOnClickListener(choiceYearlyTypeListener );

		// Календарь выбора даты разового напоминания
		CalendarPicker calendarPicker = new CalendarPicker();
		LinearLayout calendarPlacer = (LinearLayout)dialogView.findViewById(R.id.markSetReminderDialogCalendarLayout);
		// Each date tap stores local midnight in calendarBaseMillis. That value then overrides the
		// picker value in computeReminderTimestamp until applyTimeSeconds runs again.
		calendarPicker.attach(baseActivity, calendarPlacer, new CalendarPicker.OnDateChangedListener()
		{
		  @Override
		  public void onDateChanged(int year, int monthOfYear, int dayOfMonth)
		  {
		    Calendar calendar = Calendar.getInstance();
		    calendar.set(Calendar.YEAR, year);
		    calendar.set(Calendar.MONTH, monthOfYear);
		    calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		    calendar.set(Calendar.HOUR_OF_DAY, 0);
		    calendar.set(Calendar.MINUTE, 0);
		    calendar.set(Calendar.SECOND, 0);
		    calendar.set(Calendar.MILLISECOND, 0);
		    calendarBaseMillis = calendar.getTimeInMillis();
		  }
		});

		// Заводим поле ввода времени события
		LinearLayout timeEditLayout = (LinearLayout)dialogView.findViewById(R.id.markSetReminderDialogTimeEditLayout);
		timeEditLayout.setBackgroundResource(R.drawable.create_talvovan_community_edit_background);

		ViewUtils.applyTextSize(timeEdit);
		ViewUtils.applyTypeface(timeEdit);

		// Set once a result has been reported, so the dismiss listener does not report again
		final boolean[] resultReported = new boolean[]{false};

		// Спиннер для выбора опции напоминания

		Spinner remindSpinner = (Spinner)dialogView.findViewById(R.id.markSetReminderDialogRemindSpinner);
		// Any real choice in the quick-choice spinner reports and closes the dialog at once, so
		// the spinner acts like a row of buttons.
		remindSpinner.setAdapter(relativeAdapter);
		remindSpinner.setSelection(0);
		remindSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
		  /** Обработчик выбора готового варианта напоминания ("через 5 минут", "завтра" и т.п.) */
		  @Override
		  public void onItemSelected(AdapterView < ? > adapterView, View view, int i, long id)
		  {
		    // Position 0 is the prompt and is ignored. This also absorbs the spinner's initial
		    // selection callback.
		    if (i <= 0) return;
		    // Рассчитываем время в зависимости от выбранной опции
		    boolean addDefaultTime = false;
		    Calendar calendar = Calendar.getInstance();

		    calendar.setTimeInMillis(System.currentTimeMillis());
		    Point point = null;
		    // Example: the seventh label (position 7) uses timeOffsets[6] = (DAY_OF_YEAR, -1), so
		    // one day is added to now. Position 5 adds 120 minutes to now.
		    if (i<=timeOffsets.length) point = timeOffsets[i-1];
		    if (point!=null)
		    {
		      // A negative offset marks a day or month step. After the shift, the time of day
		      // moves to the configured start, which is 8:00 by default.
		      addDefaultTime = point.y<0;
		      calendar.add(point.x, Math.abs(point.y));
		    }
		    if (addDefaultTime)
		    {
		      calendar.set(Calendar.HOUR_OF_DAY, getDefaultStartHour());
		      calendar.set(Calendar.MINUTE, getDefaultStartMinute());
		    }
		    calendar.set(Calendar.SECOND, 0);
		    calendar.set(Calendar.MILLISECOND, 0);
		    // Переводим в UNIX-время
		    int timestamp = (int)(calendar.getTimeInMillis() / 1000);
		    // Формальный вызов с параметрами
		    if (callback!=null)
		    {
		      // The flag is set before the callback so the dismiss listener, which fires when the
		      // dialog closes, does not report a cancel as well.
		      resultReported[0] = true;
		      callback.onResult(0, timestamp, null);
		    }
		    // A quick choice always reports a one-time timestamp with no repeat data, even while
		    // the periodic tab is visible.
		    BaseActivity.hideKeyboard(baseActivity, timeEdit);
		    BaseActivity.dismissDialog(dialog);
		    dialog = null;
		  }

		  @Override
		  public void onNothingSelected(AdapterView <?> adapterView)
		  {
		  }
		});
		LinearLayout linearLayoutDefaultValue = (LinearLayout)dialogView.findViewById(R.id.markSetReminderDialogRemindDefaultValuesLayout);
		// When showRemindValues is false, the quick-choice row is hidden and only the tabs and
		// buttons remain.
		linearLayoutDefaultValue.setVisibility(showRemindValues ? View.VISIBLE : View.GONE);

		// Кнопка OK
		ImageButton buttonOk = (ImageButton)dialogView.findViewById(R.id.markSetReminderDialogBtnOk);
		buttonOk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
		  	// Ok starts in one-time mode. It switches to periodic only when tabs are shown and the
		  	// periodic block is visible.
		  	String repeatSpec = null;
		  	int timestamp = 0;

			  boolean isOneTime = true;
			  int selectedItemPosition = -1;
			  HashMap<String, String> hashMap = new HashMap<String, String>();
			  if (showTabs)
			  {
				  if (periodicLayout.getVisibility() == View.VISIBLE)
				  {
					  isOneTime = false;
					  // The rule spinner position (0-3) decides which checks and keys apply. The
					  // same number becomes the type passed to buildSpec.
					  selectedItemPosition = spinner.getSelectedItemPosition();
					  switch (selectedItemPosition)
					  {
						  case 0:
							  if (rbDaily.isChecked())
							  {
								  // The daily rule writes day as either a positive interval ("3"
								  // means every third day) or the workday code.
								  int errDay = readIntOrDefault(rbDailyValue, -1);
								  if (errDay <= 0)
								  {
		                  // Every validation failure shows a toast and returns before the
		                  // callback, so the dialog stays open with the user's input intact.
		                  Toast toast = Toast.makeText(baseActivity, "Значение дня повтора должно быть целым положительным числом", Toast.LENGTH_LONG);
		                  toast.show();
		                  return;
								  }
								  hashMap.put("day", String.valueOf(errDay));
							  }
							  else
							  {
								  hashMap.put("day", dnsWorkday);
							  }
							  break;

						  case 1:
							  // The weekly rule needs a positive interval in weeks and at least
							  // one checked day.
							  int value = readIntOrDefault(rbWeeklyValueEditText, -1);
							  if (value <= 0)
							  {
								  Toast toast = Toast.makeText(baseActivity, "Значение недели повтора должно быть целым положительным числом", Toast.LENGTH_LONG);
								  toast.show();
								  return;
							  }
							  hashMap.put("week_index", String.valueOf(value));
							  // Получаем от чекбоксов строку с указанием дней недели
							  StringBuilder daysBuilder = new StringBuilder();
							  int daysBuilderCount = 0;
							  if (cbNumber.isChecked())    // неделя по понедельникам
							  {
								  // Each code is followed by ';'. For example, Monday and Friday
								  // give "m;f;".
								  daysBuilder.append(dnsNumber).append(";");
								  daysBuilderCount++;
							  }
							  if (cbTu.isChecked())    // неделя по вторникам
							{
								daysBuilder.append(dnsTu).append(";");
								daysBuilderCount++;
							}
							if (cbW.isChecked())    // неделя по среда
							{
								daysBuilder.append(dnsW).append(";");
								daysBuilderCount++;
							}
							if (cbTh.isChecked())    // неделя по четверг
							{
								daysBuilder.append(dnsTh).append(";");
								daysBuilderCount++;
							}
							if (cbF.isChecked())    // неделя по пятница
							{
								daysBuilder.append(dnsF).append(";");
								daysBuilderCount++;
							}
							if (cbSA.isChecked())    // неделя по суббота
							{
								daysBuilder.append(dnsSA).append(";");
								daysBuilderCount++;
							}
							if (cbSU.isChecked())    // неделя по воскресенье
							{
								daysBuilder.append(dnsSU).append(";");
								daysBuilderCount++;
							}
							if (daysBuilderCount==0)
							{
								Toast toast = Toast.makeText(baseActivity, "Выберите хотя бы один день недели", Toast.LENGTH_LONG);
								toast.show();
								return;
							}
							// All seven days collapse to "all;". The restore code expands this
							// back to seven checked boxes.
							if (daysBuilderCount == 7)              // отмечены все дни недели
							  {
								daysBuilder.delete(0, daysBuilder.length());
								daysBuilder.append("all;");
							}
							hashMap.put("days", daysBuilder.toString());
							break;

						case 2:
							if (rbDailyEvery.isChecked())
							{
								// The day-of-month variant needs a day from 1 to 31 and a positive
								// interval in months. They are stored as month_day_index and
								// month_index.
								int errDay = readIntOrDefault(numberDailyEveryEditText, -1);
								if ((errDay <= 0) || (errDay > 31))
								{
									Toast toast = Toast.makeText(baseActivity, "День месяца может быть от 1 до 31", Toast.LENGTH_LONG);
									toast.show();
									return;
								}
								value = readIntOrDefault(monthNumberDailyEveryEditText, -1);
								if (value <= 0)
								{
									Toast toast = Toast.makeText(baseActivity, "Месяц может быть только целым положительным числом", Toast.LENGTH_LONG);
									toast.show();
									return;
								}
	              hashMap.put("month_day_index", String.valueOf(errDay));
								hashMap.put("month_index", String.valueOf(value));
							}
							else
							{
								// The weekday variant stores the interval, the ordinal position
								// (0-4) as weekday_index, and the weekday code. For example, the
								// third Wednesday every 2 months gives month_index "2",
								// weekday_index "2" and weekday "w".
								value = readIntOrDefault(monthlyWeekdayNumberDailyEveryEditText, -1);
								if (value <= 0)
								{
									Toast toast = Toast.makeText(baseActivity, "Месяц может быть только целым положительным числом", Toast.LENGTH_LONG);
									toast.show();
									return;
								}
								hashMap.put("month_index", String.valueOf(value));
								// Указываем номер дня недели, например, 3-я среда
								hashMap.put("weekday_index", String.valueOf(monthlyEveryDayWeekdaySpinner.getSelectedItemPosition()));
								// Указываем день недели в строковом представлении (например, понедельник)
								String dayOfWeek = "";
								// Positions 0-2 become everyday, workday and weekend. Positions
								// 3-9 become the day codes from Monday to Sunday, in the order of
								// weekdayNames.
								switch (monthlyEveryDayWeekdaySpinnerWeekdayNumberName.getSelectedItemPosition())
								{
									case 0:
										dayOfWeek = "everyday";
										break;
									case 1:
										dayOfWeek = dnsWorkday;
										break;
									case 2:
										dayOfWeek = "weekend";
										break;
									case 3:
										dayOfWeek = dnsNumber;
										break;
									case 4:
										dayOfWeek = dnsTu;
										break;
									case 5:
										dayOfWeek = dnsW;
										break;
									case 6:
										dayOfWeek = dnsTh;
										break;
									case 7:
										dayOfWeek = dnsF;
										break;
									case 8:
										dayOfWeek = dnsSA;
										break;
									case 9:
										dayOfWeek = dnsSU;
										break;
								}
								hashMap.put("weekday", dayOfWeek);
							}
							break;
						case 3:
							// In the yearly fixed date, month_index is the month itself (0-11). In
							// the monthly rule, month_index is an interval.
							if (rbYearlyMonthNumber.isChecked()) // если true, то указывается месяц и день от 1 до 31
							{
								int day = readIntOrDefault(daysEditTextYearly, -1);
								if (day <= 0)
								{
									Toast toast = Toast.makeText(baseActivity, "Дата должна быть положительным числом", Toast.LENGTH_LONG);
									toast.show();
									return;
								}
								int month = yearlytMonthSpinner.getSelectedItemPosition();
								// Максимальное число дней месяца (для февраля - 29)
								int maxdays = new GregorianCalendar(2000, month, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
								// The year 2000 is a leap year, so February allows 29 days.
								// Example: 31 with April (position 3) is refused because April has
								// 30 days.
								if (day > maxdays)
								{
									Toast toast = Toast.makeText(baseActivity, String.format("В выбранном месяце не бывает больше %d дней", maxdays), Toast.LENGTH_LONG);
									toast.show();
									return;
								}
								hashMap.put("month_day", String.valueOf(day));
								hashMap.put("month_index", String.valueOf(month));
							}
							else                            // указывается по типу 4-я среда сентября
							{
								// The yearly weekday variant stores the month (0-11), the ordinal
								// (0-4) and the weekday code, mapped the same way as in the
								// monthly variant.
								int month = yearlytWeekdayNumberMonthsSpinner.getSelectedItemPosition();
								hashMap.put("month_index", String.valueOf(month));
								hashMap.put("weekday_index", String.valueOf(yearlytWeekdayNumberSpinner.getSelectedItemPosition()));
								String dayOfWeek = "";
								switch (yearlytWeekdayNameNumberSpinner.getSelectedItemPosition())
								{
									case 0:
										dayOfWeek = "everyday";
										break;
									case 1:
										dayOfWeek = dnsWorkday;
										break;
									case 2:
										dayOfWeek = "weekend";
										break;
									case 3:
										dayOfWeek = dnsNumber;
										break;
									case 4:
										dayOfWeek = dnsTu;
										break;
									case 5:
										dayOfWeek = dnsW;
										break;
									case 6:
										dayOfWeek = dnsTh;
										break;
									case 7:
										dayOfWeek = dnsF;
										break;
									case 8:
										dayOfWeek = dnsSA;
										break;
									case 9:
										dayOfWeek = dnsSU;
										break;
								}
								hashMap.put("weekday", dayOfWeek);
							}
							break;
					}
				}
			  }
			  if (isOneTime)
			  {
					// A one-time reminder is the calendar date plus the typed time. It must be
					// strictly later than the current second.
					timestamp = computeReminderTimestamp(calendarPicker, timeEdit);
					int nowSeconds = (int) (System.currentTimeMillis() / 1000);
					if (nowSeconds >= timestamp)
					{
						Toast toast = Toast.makeText(baseActivity, "Напоминание можно ставить только на будущее", Toast.LENGTH_LONG);
						toast.show();
						return;
					}
			  }
			  else
			  {
					// Periodic reminders report -1 as the time and carry everything else in
					// repeatSpec.
					timestamp = -1;
					String strTime = "";
					try
					{
						strTime = timePeriodicEdit.getText().toString();
					}
					catch(Exception exception) {}
					// The periodic time must parse as hh:mm, with hours 0-23 and minutes 0-59.
					Point time = parseTime(strTime);
					if (time.x<0)
					{
									Toast toast = Toast.makeText(baseActivity, "Ошибка в формате времени периодического напоминания", Toast.LENGTH_LONG);
									toast.show();
									return;
					}
					if (time.y<0)
					{
									Toast toast = Toast.makeText(baseActivity, "Ошибка в формате времени периодического напоминания", Toast.LENGTH_LONG);
									toast.show();
									return;
					}
					// The time of day is converted to milliseconds. For example, 08:30 gives (8*60
					// + 30)*60*1000 = 30,600,000.
					long shiftTimeAll = time.x*60 + time.y;
					shiftTimeAll *= 60*1000;
					long dBegin = periodicStartMillis + shiftTimeAll;
					long dEnd = 0;
					// The end date counts only when one was picked and the checkbox is checked.
					// Otherwise dEnd stays 0, which means the rule has no end.
					if ((periodicEndMillis>0)&&cbNeverEnds.isChecked()) dEnd = periodicEndMillis + shiftTimeAll;

					// The start date plus the time must be in the future. So today with a time
					// that has already passed is refused.
					if (dBegin<=System.currentTimeMillis())
					{
									Toast toast = Toast.makeText(baseActivity, "Момент начала периодических напоминаний должен быть в будущем", Toast.LENGTH_LONG);
									toast.show();
									return;
					}
					// The end is checked in two steps: first that it is not before the start, then
					// that it is still in the future.
					if ((dEnd>0)&&(dEnd<dBegin))
					{
									Toast toast = Toast.makeText(baseActivity, "Момент окончания периодических напоминаний не может быть раньше момента их начала", Toast.LENGTH_LONG);
									toast.show();
									return;
					}
					if ((dEnd>0)&&(dEnd<=System.currentTimeMillis()))
					{
									Toast toast = Toast.makeText(baseActivity, "Момент окончания периодических напоминаний должен быть в будущем либо отсутствовать", Toast.LENGTH_LONG);
									toast.show();
									return;
					}

					// date_begin and date_end hold the picked midnights. The time of day is stored
					// separately in hours_start and minutes_start.
					hashMap.put("date_begin", String.valueOf(periodicStartMillis));
					if (dEnd>0)
					{
						hashMap.put("date_end", String.valueOf(periodicEndMillis));
		 			}
					hashMap.put("hours_start", String.valueOf(time.x));
					hashMap.put("minutes_start", String.valueOf(time.y));
					// A null spec from ReminderParser is treated as invalid input.
					repeatSpec = ReminderParser.buildSpec(selectedItemPosition, hashMap);
					if (repeatSpec==null)
					{
									Toast toast = Toast.makeText(baseActivity, "Ошибка во входных данных", Toast.LENGTH_LONG);
									toast.show();
									return;
					}
		 			if (dEnd>0)
		 			{
		 				// Если завершение меньше начала следующего события, то выйти
		 				long nextBegin = ReminderParser.getFirstReminderMillis(repeatSpec, periodicStartMillis);        // первое напоминание
		 				// If the first occurrence computed from the start date falls after the end
		 				// moment, the rule is refused.
		 				if (nextBegin>dEnd)
		 				{
									Toast toast = Toast.makeText(baseActivity, "Момент завершения периодических напоминаний не может быть раньше первого напоминания", Toast.LENGTH_LONG);
									toast.show();
									return;
		 				}
		 			}
			  }
		  	// timestamp is either the one-time time or -1. repeatSpec is null for a one-time
		  	// reminder.
		  	if (callback!=null)
		  	{
		  		resultReported[0] = true;
		  		callback.onResult(0, timestamp, repeatSpec);
		  	}
   			// Either time field may hold the keyboard, so each one is asked to hide it before the
   			// dialog closes.
   			BaseActivity.hideKeyboard(baseActivity, timeEdit);
   			BaseActivity.hideKeyboard(baseActivity, timePeriodicEdit);
   			BaseActivity.dismissDialog(dialog);
		  	dialog = null;
			}
		});

		// Кнопка Delete
		ImageButton buttonDelete = (ImageButton)dialogView.findViewById(R.id.markSetReminderDialogBtnDelete);
		buttonDelete.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Сообщаем о необходимости удаления напоминания
				if (callback!=null)
				{
					resultReported[0] = true;
					// Delete reports flag 1 with no time and no spec.
					callback.onResult(1, 0, null);
				}
				BaseActivity.hideKeyboard(baseActivity, timeEdit);
				BaseActivity.hideKeyboard(baseActivity, timePeriodicEdit);
				BaseActivity.dismissDialog(dialog);
				dialog = null;
			}
		});

		// Кнопка Cancel
		ImageButton buttonCancel = (ImageButton)dialogView.findViewById(R.id.markSetReminderDialogBtnCancel);
		View.OnClickListener clickListenerCancel = new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Сообщаем об отмене
				if (callback!=null)
				{
					resultReported[0] = true;
					// Cancel reports flag 2. The caption close button uses this same listener.
					callback.onResult(2, 0, null);
				}
				BaseActivity.hideKeyboard(baseActivity, timeEdit);
				BaseActivity.dismissDialog(dialog);
				dialog = null;
			}
		};
		buttonCancel.setOnClickListener(clickListenerCancel);

		// Кнопка закрыть (на заголовке)
		ImageButton buttonCaptionClose = (ImageButton)dialogView.findViewById(R.id.markSetReminderDialogCaptionBtnClose);
		buttonCaptionClose.setOnClickListener(clickListenerCancel);

		// This runs before the watcher is attached, so filling in the initial time skips the hh:mm
		// validation below.
		applyTimeSeconds(calendarPicker, timeEdit, reminderTimeSeconds);
		// Контроль ввода времени в формате hh:mm, при ошибке возвращается предыдущий текст
		timeEdit.addTextChangedListener(new TextWatcher()
		{
		  // selfChange marks the watcher's own setText, so restoring the old text does not trigger
		  // validation again.
		  private boolean selfChange = false;
			private String previousText = "";
			private String currentText = "";
			private int selectionStart = -1;
			private int selectionEnd = -1;

		  @Override
		  public void afterTextChanged(Editable editable)
		  {
		    if (selfChange)
		    {
		      selfChange = false;
		    }
		    else
		    {
		      // Accepted text has at most 5 characters, a colon at position 1 or 2, at most two
		      // characters after the colon, hours 0-24 and minutes 0-59. Either part may be empty
		      // while typing. For example, "7:3" and "12:" pass, while "1230", ":30" and "1:234"
		      // are rejected.
		      int length = currentText.length();
					boolean errors = length>5;
					int indexDotes = currentText.indexOf(":");
					// Text without a colon fails here, so deleting the colon is always undone.
					if (!errors) errors = indexDotes<=0;
					if (!errors) errors = (indexDotes>2)||(length-indexDotes>3);

					String strHours = "";
					String strMinutes = "";

					if (!errors)
					{
						strHours = currentText.substring(0, indexDotes);
						strMinutes = currentText.substring(indexDotes+1, length);

						if (strHours.length()!=0)
						{
							int hours = StringUtils.parseInt(strHours, -1);
							errors = (hours<0)||(hours>24);
						}
					}
					if (!errors)
					{
							if (strMinutes.length()!=0)
							{
								int minutes = StringUtils.parseInt(strMinutes, -1);
								errors = (minutes<0)||(minutes>59);
							}
					}
					if (errors)
					{
						// Restores the text from before the edit. When it still fits, the caret or
						// selection saved in beforeTextChanged is restored too.
						selfChange = true;
						timeEdit.setText(previousText);
						int maxIndex = previousText==null ? -1 : previousText.length();
						int start = selectionStart;
						int end = selectionEnd;
						if ((start>=0)&&(start<=maxIndex)&&(end>=0)&&(end<=maxIndex))
						{
							timeEdit.setSelection(start, end);
						}
						selfChange = false;
					}
		    }
		  }

		  @Override
		  public void beforeTextChanged(CharSequence charSequence, int start, int count, int newLength)
		  {
		  	if (!selfChange)
		  	{
			  	// Saves the text before each user edit, together with the replaced range, as the
			  	// selection to restore.
			  	previousText = charSequence.toString();
					selectionStart = start;
					selectionEnd = start + count;
			  	// For a pure deletion that is not at the start, the caret goes one past start. For
			  	// example, deleting the colon at index 2 of "12:30" puts the caret at 3, right
			  	// after the restored colon.
			  	if ((newLength==0)&&(start!=0)) selectionStart = start + 1;
			  }
		  }

		  @Override
		  public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
		  {
		  	// Kept for afterTextChanged, which validates this copy of the text.
		  	currentText = charSequence.toString();
		  }
		});

		// Stays null when tabs are hidden, and is passed to hasPeriodicReminder below in either
		// case.
		HashMap<String, String> hashMap = null;
		if (showTabs)
		{
			int weekdayNumber = currenDateCalendar.get(Calendar.DAY_OF_WEEK);
			// DAY_OF_WEEK_IN_MONTH (the n-th such weekday) counts from 1 to 5, so subtracting 1 gives the
			// spinner position; a fifth one is always the last ("последн.", 4).
			int weekOfMonth = currenDateCalendar.get(Calendar.DAY_OF_WEEK_IN_MONTH);
			// Converts DAY_OF_WEEK to a weekdayNames position. Monday (2) through Saturday (7) add
			// 1, giving 3-8, and Sunday (1) adds 8, giving 9.
			switch (weekdayNumber)
			{
				case Calendar.SUNDAY:
					weekdayNumber += 8;
					break;
				case Calendar.MONDAY:
					weekdayNumber += 1;
					break;
				case Calendar.TUESDAY:
					weekdayNumber += 1;
					break;
				case Calendar.WEDNESDAY:
					weekdayNumber += 1;
					break;
				case Calendar.THURSDAY:
					weekdayNumber += 1;
					break;
				case Calendar.FRIDAY:
					weekdayNumber += 1;
					break;
				case Calendar.SATURDAY:
					weekdayNumber += 1;
					break;
			}
			int monthDayNumber = currenDateCalendar.get(Calendar.DATE);
			int monthIndex = currenDateCalendar.get(Calendar.MONTH);

			// The yearly defaults are today's day and month for the fixed-date variant, and
			// today's ordinal, weekday and month for the weekday variant.
			rbYearlyMonthNumber.setChecked(true);
			rbYearlyWeekdayNumber.setChecked(false);
			daysEditTextYearly.setText(String.valueOf(monthDayNumber));
			yearlytMonthSpinner.setSelection(monthIndex);
			yearlytWeekdayNumberSpinner.setSelection(weekOfMonth - 1);
			yearlytWeekdayNameNumberSpinner.setSelection(weekdayNumber);
			yearlytWeekdayNumberMonthsSpinner.setSelection(monthIndex);

			// The periodic time defaults to the configured start of the working day, for example
			// 08:00.
			timePeriodicEdit.setText(String.format("%02d:%02d", getDefaultStartHour(), getDefaultStartMinute()));

			periodicStartMillis = currentTimestamp;
			periodicEndMillis = 0;
			// Both labels show today. The end label is only text until an end date is picked or
			// restored, because periodicEndMillis stays 0.
			SimpleDateFormat sdfr = new SimpleDateFormat("EEE dd.MM.yyyy");
			String text = sdfr.format(currentTimestamp);
			editStartDate.setText(text);
			editEndDate.setText(text);

			// The saved repeat text is parsed into the same keys the Ok handler writes, so each
			// case below mirrors one branch there.
			hashMap = ReminderParser.parse(reminderText);
			if ((hashMap!=null)&&(hashMap.size()>0))
			{
				int reminderType = StringUtils.parseInt(hashMap.get("type"), -1);
				// When isValidType rejects the type, the rule controls keep their defaults. The
				// time and dates below are still read.
				if (ReminderParser.isValidType(reminderType))
				{
					switch (reminderType)
					{
						case 0:                                                                  // ежедневно
						{
							String day = hashMap.get("day");
							if (day!=null)
							{
								// A workday code or a positive interval selects the daily block.
								// Any other day value leaves the defaults.
								if (day.equals(dnsWorkday))
								{
									// Setting the type spinner fires its listener, which shows the
									// matching rule block.
									spinner.setSelection(0);
									rbDailyWorkday.setChecked(true);
									rbDaily.setChecked(false);
								}
								else
								{
									int i = StringUtils.parseInt(day, -1);
									if (i>0)
									{
										spinner.setSelection(0);
										rbDailyWorkday.setChecked(false);
										rbDaily.setChecked(true);
										rbDailyValue.setText(day);
									}
								}
							}
							break;
						}

						case 1:                                                                  // еженедельно
						{
							String strValue = hashMap.get("week_index");
							int value;
							// week_index must be a positive number and days must be present.
							// Otherwise the break leaves the weekly defaults in place.
							if ((strValue==null)||((value=StringUtils.parseInt(strValue, -1))<=0))
							{
								break;
							}
							String strDays = hashMap.get("days");
							if (strDays==null)
							{
								break;
							}
							boolean m = false, tu = false, w = false, th = false, f = false, sa = false, su = false;
							// "all;" checks every day. Otherwise each code is looked up among the
							// ';'-separated tokens, so "m;f;" checks Monday and Friday.
							if (strDays.equals("all;"))
							{
								m = true; tu = true; w = true; th = true; f = true; sa = true; su = true;
							}
							else
							{
								String[] tokensW = strDays.split(";");
								if ((tokensW!=null)&&(tokensW.length>0))
								{
									ArrayList<String> stringArrayList = new ArrayList<String>(Arrays.asList(tokensW));
									m = stringArrayList.contains("m");
									tu = stringArrayList.contains("tu");
									w = stringArrayList.contains("w");
									th = stringArrayList.contains("th");
									f = stringArrayList.contains("f");
									sa = stringArrayList.contains("sa");
									su = stringArrayList.contains("su");
								}
							}
							int daysSelected = 0;
							if (m) daysSelected++;
							if (tu) daysSelected++;
							if (w) daysSelected++;
							if (th) daysSelected++;
							if (f) daysSelected++;
							if (sa) daysSelected++;
							if (su) daysSelected++;
							// The weekly values are applied only when at least one day code was
							// recognised.
							if (daysSelected>0)
							{
								spinner.setSelection(1);
								rbWeeklyValueEditText.setText(strValue);
								cbNumber.setChecked(m);
								cbTu.setChecked(tu);
								cbW.setChecked(w);
								cbTh.setChecked(th);
								cbF.setChecked(f);
								cbSA.setChecked(sa);
								cbSU.setChecked(su);
							}
							break;
						}

						case 2:                                                                  // ежемесячно
						{
							int month = StringUtils.parseInt(hashMap.get("month_index"), -1);
							// Monthly data needs a positive interval. A day from 1 to 31 selects
							// the day-of-month variant. Otherwise, an ordinal from 0 to 4 with a
							// weekday that parseWeekday accepts selects the weekday variant.
							if (month>0)
							{
								int day = StringUtils.parseInt(hashMap.get("month_day_index"), -1);
								if ((day>0)&&(day<=31))
								{
									spinner.setSelection(2);
									rbDailyEvery.setChecked(true);
									rbDailyEveryWeekday.setChecked(false);
									numberDailyEveryEditText.setText(String.valueOf(day));
									monthNumberDailyEveryEditText.setText(String.valueOf(month));
								}
								else
								{
									int index = StringUtils.parseInt(hashMap.get("weekday_index"), -1);
									if ((index>=0)&&(index<=4))
									{
										int weekday = ReminderParser.parseWeekday(hashMap.get("weekday"));
										if (weekday>=0)
										{
											spinner.setSelection(2);
											rbDailyEvery.setChecked(false);
											rbDailyEveryWeekday.setChecked(true);
											monthlyWeekdayNumberDailyEveryEditText.setText(String.valueOf(month));
											monthlyEveryDayWeekdaySpinner.setSelection(index);
											monthlyEveryDayWeekdaySpinnerWeekdayNumberName.setSelection(weekday);
										}
									}
								}
							}
							break;
						}

						case 3:                                                                  // ежегодно
						{
							int month = StringUtils.parseInt(hashMap.get("month_index"), -1);
							// The yearly month must be 0-11. A day from 1 to 31 is also checked
							// against ReminderParser.daysInMonth for that month. A day that fails
							// that check leaves the defaults and does not fall back to the weekday
							// variant.
							if ((month>=0)&&(month<=11))
							{
								int day = StringUtils.parseInt(hashMap.get("month_day"), -1);
								if ((day>=1)&&(day<=31))
								{
									if (day<=ReminderParser.daysInMonth[month])
									{
										spinner.setSelection(3);
										rbYearlyMonthNumber.setChecked(true);
										rbYearlyWeekdayNumber.setChecked(false);
										daysEditTextYearly.setText(String.valueOf(day));
										yearlytMonthSpinner.setSelection(month);
									}
								}
								else
								{
									int index = StringUtils.parseInt(hashMap.get("weekday_index"), -1);
									if ((index>=0)&&(index<=4))
									{
										int weekday = ReminderParser.parseWeekday(hashMap.get("weekday"));
										if (weekday>=0)
										{
											spinner.setSelection(3);
											rbYearlyMonthNumber.setChecked(false);
											rbYearlyWeekdayNumber.setChecked(true);
											yearlytWeekdayNumberSpinner.setSelection(index);
											yearlytWeekdayNameNumberSpinner.setSelection(weekday);
											yearlytWeekdayNumberMonthsSpinner.setSelection(month);
										}
									}
								}
							}
							break;
						}
					}
				}

				// Invalid or unreadable saved hours (outside 0-23) or minutes (outside 0-59) fall
				// back to the configured start time.
				int hours = StringUtils.parseInt(hashMap.get("hours_start"), -1);
				int defaultHours = getDefaultStartHour();
				if ((hours<0)||(hours>=24)) hours = defaultHours;
				int minutes = StringUtils.parseInt(hashMap.get("minutes_start"), -1);
				int defaultMinutes = getDefaultStartMinute();
				if ((minutes<0)||(minutes>=60)) minutes = defaultMinutes;

				timePeriodicEdit.setText(String.format("%02d:%02d", hours, minutes));
				// Positive saved dates replace today's start date and the empty end date.
				long dBegin = StringUtils.parseLong(hashMap.get("date_begin"), 0);
				if (dBegin>0)
				{
					periodicStartMillis = dBegin;
					editStartDate.setText(sdfr.format(dBegin));
				}
				long dEnd = StringUtils.parseLong(hashMap.get("date_end"), 0);
				if (dEnd>0)
				{
					periodicEndMillis = dEnd;
					editEndDate.setText(sdfr.format(dEnd));
				}
				// The end checkbox and end-date controls are enabled exactly when an end date was
				// saved.
				cbNeverEnds.setChecked(dEnd>0);
				editEndDate.setEnabled(dEnd>0);
				periodicEndDateImg.setEnabled(dEnd>0);
			}
		}
		// Delete is offered when a one-time reminder exists or when ReminderParser reports a
		// periodic one in the saved data. The dummy layout follows the same visibility.
		boolean deleteAllowed = (reminderTimeSeconds>0)||(ReminderParser.hasPeriodicReminder(hashMap));
		buttonDelete.setVisibility(deleteAllowed ? View.VISIBLE : View.GONE);
		LinearLayout linearLayoutDummy = (LinearLayout)dialogView.findViewById(R.id.markSetReminderDialogBtnDeleteDummyLayout);
		if (linearLayoutDummy!=null)
		{
			linearLayoutDummy.setVisibility(deleteAllowed ? View.VISIBLE : View.GONE);
		}

		// When only a periodic reminder exists, the dialog opens on the periodic tab.
		if (deleteAllowed&&(reminderTimeSeconds<=0))
		{
			tabOneTimeLayout.setBackgroundResource(R.drawable.reminder_tab_inactive_bg);
			tabPeriodicLayout.setBackgroundResource(R.drawable.reminder_tab_chosen_bg);
			tabOneTime.setVisibility(View.GONE);
			tabPeriodic.setVisibility(View.VISIBLE);
		}

		// Создаем и показываем диалог
		// При закрытии диалога (в том числе нажатием вне его) сообщаем об отмене
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				// A dismissal with no result reported yet gives flag 2, including the back key and
				// a touch outside the dialog.
				if ((callback!=null)&&!resultReported[0])
				{
					callback.onResult(2, 0, null);
				}
				// The keyboard is hidden on every dismissal, whatever closed the dialog.
				BaseActivity.hideKeyboard(baseActivity, timeEdit);
			}
		});
		// A transparent window background leaves only the layout's own nine-patch pieces visible.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Setup is complete. From here on, the listeners attached above handle the user's input.
		dialog.show();
	}

}
