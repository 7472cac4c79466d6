/*
 * Shows one other user's current mark (a color plus text), their reminder (a time plus notes) and
 * a history list of both, for the user named by the element key in the fragment's bundle.
 * onCreateView inflates and caches the layout once, and initViews binds the views, opens the two
 * parameter stores, parses the key into objectId, creates the controllers and then refreshes the
 * mark, the reminder and the history. onResume, and handleMessage with what 66, run the same
 * refresh helpers again. Tapping either caption starts a separate activity with objectID, and the
 * result shows up through those refreshes.
 */
package app.contacts;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.adapters.ReminderHistoryAdapter;
import app.adapters.ReminderHistoryItem;

import app.contacts.ui.AnimatorRegistry;
import app.contacts.ui.AttentionOnController;
import app.contacts.ui.BundleUtils;
import app.contacts.ui.DrawableUtils;
import app.contacts.ui.ListStyles;
import app.contacts.ui.ReminderController;
import app.contacts.ui.ResourceUtils;
import app.contacts.ui.ViewUtils;

import contacts.AttachmentBase;
import contacts.ContactRepository;
import elements.UserElement;

import database.CommandQueue;
import database.CommandTypes.MessageQueryBuilder;

import params.ParamStore;
import params.ParamStore.ParamMap;

import text.StringUtils;
import text.StringUtils.Tokenizer;

import log.ActionCodes;
import log.DebugLog;
import log.DebugLog.IdPair;

import java.util.ArrayList;
import java.util.List;

import ru.talvovan.app_288000025707.BaseActivity;
import ru.talvovan.app_288000025707.OneAttOnActivity;
import ru.talvovan.app_288000025707.OneReminderActivity;
import ru.talvovan.app_288000025707.R;

//Фраагмент для отображения напоминаний-оповещений-записей в истории аторизованному
//пользователю о другом пользователе
public class OtherUserMessagesFragment extends BaseFragment
implements View.OnClickListener
{
	//в эти переменные мы загрузим значения из полученного Bundle при настройке фрагмента
	private int objectId = -1;
	/**
	 * Looked up from ContactRepository by objectId with category 2, so it may be null. It is read
	 * only for its unread count of kind 3 in updateReminder.
	 */
	private UserElement element = null;
	/**
	 * Makes initViews run once per inflated view. onCreateView clears it only when it inflates a
	 * new layout.
	 */
	private boolean initialized = false;
	//список, содержащий данные по галочкам и напоминаниям об этом пользователе
	private List<ReminderHistoryItem> historyItems;
	//адаптер, с помощью которого мы выводим в listview записи из списка historyItems
	private ReminderHistoryAdapter historyAdapter;
	
    /**
     * Both stores are opened in initViews, under code(3, 37) for marks and code(3, 36) for
     * reminders. Entries are keyed by objectId as a string, and reminder notes sit under "xmsg"
     * plus the id.
     */
    private ParamMap attentionOnStore;
    private ParamMap reminderStore;
    private AttentionOnController attentionOnController;
    private ReminderController reminderController;
	
	//далее - UI элементы данного фрагмента
	private LinearLayout marksLayout , 
					     attentionOnCaptionLayout,
					     reminderCaptionLayout,
					     historyLayout;
	private ImageView attentionOnImage, attentionOnDropdown, 
					  reminderImage, reminderDropdown, 
					  reminderCancelButton;
	private TextView attentionOnText, reminderTimeText, realReminderText, defaultReminderText;
	private LinearLayout realReminderLayout;
	private ListView historyList;
	
	/**
	 * Must run before setAttentionOnState, which dereferences the controller without a null check.
	 * The cast requires the host activity to be a BaseActivity.
	 */
	private void ensureAttentionOnController()
	{
		if (attentionOnController == null)
		{
    		attentionOnController = new AttentionOnController((BaseActivity)getActivity());
    		attentionOnController.bindViews
    		(
    				null, null, null, null, null, null, null
    		);
		}
	}
	
	/**
	 * The target (objectId, category 2) is set only when the controller is created, so objectId
	 * must already be parsed; initViews calls this after parsing the bundle.
	 */
	private void ensureReminderController()
	{
    	if (reminderController == null)
    	{
    		reminderController = new ReminderController((BaseActivity)getActivity());
    		reminderController.bindViews
    		(
    				null, null, null, null, null, null, null, null
    		);
    		reminderController.setTarget
			(
					objectId, 2
			);
    	}
	}
	
	/**
	 * The stored value is read as a color token before ';' and escaped text after it. A missing
	 * entry gives "", the color then parses to the default 0, and the cleared state is shown.
	 */
	private void updateAttentionOn()
	{
        String s = attentionOnStore.getString(String.valueOf(objectId), "");
	    Tokenizer toks = new Tokenizer(s);
	    String color = toks.nextToken(";");
	    String text = StringUtils.unescape(toks.remainder());
		setAttentionOnState(StringUtils.parseInt(color, 0), text);
		// After the state changes, the caption is re-laid out and its msg_bg_in nine-patch
		// background is set again.
		if (attentionOnCaptionLayout != null)
		{
			attentionOnCaptionLayout.invalidate();
			attentionOnCaptionLayout.requestLayout();
			NinePatchDrawable ndrawable = (NinePatchDrawable)ResourceUtils.getDrawable(getContext(), R.drawable.msg_bg_in);
			DrawableUtils.setBackground(attentionOnCaptionLayout, ndrawable);
		}
	}
	
	/**
	 * The reminder time is stored under the plain id and the escaped notes under "xmsg" plus the
	 * id. The alarm image is registered for animation slot 111 as active only while the element
	 * has unread items of kind 3.
	 */
	private void updateReminder()
	{
        String s = reminderStore.getString(String.valueOf(objectId), "");
        String notes = StringUtils.unescape(reminderStore.getString("xmsg" + String.valueOf(objectId), ""));
		if ((element != null) && (element.getUnreadCount(3) > 0))
		{
			if ((element.getUnreadCount(3)) > 0)
			{
				if (AnimatorRegistry.registerTarget(111, 
						 reminderImage, true, "userReminderAlarm", this) >= 0)
				{
					BaseActivity.animateShow(reminderImage);
				}
			}
		} else
		{
			// When registration as inactive returns 0, pivot and rotation are reset to 0, so the
			// bell is left upright.
			int alarmResult = AnimatorRegistry.registerTarget(111, 
					 reminderImage, false, "userReminderAlarm", this);
			if (alarmResult == 0)
			{
				reminderImage.setPivotX(0);
				reminderImage.setPivotY(0);
				reminderImage.setRotation(0);
			}
		}
		// A missing or unparsable time parses to 0 before the local-time conversion.
		// setReminderState treats any value of 0 or less as no reminder.
		long time = DebugLog.toLocalTime(StringUtils.parseLong(s, 0));
		setReminderState(time, notes);
		if (reminderCaptionLayout != null)
		{
			reminderCaptionLayout.invalidate();
			reminderCaptionLayout.requestLayout();
			NinePatchDrawable ndrawable = (NinePatchDrawable)ResourceUtils.getDrawable(getContext(), R.drawable.msg_bg_in);
			DrawableUtils.setBackground(reminderCaptionLayout, ndrawable);
		}
	}
	
	/**
	 * A color above 0 means a mark exists: the controller gets subtype 37, the image is tinted
	 * with colorFor(color) at 0.75, and the text is shown. Otherwise the controller is reset with
	 * color 0 and empty text, and the caption prompts the user to create a mark.
	 */
	private void setAttentionOnState(int color, String text)
	{
		AttentionOnController controller = attentionOnController;
		int oID = objectId;
		if (color > 0)
		{
		    controller.setState(37, oID, color, text, false);
		    showView(attentionOnImage);
		    attentionOnController.applyColor(
		    		attentionOnImage, AttentionOnController.colorFor(color), 0.75f
		    );
			attentionOnText.setText(text);
		} else
		{
			controller.setState(37, oID, 0, "" , false);
            attentionOnText.setText("Создать пометку");
            attentionOnImage.setVisibility(View.GONE);
		}
	}
	
	/**
	 * A time above 0 hides the default caption and shows the formatted time and notes. Otherwise
	 * the image, notes, reminder layout and cancel button are hidden and only the default caption
	 * stays.
	 */
	private void setReminderState(long time, String notes)
	{
		reminderController.setReminder(time, notes);
		if (time > 0) 
		{
			defaultReminderText.setVisibility(View.GONE);
			showView(realReminderLayout);
			showView(reminderImage);
			reminderTimeText.setText
			(  
				   StringUtils.formatDateTime(time)
			);
			showView(realReminderText);
			realReminderText.setText(notes);
		} else
		{
	         reminderImage.setVisibility(View.GONE);
	         realReminderText.setVisibility(View.GONE);
	         realReminderLayout.setVisibility(View.GONE);
	         reminderCancelButton.setVisibility(View.GONE);
	         defaultReminderText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Accepts null, and skips setVisibility when the view is already visible.
	 */
	private void showView(View vw)
	{
		if (vw != null && vw.getVisibility() != View.VISIBLE) vw.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Passes subtype 37 and the user id. The mark is edited in that activity, not in this
	 * fragment.
	 */
	private void openAttentionOnActivity()
	{
        Intent intent = new Intent(getActivity(), OneAttOnActivity.class );
        BundleUtils.putInt(
        	intent, "oosubtype", 37
        );  
        BundleUtils.putInt(
           	intent, "objectID", objectId
        );  
        BaseActivity.startActivityLogged(getActivity(), intent, "ouraf:showAttOnActivity");
	}
	
	
	/**
	 * Category 2 plus objectId identify the reminder target, matching the target given to
	 * reminderController.
	 */
	private void openReminderActivity()
	{
        Intent intent = new Intent(getActivity(), OneReminderActivity.class );
        BundleUtils.putInt(
        	intent, "objectCatID", 2
        );  
        BundleUtils.putInt(
           	intent, "objectID", objectId
        );  
        BaseActivity.startActivityLogged(getActivity(), intent, "ouraf:showReminderActivity");
	}
	
	/**
	 * Builds one history row per message of either type for this user. Cursor columns are read as
	 * 1 for the type, 2 for the time, 3 for the serialized parameters and 4 for the text.
	 */
	private void loadHistory()
	{
		// type - тип события : 
		// 0 - напоминание , 1 - пометка
		final List<ReminderHistoryItem> items = new ArrayList<ReminderHistoryItem>();
		//формируем список напоминаний и пометок, которые касаются этого пользователя
		int mtype_xalarm = ActionCodes.code(
			3, 
			36 
		);
		int mtype_xblackboard = ActionCodes.code(
				3, 
				37 
			);
		Cursor cursor = null;
        try 
        {
		    	cursor = CommandQueue.query(
			    		MessageQueryBuilder.forObject(
			    				objectId, mtype_xalarm, mtype_xblackboard 
			    		)
			    );
		    	if (cursor != null && 
		    	    cursor.getCount() > 0 &&
		    	    cursor.moveToFirst()
		    	   )
		    	{
		    		String htmlText;
		    		Tokenizer tz;
		    		do
		    		{
		    			int mtype = cursor.getInt(1);
	    				// Any message type other than the alarm code is treated as a mark (type
	    				// 1).
	    				int type = (mtype == mtype_xalarm) ? 0 : 1;
		    			long time = DebugLog.toLocalTime(cursor.getLong(2));
		    			String date = StringUtils.formatDateTime(time);
		    			// Each row gets a fresh map, loaded from its own parameter column, so
		    			// values never leak between rows.
		    			ParamMap prevParams = new ParamMap(0,0);
		    			prevParams.load(
		    				cursor.getString(3), 
		    				null
		    			);
		    			htmlText = cursor.getString(4);
		    			
		    			// The text is cut into chunks ending at '>', and the part after the first
		    			// '<' in a chunk is taken as an id. For example, with objectId 42 a chunk
		    			// "x<42" selects the parameter stored under "42"; a chunk with nothing
		    			// after '<' is skipped.
		    			tz = new Tokenizer(htmlText);
		    			boolean cancelled = false;
		    			String xtext = "", tk,
		    				   currAtt;
		    			int alNewDate, attOn = -1;
		    			
		    			while (!tz.isFinished())
		    			{
		    				tk = tz.nextToken(">");
		    				if (tk.length() > 0)
		    				{
		    					alNewDate = tk.indexOf("<");
		    					if (alNewDate >= 0)
		    					{
		    						tk = tk.substring(alNewDate + 1);
		    						if (tk.length() <= 0) continue;
		    						if (StringUtils.parseInt(tk, -1) == objectId)
		    	   					{
		    							currAtt = prevParams.getString(tk, "");
		    							// A missing parameter for this user counts as a
		    							// cancellation.
		    							cancelled = currAtt.length() == 0;
		    							if (!cancelled)
		    							{
		    								if (type == 0)
		    								{
		    									// A reminder value of 0 or one that won't parse
		    									// means cancelled. Any other value is formatted as
		    									// the reminder's local time.
		    									cancelled = StringUtils.parseLong(currAtt, 0) == 0;
		    									if (!cancelled)
		    									{
		    										tk = StringUtils.formatDateTime(DebugLog.toLocalTime(
		    												Long.valueOf(currAtt)));
		    										xtext = "Установлено напоминание на " + tk;
		    									}
		    									
		    								} else
		    								{
		    									// For a mark, the number before ';' is the flag
		    									// value. For example, "2;note" gives attOn 2, while
		    									// "0;note" marks the row cancelled and sets attOn
		    									// back to -1.
		    									Tokenizer tz_xatt = new Tokenizer(currAtt);
		    									attOn = tz_xatt.nextInt(";",0);
		    									if (attOn != 0) xtext = "Установлен флаг";
		    									else
		    									{
		    										cancelled = true;
		    										attOn = -1;
		    									}
		    								}
		    							}
		    	   					}
		    						
		    					} 
		    				}
		    			}
		    			
		    			// Cancellation overrides any earlier text. A row whose chunks never match
		    			// objectId keeps empty text and is not cancelled.
		    			if (cancelled)
		    			{
		    				xtext = (type == 0) ? "Снято напоминание" : "Снят флаг";
		    			}
		    			items.add
		    	   		(
		    	   				new ReminderHistoryItem
		    	   				(
		    	   						type, date, xtext, attOn, cancelled
		    	   				)
		    	   		);
		    		} while(cursor.moveToNext());
		    	}
        } finally
        {
	       	// The finally block closes the cursor even when the query or parsing throws.
	       	if (cursor != null) cursor.close();
        }
        // The adapter holds this same list instance, so the list is refilled in place on the UI
        // thread rather than reassigned.
        BaseActivity.runOnUi(getActivity(), 
		new Runnable()
		{
			@Override
			public void run()
			{
				historyItems.clear();
				historyItems.addAll(items);
				if (historyAdapter != null)
				{
					historyAdapter.notifyDataSetChanged();
				}
			}
		});
        // The history section is hidden whenever the query yields no rows.
        if (items.size() == 0) historyLayout.setVisibility(View.GONE);
        else historyLayout.setVisibility(View.VISIBLE);
	}
	
	private String contactGroupIconName(boolean right)
	{
		return String.format
		(
				"@drawable;vmg_contact_group%s",
				right ? "_right" : "_down"
		);
	}
	
	public void initViews(View rootView, Bundle savedInstanceState)
	{
		if (initialized) return;
		if (rootView == null) return;
		// The list is created before the adapter, which keeps this instance for its lifetime.
		this.historyItems = new ArrayList<ReminderHistoryItem>();
		attentionOnStore = ParamStore.open
		(
				ActionCodes.code
				(
					3, 37 
				)
		);
		reminderStore = ParamStore.open
		(
				ActionCodes.code
				(
					3, 36 
				)
		);
		//находим в xml-скелете лейауты, кнопки и пр
		marksLayout = (LinearLayout) rootView.
		findViewById(R.id.otherUserMarksLayout);
		attentionOnCaptionLayout = (LinearLayout) rootView.
		findViewById(R.id.otherUserAttentionOnLayoutCaption);
		
		reminderCaptionLayout = (LinearLayout) rootView.
		findViewById(R.id.otherUserReminderLayoutCaption);
		
		attentionOnDropdown = (ImageView) rootView.
		findViewById(R.id.otherUserRemindersAttentionOnDropdown);
		
		reminderDropdown = (ImageView) rootView.
		findViewById(R.id.otherUserRemindersReminderDropdown);
		
		reminderCancelButton = (ImageView) rootView.
		findViewById(R.id.otherUserRemindersCancelBtn);
		
		attentionOnImage = (ImageView) rootView.
		findViewById(R.id.otherUserRemindersAttentionOnImg);
		
		attentionOnText = (TextView) rootView.
		findViewById(R.id.otherUserRemindersAttentionOnText);
		ViewUtils.applyTypeface( 
		    attentionOnText
        );
		
		reminderImage = (ImageView) rootView.
		findViewById(R.id.otherUserRemindersReminderImg);
		
		reminderTimeText = (TextView) rootView.
		findViewById(R.id.otherUserRemindersReminderTimeText);			
		ViewUtils.applyTypeface(reminderTimeText);
		
		realReminderText = (TextView) rootView.
		findViewById(R.id.otherUserReminderLayoutRealReminderText);		
		ViewUtils.applyTypeface(realReminderText);
		
		defaultReminderText = (TextView) rootView.
		findViewById(R.id.otherUserReminderLayoutCaptionDefText);
		ViewUtils.applyTypeface(defaultReminderText);
		
		realReminderLayout = (LinearLayout) rootView.
		findViewById(R.id.otherUserReminderLayoutCaptionRealReminderLayout);
		//обработчики для кликов
            attentionOnCaptionLayout.setOnClickListener(this);
            reminderCaptionLayout.setOnClickListener(this);
		historyLayout = (LinearLayout) rootView.findViewById(R.id.otherUserRemindersHistoryLayout);
		historyList = (ListView) rootView.findViewById(R.id.otherUserRemindersHistoryListView);
		// Transcript mode is off, so new rows do not scroll the list to the bottom.
		historyList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
		this.historyAdapter = new ReminderHistoryAdapter
		(
				getActivity() , 
				this.historyItems
		);
		historyList.setAdapter(historyAdapter);
		historyList.setDivider(null);
		ListStyles.apply(historyList, this.getActivity(), true);
		//обнуляем перед использованием
		objectId = -1;
		element = null;
		Bundle activityIntenttData = 
			this.orDefaultArgs(savedInstanceState);
		IdPair oek;
		if (activityIntenttData != null)
		{
				oek = AttachmentBase.parseElementKey
				(
					BundleUtils.getString(
					   activityIntenttData,
					   "bundle_param_element" , 
					   ""
					)
				);
				// Only a key whose first part is 2, the category used for users throughout this
				// class, sets objectId; any other key leaves it at -1.
				if (oek.first == 2)
				{
					objectId = oek.second;
				} else
				{
					objectId = -1;
				}
		} else
		{
			objectId = -1;
		}
		element = (UserElement) ContactRepository.findElement(objectId, 2);
		//устанавливаем изображения
		reminderImage.setImageDrawable
		(
				ResourceUtils.getNamedDrawable("@drawable;vmg_alarm")
		);
		attentionOnDropdown.setImageDrawable
		(
				ResourceUtils.getNamedDrawable(contactGroupIconName(false))
		);
		reminderDropdown.setImageDrawable
		(
				ResourceUtils.getNamedDrawable(contactGroupIconName(false))
		);
		//инициализируем контроллеры выбора напоминаниий и пометок, если это необходимо
		ensureAttentionOnController();
		ensureReminderController();
		updateAttentionOn();
		updateReminder();
		loadHistory();
		this.initialized = true;
	}
	@Override
	public void onPause()
	{
	    super.onPause();
	}
	
	/**
	 * Refreshes everything on return, since edits happen in the activities started from the
	 * captions, then passes the fragment tag to the string callback.
	 */
	@Override
	public void onResume()
	{ 	
	    super.onResume();
	    updateAttentionOn();
	    updateReminder();
	    loadHistory();
	    notifyStringCallback(getTag());
	}
	
	@Override
	public void onStart()
	{	
	    super.onStart();
	    notifyStringCallback(getTag());
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}
	
	/**
	 * Writes the key in the same format initViews parses, so a recreated fragment restores
	 * objectId. Any exception is ignored.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		if (outState == null) return;
		try
		{
		    BundleUtils.putString(outState, "bundle_param_element", AttachmentBase.formatElementKey(2, objectId));
		} catch(Exception ex)
		{
		}
	}
	
	/**
	 * For objectId 42, this yields the class label, '>', and formatElementKey(2, 42).
	 */
	@Override
	public String describeSelf()
	{
		return String.format
		(
				"OtherUserMessagesFragment>%s",
				AttachmentBase.formatElementKey(2, objectId)
		);
	}
	
	
	/**
	 * For what 66, arg1 37 reloads the history and the mark, and arg1 36 reloads the history and
	 * the reminder. Other values do nothing, and the method always returns false.
	 */
	@Override
    public boolean handleMessage(Message msg)
    {
		switch(msg.what)
		{
		case 66:
			switch(msg.arg1)
			{
			case 37:
				loadHistory();
				updateAttentionOn();
				break;
			case 36: 
				loadHistory();
				updateReminder();
				break;
			}
			break;
		}
		return false;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The inner call, with the '>' label, runs first, and its result becomes the outer call's
		// second argument.
		DebugLog.logTiming("OURAF.onActivityCreated<",
		DebugLog.logTiming("OURAF.onActivityCreated>",
				0L));
	}
	
	
	/**
	 * Dispatches on view id. The two caption layouts open their editing activities, and the other
	 * ids act through the controllers.
	 */
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.oneReminderBtnSave:
			reminderController.saveReminder();
			break;
		case R.id.oneReminderBtnDelete:
			reminderController.deleteReminder();
			break;
		case R.id.attentionOnBtnSet:
			attentionOnController.setMark();
			break;
		case R.id.attentionOnBtnRemove:
			attentionOnController.removeMark();
			break;
		case R.id.otherUserAttentionOnLayoutCaption:
			openAttentionOnActivity();
			break;
		case R.id.otherUserReminderLayoutCaption: 
			openReminderActivity();
			break;
		}
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) 
	{
        super.onConfigurationChanged(newConfig);
    }
	
	/**
	 * The layout is inflated once and cached. Later calls only detach the cached view from its old
	 * parent, so initViews is not run again and the view state persists.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	if (getCachedView() == null)
        {   
        	View ans = inflater.inflate
    		(R.layout.other_user_reminder_fragment_layout , container, false);
        	initialized = false;
        	setCachedView(ans);
        	initViews(ans, savedInstanceState);
	    } else
	    {
        	 removeViewFromParent();
        }
        return getCachedView();
    }
}
