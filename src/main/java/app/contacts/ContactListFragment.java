/*
 * Shows the contact list as an expandable list of groups and their members. A ContactCache is
 * copied into the contacts list, and that list is handed to the ContactsAdapter. Handler messages
 * drive the updates: some rebuild the list through refreshContacts, some only notify the adapter
 * through refreshVisibleItems, and others redraw the alarms or important-notifications banners.
 * Group rows open a context menu built by showGroupMenu, and user rows open one built by
 * UserMenuListener. Pending move and delete events are kept in static soft references so the later
 * result message can be matched. The expanded state of each group is saved to IniPreferences as a
 * string and restored across pause, resume and reloads.
 */
package app.contacts;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.adapters.ContactsAdapter;
import holders.BadgeHolder;
import contacts.AttachmentBase;
import contacts.ContactActions;
import contacts.ContactCache;
import contacts.ContactRepository;
import elements.UserElement;
import elements.UserElement.ContactGroupDetails;
import core.ContactEvent;
import log.DebugLog;
import access.AccessRights;
import database.CommandQueue;
import data.Schema;
import app.panels.ElementTabsController;
import app.panels.ScreenMetrics;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import app.contacts.ui.AlarmsHelper;
import app.contacts.ui.AnimatorRegistry;
import app.contacts.ui.AppLog;
import app.contacts.ui.BundleUtils;
import app.contacts.ui.ContactChangeNotifier;
import app.contacts.ui.ContextMenu;
import app.contacts.ui.ContextMenu.MenuItem2;
import helpers.DialogFactory;
import app.contacts.ui.DrawableUtils;
import app.contacts.ui.FeatureFlags;
import app.contacts.ui.GroupDialogs;
import app.contacts.ui.IniPreferences;
import app.contacts.ui.ListPositions;
import app.contacts.ui.ResourceUtils;
import app.contacts.ui.ViewUtils;

import ru.talvovan.app_288000025707.BaseActivity;
import ru.talvovan.app_288000025707.TalvovanNotificationsActivity;
import ru.talvovan.app_288000025707.ContactsMainMenuActivity;
import ru.talvovan.app_288000025707.R;
import ru.talvovan.app_288000025707.UsersCatalogActivity;

import util.NotificationText;
import text.StringUtils;

/**
 * Implements View.OnClickListener only for the contactlistButtonTest button, which initViews wires
 * up when the layout has it.
 */
public class ContactListFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Read from the "tab_name" argument or from saved state, and passed to reportTabEvent on
	 * create, start and resume.
	 */
	private String tabName;
	
	/**
	 * Created lazily in invalidateContactsCache. Each invalidation copies its items into contacts.
	 */
	private ContactCache contactCache;
	private ContactsAdapter contactsAdapter; 
	private ExpandableListView contactsView;
	/**
	 * The list instance passed to ContactsAdapter. invalidateContactsCache clears and refills it
	 * in place, and showGroupMenu and the long-click handler index into it by group position.
	 */
	private ArrayList<AttachmentBase> contacts = new ArrayList<>();

	private LinearLayout preloaderLayout;
	private ImageView preloaderImage;

	private LinearLayout alarmsLayout;
	private TextView alarmCaption;
	private ImageView alarmImage;

	private RelativeLayout alarmAnimationLayout;
	/**
	 * Returned by AlarmsHelper.update and passed back to it on the next call.
	 */
	private BadgeHolder alarmBlinker;
	private TextView alarmCountText;

	private LinearLayout talvovanNotificationsLayout;
	private ImageView talvovanNotificationsImage;
	private TextView talvovanNotificationsCaption;

	private RelativeLayout talvovanNotificationsAnimationLayout;
	/**
	 * Created on the first updateTalvovanNotifications call that finds all banner views bound; its
	 * fields are rebound on every later call.
	 */
	private BadgeHolder talvovanNotificationsBlinker;
	private TextView talvovanNotificationsCountText;

	/**
	 * Static, so it is shared by all instances. showNoteToast dismisses whatever dialog is held
	 * here before building a new one, and the dialog's buttons and dismiss listener set it back to
	 * null.
	 */
	private static Dialog liveMessageDialog;

    /**
     * Each field holds the pending ContactEvent of the last action of its kind, and case 15 of
     * handleMessage compares incoming events against them. Because these are soft references, the
     * collector may clear them, and the result message then no longer matches.
     */
    static SoftReference<ContactEvent> movedContactRef;
    static SoftReference<ContactEvent> deletedContactRef;
    private static SoftReference<ContactEvent> movedGroupRef;
    static SoftReference<ContactEvent> deletedGroupRef;

	/**
	 * Stops initViews from running twice on the same cached view. onCreateView resets it to false
	 * before inflating a fresh view.
	 */
	private boolean viewCreated = false;

	/**
	 * Показать меню по "угловой кнопке" у заголовка группы контактов. 
	 * @param group - контактная группа
	 */
	private boolean showGroupMenu(final AttachmentBase group, View parentView) {
	
		// Returns false and shows nothing when there is no anchor view, when the group id is
		// -1000, or when the group is not in contacts; it returns true once the menu is shown.
		if(parentView==null) {
			return false;
		}

		int groupId = group.getElementId();

		if(groupId == -1000) {
			return false;
		}

		// indexOf compares with equals, so the group must be, or equal, an element of contacts.
		// Its position decides which move actions are offered.
		int index=contacts.indexOf(group);
		
		if(index<0) {
			return false;
		}
		
		boolean needDivider;
		
		// move item
		
		needDivider = index != 0;
		
		// Upward moves need index 2 or more, so index 1 can only go down, and index 0 gets no move
		// section at all because needDivider is false there. For example, index 2 of 5 offers both
		// upward items. Both downward flags use the same ListPositions check.
		boolean canMoveToTop = index > 1;
		boolean canMoveHigher = index > 1;
		boolean canMoveLower = ListPositions.canMoveLower(index, contacts.size());
		boolean canMoveToBottom = ListPositions.canMoveLower(index, contacts.size());
		
		// The move submenu appears only for groups past index 0 that have at least one allowed
		// direction.
		if(needDivider) {
			needDivider = canMoveToTop || canMoveHigher || canMoveLower || canMoveToBottom;
		}

		ArrayList<MenuItem2> menuList = new ArrayList<>();

		// === groupInfo ===
		
		boolean afterInfo = false;

		// For a ContactGroupItem, linkedEntry drives the info, channel, marks and files items. An
		// entry whose linked id and element id are both zero or below counts as absent, and none
		// of those items are added.
		AttachmentBase confInfo = null;

        if (group instanceof AttachmentBase.ContactGroupItem) {
        	confInfo = ((AttachmentBase.ContactGroupItem) group).linkedEntry;

        	if(confInfo!=null) {
        		if(confInfo.getLinkedId()<=0&&confInfo.getElementId()<=0) {
        			confInfo=null;
        		}
        	}
        }
		
        if(confInfo!=null) {

            final AttachmentBase info = confInfo;

            String confName = ElementTabsController.getElementTitle(confInfo);

			// Records that an info section was added, so the next item (move or rename) opens a
			// new section instead of continuing.
			afterInfo = true;

	        menuList.add(new MenuItem2("@drawable;vmg_empty;vmg_context_menu_info", String.format("Информация о %s", confName), new View.OnClickListener() {
	        	@Override public void onClick(View view) {
	        		if(info==null) {
	        			return;
	        		}

	        		ContactsMainMenuActivity mainMenu = (ContactsMainMenuActivity)getActivity();

	        		BaseActivity.showElementInfo(mainMenu, info);
	        	}
	        }));
	        
	        menuList.add(new MenuItem2("@drawable;vmg_empty;vmg_forums_white", String.format("Канал %s", confName), new View.OnClickListener() {
	        	@Override public void onClick(View view) {
	        		if(info==null) {
	        			return;
	        		}

	        		ContactsMainMenuActivity mainMenu = (ContactsMainMenuActivity)getActivity();

	        		BaseActivity.openChannel(mainMenu, info);
	        	}
	        }));

	        menuList.add(new MenuItem2("@drawable;vmg_empty;vmg_main_menu_item_marks_group", String.format("Пометки к %s", confName), new View.OnClickListener() {
	        	@Override public void onClick(View view) {
	        		if(info==null) {
	        			return;
	        		}

	        		ContactsMainMenuActivity mainMenu = (ContactsMainMenuActivity)getActivity();

	        		BaseActivity.showMarks(mainMenu, info, false);
	        	}
	        }));

			// The files item is added only when public files are enabled, and it always starts its
			// own menu section.
			if (FeatureFlags.isPublicFilesEnabled()) {
				MenuItem2 filesItem = new MenuItem2("@drawable;vmg_empty;vmg_context_menu_common_files_lowered", String.format("Файлы %s", confName), new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (info == null) {
							return;
						}

						ContactsMainMenuActivity mainMenu = (ContactsMainMenuActivity) getActivity();

						BaseActivity.openFiles(mainMenu, info, 1, null, null);
					}
				});

				filesItem.newSection = true;
				filesItem.sameSection = false;

				menuList.add(filesItem);
			}
		}
		
		// следующий пункт продолжает текущую секцию меню
		boolean continueSection = !afterInfo;
		
		// === moveGroup ===
		
		if(needDivider) {
			
	        // Holds only the allowed directions. moveItem shows it as a nested menu anchored at
	        // the tapped row.
	        final ArrayList<MenuItem2> subMenuList = new ArrayList<>();

	        if (canMoveToTop) {
	        	boolean ableToMove = canMoveToTop;
		        subMenuList.add(new MenuItem2("@drawable;vmg_empty", StringUtils.getString(R.string.action_move_item_to_list_start), new View.OnClickListener() {
		        	@Override public void onClick(View view) {
		            	if(group==null) {
		            		return;
		            	}
		            	
		            	if(!ableToMove) {
		            		return;
		            	}

						// The two booleans select the move. The items pass them as (true,true) to
						// the top, (true,false) one higher, (false,false) one lower and
						// (false,true) to the bottom.
						ContactEvent pending = ContactActions.moveGroup(group, true, true, getMainHandler(), null);

						if (pending != null) {
							// Stored so that handleMessage case 15 can recognise the result. A
							// null return leaves the previous reference in place.
							movedGroupRef = new SoftReference<>(pending);
						}
		        	}
		        }));
	        }
	        if (canMoveHigher) {
	        	boolean ableToMove = canMoveHigher;
		        subMenuList.add(new MenuItem2("@drawable;vmg_empty", StringUtils.getString(R.string.action_move_item_in_list_higher), new View.OnClickListener() {
		        	@Override public void onClick(View view) {
		            	if(group==null) {
		            		return;
		            	}

		            	if(!ableToMove) {
		            		return;
		            	}

						ContactEvent pending = ContactActions.moveGroup(group, true, false, getMainHandler(), null);

						if (pending != null) {
							movedGroupRef = new SoftReference<>(pending);
						}
		        	}
		        }));
	        }
	        if (canMoveLower) {
	        	boolean ableToMove = canMoveLower;
		        subMenuList.add(new MenuItem2("@drawable;vmg_empty", StringUtils.getString(R.string.action_move_item_in_list_lower), new View.OnClickListener() {
		        	@Override public void onClick(View view) {
		            	if(group==null) {
		            		return;
		            	}

		            	if(!ableToMove) {
		            		return;
		            	}

						ContactEvent pending = ContactActions.moveGroup(group, false, false, getMainHandler(), null);

						if (pending != null) {
							movedGroupRef = new SoftReference<>(pending);
						}
		        	}
		        }));
	        }
	        if (canMoveToBottom) {
	        	boolean ableToMove = canMoveToBottom;
		        subMenuList.add(new MenuItem2("@drawable;vmg_empty", StringUtils.getString(R.string.action_move_item_to_list_end), new View.OnClickListener() {
		        	@Override public void onClick(View view) {
		            	if(group==null) {
		            		return;
		            	}

		            	if(!ableToMove) {
		            		return;
		            	}

						ContactEvent pending = ContactActions.moveGroup(group, false, true, getMainHandler(), null);

						if (pending != null) {
							movedGroupRef = new SoftReference<>(pending);
						}
		        	}
		        }));
	        }

	        MenuItem2 moveItem = new MenuItem2("@drawable;vmg_empty", StringUtils.getString(R.string.action_move_contacts_group_in_list), false, false, true, false, false, false, new View.OnClickListener() {
	        	@Override public void onClick(View view) {
	            	if(group==null) {
	            		return;
	            	}
	            	
	            	if(view==null) {
	            		return;
	            	}
	            	
	            	// A click may come from a child of the menu row, so the parent is used as the
	            	// anchor unless the view is contextMenuItemLayoutTotalLayout itself.
	            	LinearLayout aView = (LinearLayout)(view.getId()!=R.id.contextMenuItemLayoutTotalLayout ? view.getParent() : view);
	            	
					BaseActivity mainActivity = getMainActivity();

					Point realSize = mainActivity.getScreenSize();

					// Same sizing as the top-level menu below, but the last flag is true for this
					// nested menu.
					ContextMenu.show(subMenuList, mainActivity, aView, realSize.x, realSize.y, mainActivity.getTopInset(), mainActivity.getBottomInset(), true);
	        	}
	        });

	        // Starts a new section only when no info section came before it. Afterwards
	        // continueSection is true, so rename joins the move section.
	        moveItem.newSection = !continueSection;
	        moveItem.sameSection = continueSection;
	        
	        menuList.add(moveItem);
	        
	        continueSection = true;
		}
		
		// === rename group ===
		
		MenuItem2 renameItem = new MenuItem2("@drawable;vmg_empty", StringUtils.getString(R.string.action_rename_contact_group_name), new View.OnClickListener() {
        	@Override public void onClick(View view) {
            	if(group==null) {
            		return;
            	}

				GroupDialogs.showRenameDialog(getMainActivity(), group, null);
        	}
        });
        
        // Rename joins the previous section if there is one; otherwise it opens a new section,
        // which happens when there is info but no move item.
        renameItem.sameSection = continueSection;
        renameItem.newSection = !continueSection;

        menuList.add(renameItem);
        
		// === add user ===
		
        MenuItem2 addUserItem = new MenuItem2("@drawable;vmg_empty", StringUtils.getString(R.string.action_add_user_contact_to_group_name), new View.OnClickListener() {
        	@Override public void onClick(View view) {
            	if(group==null) {
            		return;
            	}

				BaseActivity mainActivity = getMainActivity();
        		
				// Acts only when the activity is alive and is a ContactsMainMenuActivity;
				// otherwise the tap does nothing.
				if(BaseActivity.isAlive(mainActivity)) {
					
				    if (mainActivity instanceof ContactsMainMenuActivity) {
				    	final ContactsMainMenuActivity mainMenu = (ContactsMainMenuActivity) mainActivity;

				    	mainMenu.addUserToGroup(false, group);
				    }
				}
        	}
        });

        addUserItem.sameSection = true;
        addUserItem.newSection = false;

        menuList.add(addUserItem);

		// === delete ===
		
        MenuItem2 deleteItem = new MenuItem2("@drawable;vmg_empty;vmg_context_menu_delete", StringUtils.getString(R.string.action_delete_contacts_group_name), new DeleteGroupListener(this, group));
        
        // Delete goes through DeleteGroupListener, which asks for confirmation before
        // ContactActions is called.
        deleteItem.sameSection = true;
        deleteItem.newSection = false;

        menuList.add(deleteItem);

		// === new group ===
		
        MenuItem2 newGroupItem = new MenuItem2("@drawable;vmg_empty;vmg_plus_white", "Новая группа контактов", new View.OnClickListener() {
        	@Override public void onClick(View view) {
        	}
        });
        
        newGroupItem.sameSection = true;
        newGroupItem.newSection = false;

        menuList.add(newGroupItem);

		// === contacts catalog ===
		
		if(AccessRights.isCatalogEnabled()) {
	        MenuItem2 catalogItem = new MenuItem2("@drawable;vmg_empty;vmg_com_app_icon_inverted", "Справочник и добавление контактов", new View.OnClickListener() {
	        	@Override public void onClick(View view) {
	        		if(AccessRights.isCatalogLocked()) {
	        			return;
	        		}
	        		
	        		Intent intent = new Intent((ContactsMainMenuActivity)getActivity(), UsersCatalogActivity.class);
	        		
					BaseActivity.startActivityLogged((ContactsMainMenuActivity)getActivity(), intent, "cmma:userCatalogueMenuItemClick>app_catalogue");
	        	}
	        });
	        
	        catalogItem.sameSection = false;
	        catalogItem.newSection = true;

	        menuList.add(catalogItem);
		}
		
		BaseActivity activity = getMainActivity();

		Point realSize = activity.getScreenSize();

		// The top-level menu is anchored at parentView and sized to the activity's screen and
		// insets.
		ContextMenu.show(menuList, activity, parentView, realSize.x, realSize.y, activity.getTopInset(), activity.getBottomInset(), false);

		return true;
	}

	/**
	 * The tab name travels under "tab_name". initViews reads it back from there, and saveFilters and
	 * applySavedState use the same key.
	 */
	public static ContactListFragment newInstance(String tabName) {
		Bundle args = new Bundle();

		args.putString("tab_name", tabName);

		ContactListFragment fragment = new ContactListFragment();

		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Also returned by getPageTag, so every instance reports the same page tag whatever its
	 * tabName is.
	 */
	public static String getMainTabId() {
		return "main:contacts";
	}

	/**
	 * Runs once for each cached view. It loads contacts, builds the adapter with the row handlers,
	 * binds the list, hides the preloader and both banners, and reports the create event. The
	 * casts assume the fragment is attached to a ContactsMainMenuActivity.
	 */
	public void initViews(View v, Bundle savedInstanceState) {
		if (viewCreated) {
			return;
		}

		if (v == null) {
			return;
		}

		// tabName is updated only when a bundle is returned; a missing key yields the empty
		// fallback.
		Bundle args = orDefaultArgs(savedInstanceState);

		if (args != null) {
			tabName = BundleUtils.getString(args, "tab_name", "");
		}

		// refreshContacts(false) invalidates only when an adapter already exists. On first
		// creation, the explicit invalidateContactsCache call is what fills contacts before the
		// adapter is built.
		refreshContacts(false, "CLA.onCreateView");

		invalidateContactsCache("CLA.onCreateView");

		// The handlers passed here open, in turn: the user menu, the group menu for a view tagged
		// with its group, a note popup on long press, messages, and user info.
		contactsAdapter = new ContactsAdapter(
				(BaseActivity) getActivity(),
				contacts,
				new UserMenuListener(this),
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (view == null) {
							return;
						}

						Object tag = view.getTag();
						
						if(tag==null) {
							return;
						}
						
						if(!(tag instanceof AttachmentBase)) {
							return;
						}
				    	
						showGroupMenu((AttachmentBase) tag, view);
					}
				},
				new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// The contact id comes from the view tag and is -1 when absent.
						// showNoteToast then returns false, so the long press is not consumed.
						int contactId = StringUtils.getTagId(v, -1);

						return showNoteToast(contactId);
					}
				},
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v == null) {
							return;
						}

						int contactId = StringUtils.getTagId(v, -1);

						// Only positive ids open messages; the -1 fallback does nothing.
						if (contactId > 0) {
							((ContactsMainMenuActivity) getActivity()).openMessages(contactId, true);
						}
					}
				},
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int contactId = StringUtils.getTagId(v, -1);

						if (contactId > 0) {
							((ContactsMainMenuActivity) getActivity()).showUserInfo(contactId, true);
						}
					}
				},
				false,
				null,
				null,
				this
		);

		// Restores the hide-offline choice that onOptionsItemSelected saves under the same section
		// and key.
		contactsAdapter.setHideOffline(IniPreferences.getBoolean("contact_list_settings", "hide_offline_contacts", false, true));

		contactsView = (ExpandableListView) v.findViewById(R.id.contactsListView);
		contactsView.setGroupIndicator(null);
		contactsView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		contactsView.setAdapter(contactsAdapter);
		contactsView.setDividerHeight(0);
		contactsView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Converts the flat position to packed form to tell group headers from children.
				// Only group headers get a menu, anchored at their menu-button layout; positions
				// outside contacts return false.
				long packpos = contactsView.getExpandableListPosition(arg2);

				int packedType = ExpandableListView.getPackedPositionType(packpos);
				int groupNum = ExpandableListView.getPackedPositionGroup(packpos);

				if (packedType == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
					if (groupNum < 0 || groupNum >= contacts.size()) {
						return false;
					}

					AttachmentBase group = contacts.get(groupNum);

					if (group == null) {
						return false;
					}

					return showGroupMenu(group, arg1.findViewById(R.id.contactListGroupLayoutMenuImgBtnLayout));
				}

				return false;
			}
		});
		preloaderLayout = (LinearLayout) v.findViewById(R.id.contactListActivityPreloaderLayout);
		preloaderImage = (ImageView) v.findViewById(R.id.contactListActivityPreloaderImageView);
		// The preloader starts hidden; onVisibilityChanged shows or hides it later.
		preloaderLayout.setVisibility(View.GONE);
		BaseActivity.initPreloader(preloaderImage);
		
		alarmsLayout = (LinearLayout) v.findViewById(R.id.contactlistAlarmsLayout);
		alarmImage = (ImageView) v.findViewById(R.id.contactlistAlarmImage);
		alarmCaption = (TextView) v.findViewById(R.id.contactlistAlarmCaption);
		alarmAnimationLayout = (RelativeLayout) v.findViewById(R.id.contactlistAlarmAnimationLayout);
		alarmCountText = (TextView) v.findViewById(R.id.contactlistAlarmAnimationCountText);

		ViewUtils.applyTypeface(alarmCaption);
		alarmCaption.setIncludeFontPadding(false);
		// The caption uses the base text size and the count uses five sixths of the count text
		// size. For example, a count size of 18 gives 15.
		ViewUtils.setTextSize(alarmCaption, 1f * ScreenMetrics.getBaseTextSize());

		ViewUtils.applyTypeface(alarmCountText);
		alarmCountText.setIncludeFontPadding(false);
		ViewUtils.setTextSize(alarmCountText, ScreenMetrics.getCountTextSize() * 5.0f / 6.0f);
		ViewUtils.applyCaptionTypeface(alarmCountText);
		alarmCountText.setText(String.valueOf(0));

		// The alarms banner starts hidden until updateAlarmsView runs.
		alarmsLayout.setVisibility(View.GONE);

		talvovanNotificationsLayout = (LinearLayout) v.findViewById(R.id.contactlistTalvovanNotificationsLayout);
		talvovanNotificationsImage = (ImageView) v.findViewById(R.id.contactlistTalvovanNotificationsImage);
		talvovanNotificationsCaption = (TextView) v.findViewById(R.id.contactlistTalvovanNotificationsCaption);
		talvovanNotificationsAnimationLayout = (RelativeLayout) v.findViewById(R.id.contactlistTalvovanNotificationsAnimationLayout);
		talvovanNotificationsCountText = (TextView) v.findViewById(R.id.contactlistTalvovanNotificationsCountText);

		ViewUtils.applyTypeface(talvovanNotificationsCaption);
		talvovanNotificationsCaption.setIncludeFontPadding(false);
		// The notifications caption is smaller than the alarms caption, at three quarters of the
		// base text size.
		ViewUtils.setTextSize(talvovanNotificationsCaption, 0.75f * ScreenMetrics.getBaseTextSize());

		ViewUtils.applyTypeface(talvovanNotificationsCountText);
		talvovanNotificationsCountText.setIncludeFontPadding(false);
		ViewUtils.setTextSize(talvovanNotificationsCountText, ScreenMetrics.getCountTextSize() * 5.0f / 6.0f);
		ViewUtils.applyCaptionTypeface(talvovanNotificationsCountText);
		talvovanNotificationsCountText.setText(String.valueOf(0));

		// Stays hidden until updateTalvovanNotifications finds a positive count.
		talvovanNotificationsLayout.setVisibility(View.GONE);

		// The layout may not contain this button, so it is wired only when found.
		Button button = (Button) v.findViewById(R.id.contactlistButtonTest);

		if (button != null) {
			button.setOnClickListener(this);
		}

		((ContactsMainMenuActivity) getActivity()).reportTabEvent(tabName, "contactListActivity_create");

		// Set last, so an early return above leaves initViews able to run again.
		viewCreated = true;
	}

	/**
	 * Stores tabName, or "" when it is null, under the key newInstance uses. Any exception from
	 * writing is caught and ignored.
	 */
	@Override
	public void saveFilters(Bundle outState) {
		if (outState == null) {
			return;
		}

		try {
			BundleUtils.putString(outState, "tab_name", StringUtils.orDefault(tabName, ""));
		} catch (Exception e) {
		}
	}

	@Override
	protected void applySavedState(Bundle state) {
		super.applySavedState(state);

		if (state == null) {
			return;
		}

		// tabName is the default, but it is replaced only when the key is actually present, so an
		// absent key keeps the current value.
		BundleUtils.BundleResult tab = BundleUtils.readString(state, "tab_name", tabName);

		if (tab != null && tab.found) {
			tabName = tab.stringValue;
		}
	}

	@Override
	public String getPageTag() {
		return getMainTabId();
	}

	@Override
	public String describeSelf() {
		return "ContactListActivity";
	}

	@Override
	public String getIdentity() {
		return "Актуализация данных";
	}

	/**
	 * The base class gets the first chance, and a true result from it ends handling here. In this
	 * switch only a matched ContactEvent in case 15 returns true; every other case returns false,
	 * even after acting.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		if (super.handleMessage(msg)) {
			return true;
		}

		int what = msg.what;

		switch (what) {
			case 1: // RM_CATALOGS_LOADED
				// Reloads only when the int array contains -1, and stops scanning at the first
				// one; for example, {3, -1} gives one reload. Other payloads are ignored.
				if(msg.obj!=null && msg.obj instanceof int[]) {

					int mData[] = (int[])msg.obj;

					for(int i=0; i<mData.length; i++) {

						if(mData[i]==-1) {
							refreshContacts(true, "CLA.RM_CATALOGS_LOADED");

							return false;
						}
					}
				}
				return false;
			case 3:
				// With searchForObj false, the payload is ignored and the adapter is notified
				// whenever the list view exists.
				refreshVisibleItems(false, msg.obj);

				return false;
			case 9: // RM_USER_STATUS_CHANGED
				System.out.println("RM_USER_STATUS_CHANGED");
				AppLog.debug("STATUSES", "RM_USER_STATUS_CHANGED");

				// refreshVisibleItems posts a notify only if the changed element is among the
				// visible rows. The adapter is then notified directly anyway, after updateStatus
				// runs on the calling thread.
				refreshVisibleItems(true, msg.obj);

				// обновляем маркер статуса
				if (contactsAdapter != null) {
					contactsAdapter.updateStatus(msg.obj);

					contactsAdapter.notifyDataSetChanged();
				}
				return false;
            // Accepts only a ContactEvent whose handler is this fragment's main handler, and
            // compares it with each stored reference in turn. A match consumes the message, and a
            // toast appears only when resultCode is not zero.
            case 15: {

                ContactEvent event = null;

                if(msg.obj instanceof ContactEvent) {

                    if(((ContactEvent) msg.obj).getHandler()==getMainHandler()) {

                        event = (ContactEvent) msg.obj;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }

                boolean actionSucceeded = event.resultCode == 0;

                if (movedContactRef != null && movedContactRef.get() != null && movedContactRef.get().equals(event)) {

                    if(!actionSucceeded) {
						Toast.makeText(getActivity(), String.format("Контакт %s", actionSucceeded ? "перемещен" : "не перемещен"), Toast.LENGTH_SHORT).show();
                    }

                    return true;
                }
                if (deletedContactRef != null && deletedContactRef.get() != null && deletedContactRef.get().equals(event)) {

                    if (!actionSucceeded) {
						Toast.makeText(getActivity(), String.format("Контакт %s", actionSucceeded ? "удален" : "не удален"), Toast.LENGTH_SHORT).show();
                    }

                    return true;
                }
                if (movedGroupRef != null && movedGroupRef.get() != null && movedGroupRef.get().equals(event)) {

                    if (!actionSucceeded) {
						Toast.makeText(getActivity(), String.format("Группа %s", actionSucceeded ? "перемещена" : "не перемещена"), Toast.LENGTH_SHORT).show();
                    }

                    return true;
                }
                if (deletedGroupRef != null && deletedGroupRef.get() != null && deletedGroupRef.get().equals(event)) {

                    if(!actionSucceeded) {
						Toast.makeText(getActivity(), String.format("Группа %s", actionSucceeded ? "удалена" : "не удалена"), Toast.LENGTH_SHORT).show();
                    }

                    return true;
                }
				return false;
            }
			// Both codes only notify the adapter, without looking at the payload.
			case 56:
			case 67:
				refreshVisibleItems(false, null);

				return false;
			case 60:
				updateAlarmsView();

				return false;
			case 63: // RM_CONTACTLIST_CHANGED
				System.out.println("contactlist changed");

				refreshContacts(true, "CLA.RM_CONTACTLIST_CHANGED");

				return false;
			// Both codes refresh the rows and then the alarms banner.
			case 64:
			case 65:
				refreshVisibleItems(false, null);

				updateAlarmsView();

				return false;
			case 66:
				int actionCode = msg.arg1;

				// Only action codes 36 and 37 in arg1 cause a refresh; any other arg1 is ignored.
				if (actionCode == 36 || actionCode == 37) {

					refreshVisibleItems(false, null);
				}

				return false;
			case 78:
				updateTalvovanNotifications();

				return false;
			case 86:
				// Same as case 3: with searchForObj false, the payload is unused.
				refreshVisibleItems(false, msg.obj);

				return false;
			default:
				return false;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the hide-offline item is handled here; every other item goes to the base class.
		if (item.getItemId() != R.id.action_hide_offline) {
			return super.onOptionsItemSelected(item);
		}

		// The new value is the inverse of the current check state, so an unchecked item becomes
		// true. The preference is saved only when the adapter exists, but the checkbox always
		// flips.
		final boolean hideOfflineContacts = !item.isChecked();

		if (contactsAdapter != null) {
			contactsAdapter.setHideOffline(hideOfflineContacts);

			IniPreferences.putBoolean("contact_list_settings", "hide_offline_contacts", hideOfflineContacts, true);
		}

		item.setChecked(hideOfflineContacts);
		return true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The inner call's return value is passed to the outer call, so both timing marks are
		// logged together here.
		DebugLog.logTiming("CLA.onActivityCreated<", DebugLog.logTiming("CLA.onActivityCreated>", 0L));
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		// Renames group 0 and user 7 in the repository, then sends both through
		// ContactChangeNotifier with the same code as the status message handled in case 9.
		if (id == R.id.contactlistButtonTest) {

			List<AttachmentBase> attaches = new ArrayList<>();

			AttachmentBase group = ContactRepository.findElement(0, -1);

			group.updateInfo("gr 0 changed", "", 0);

			AttachmentBase user = ContactRepository.findElement(7, 2);

			user.updateInfo("user 7 changed", "", 0);

			attaches.add(group);
			attaches.add(user);

			ContactChangeNotifier.notifyChange(9, 0, 2, attaches);
		}
	}

	/**
	 * Reads at most two rows of the important-notifications query: column 1 of the first row as
	 * text, and the second row only to learn that there is more than one. It returns "" for none,
	 * the plain text of the single notification (with a fixed fallback via orDefault), or a fixed
	 * summary for two or more.
	 */
	public String getNotificationSummary() {
		Cursor cursor = null;

		String summaryText = null;

		int resultCount = 0;

		try {
			cursor = CommandQueue.query(Schema.Notifications.important());

			if (cursor != null) {
				if (cursor.getCount() > 0 && cursor.moveToFirst()) {
					// достаточно знать, одно уведомление или больше
					do {
						if (resultCount == 0) {
							summaryText = cursor.getString(1);
						}

						// After the second row, resultCount is 2 and the loop stops, so larger
						// result sets are never walked.
						resultCount++;
					} while (resultCount == 1 && cursor.moveToNext());
				}
			}
		} finally {
			// Closed in finally, so the cursor is released even if reading a row throws.
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}

		return resultCount > 0 ? (resultCount == 1 ? StringUtils.orDefault(NotificationText.toPlainText(summaryText), "<без текста>") : "Есть важные уведомления") : "";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this, the fragment's options menu callbacks, including onOptionsItemSelected for
		// hide-offline, are not invoked.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPause() {
		// Expansion state is saved in onPause, onStop and before reloads and restored in onStart,
		// onResume and after reloads.
		super.onPause();

		saveExpandedGroups();
	}

	@Override
	public void onResume() {
		super.onResume();

		// refreshContacts(true) first saves the current expansion when the adapter exists, and its
		// posted runnable restores that expansion and the scroll position later.
		refreshContacts(true,"CLA.onResume");

		((ContactsMainMenuActivity) getActivity()).reportTabEvent(tabName, "contactListActivity_resume");

		// Restores directly as well, so expansion is right even before the posted reload runs.
		restoreExpandedGroups();

		refreshVisibleItems(false, null);

		updateAlarmsView();
		updateTalvovanNotifications();
	}
	
	@Override
	public void onStart() {
		super.onStart();

		((ContactsMainMenuActivity) getActivity()).reportTabEvent(tabName, "contactListActivity_start");

		restoreExpandedGroups();
	}
	
	@Override
	public void onStop() {
		super.onStop();

		saveExpandedGroups();
	}

	@Override
	public void onVisibilityChanged(boolean available) {
		// Does nothing until initViews has bound both preloader views. When they are bound, the
		// visibility flag goes to AnimatorRegistry for the image and the layout is shown or hidden
		// to match.
		if(preloaderLayout!=null) {
			if(preloaderImage!=null) {
			
				if(available) {
					AnimatorRegistry.registerTarget(444, preloaderImage, true, "cla.load->show", this);
				} else {
					AnimatorRegistry.registerTarget(444, preloaderImage, false, "cla.load->hide", this);
				}
			
				preloaderLayout.setVisibility(!available ? View.GONE : View.VISIBLE);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated once and cached. On later calls it is detached from its old parent
		// and returned without running initViews again; viewCreated is reset only for a fresh
		// inflate.
		if (getCachedView() == null) {
			View view = inflater.inflate(R.layout.activity_contactlist, container, false);

			viewCreated = false;

			setCachedView(view);

			initViews(view, savedInstanceState);
		} else {
			removeViewFromParent();
		}

		return getCachedView();
	}

	/**
	 * Work runs on the UI thread through runOnUi. With searchForObj false, the adapter is always
	 * notified. With true, only the visible flat positions are scanned, and the adapter is
	 * notified only if one is the same element as obj, so a change to an off-screen contact causes
	 * no redraw.
	 */
	private void refreshVisibleItems(final boolean searchForObj, final Object obj) {
		BaseActivity.runOnUi(getActivity(), new Runnable() {
			@Override
			public void run() {
				if (contactsView != null) {
					int firstVisibleItemPosition = contactsView.getFirstVisiblePosition();
					int lastVisibleItemPosition = contactsView.getLastVisiblePosition();

					boolean toNotifyAdapter = !searchForObj;

					// ищем только среди видимых
					if (searchForObj) {
						for (int i = firstVisibleItemPosition; i <= lastVisibleItemPosition; i++) {
							AttachmentBase item = (AttachmentBase) contactsView.getItemAtPosition(i);

							toNotifyAdapter = obj != null && AttachmentBase.isSameElement(obj, item);

							if (toNotifyAdapter) {
								break;
							}
						}
					}

					if (toNotifyAdapter) {
						if (contactsAdapter != null) {
							contactsAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		});
	}

	/**
	 * @param reload - отложенно обновить список, раскрытие групп и позицию прокрутки
	 */
	private void refreshContacts(final boolean reload, String what) {

		final int savedPosition;
		final int savedOffset;

		// Captures the first visible position and its pixel offset from the top padding, so the
		// reload can scroll back; -1 means nothing to restore.
		if (contactsView != null) {
			View v = contactsView.getChildAt(0);

			if (v != null) {
				savedPosition = contactsView.getFirstVisiblePosition();
				// For example, a first row with top -8 under 4px of padding gives an offset of
				// -12, so setSelectionFromTop puts it 12px above the padding again.
				savedOffset = (v.getTop() - contactsView.getPaddingTop());
			} else {
				savedPosition = -1;
				savedOffset = 0;
			}
		} else {
			savedPosition = -1;
			savedOffset = 0;
		}

		// Without an adapter, as on the first call from initViews, nothing is invalidated or
		// notified here.
		if(contactsAdapter!=null) {

			// the groups the user opened or closed since the last pause are kept for the restore below
			if (reload) {
				saveExpandedGroups();
			}

			// Refills contacts from the cache and notifies at once; a reload then notifies again
			// from the UI-thread runnable.
			invalidateContactsCache("CLA.initCatalogs>" + StringUtils.orDefault(what, "(null)"));

			contactsAdapter.notifyDataSetChanged();
		}

		if (reload) {
			// Expansion is restored before the scroll position, so setSelectionFromTop works on
			// the flat positions as they are after the groups have been opened and closed.
			BaseActivity.runOnUi(getActivity(), new Runnable() {
				@Override
				public void run() {
					if (contactsAdapter != null) {
						contactsAdapter.notifyDataSetChanged();

						restoreExpandedGroups();
					}

					if (savedPosition >= 0) {
						if (contactsView != null) {
							contactsView.setSelectionFromTop(savedPosition, savedOffset);
						}
					}
				}
			});
		}
	}

	/**
	 * Invalidates the cache and copies its items into contacts in place; callSource is used only
	 * as a label for the log and the invalidate call.
	 */
	private void invalidateContactsCache(String callSource) {
		AppLog.debug("CONTACTS_CHECK", String.format("invalidateContactsCache>%s", StringUtils.orDefault(callSource, "(null)")));

		if (contactCache == null) {
			contactCache = new ContactCache();
		}

		contactCache.invalidate("CLA.invalidateContactsCache>" + StringUtils.orDefault(callSource, "(null)"));

		contacts.clear();

		contacts.addAll(contactCache.getItems());
	}

	public void updateAlarmsView() {
		// The previous blinker goes in and the one to keep comes back. A click on the banner opens
		// alarms through AlarmsHelper.open.
		alarmBlinker = AlarmsHelper.update(this, null, alarmsLayout, alarmImage, alarmCaption, alarmBlinker, alarmAnimationLayout, alarmCountText, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlarmsHelper.open(ContactListFragment.this);
			}
		});
	}

	/**
	 * The count is read before the view checks. If any banner view is not yet bound, the method
	 * returns without changes. Otherwise the banner is shown only for a positive count, its
	 * caption comes from getNotificationSummary, and taps anywhere on it open
	 * openTalvovanNotifications.
	 */
	public void updateTalvovanNotifications() {

		int countNewImportantTalvovanNotifications = BaseActivity.getImportantNotificationCount();

		if (talvovanNotificationsLayout == null) {
			return;
		}

		if (talvovanNotificationsImage == null) {
			return;
		}

		if (talvovanNotificationsCaption == null) {
			return;
		}

		if (talvovanNotificationsAnimationLayout == null) {
			return;
		}

		if (talvovanNotificationsCountText == null) {
			return;
		}

		if (talvovanNotificationsBlinker == null) {
			talvovanNotificationsBlinker = new BadgeHolder();
		}

		talvovanNotificationsBlinker.badge = talvovanNotificationsAnimationLayout;
		talvovanNotificationsBlinker.counter = talvovanNotificationsCountText;
		talvovanNotificationsBlinker.tag = "CLA.TALVOVAN_IMPORTANT_NOTIFICATIONS_ICON_TAG";
		talvovanNotificationsBlinker.context = getMainActivity();

		boolean visible = countNewImportantTalvovanNotifications > 0;

		if (visible) {
			String countText = StringUtils.formatCount(countNewImportantTalvovanNotifications);

			talvovanNotificationsCountText.setText(countText);

			// An empty formatted count hides the badge and stops its blinking, while the banner
			// itself stays visible.
			if (countText.length() == 0) {
				AnimatorRegistry.registerTarget(333, talvovanNotificationsBlinker, false, "talvovanNotifCountBlinnk", this);

				talvovanNotificationsAnimationLayout.setVisibility(View.GONE);
			} else {
				AnimatorRegistry.registerTarget(333, talvovanNotificationsBlinker, true, "talvovanNotifCountBlinnk", this);
			}
		} else {
			AnimatorRegistry.registerTarget(333, talvovanNotificationsBlinker, false, "talvovanNotifCountBlinnk", this);

			talvovanNotificationsAnimationLayout.setVisibility(View.GONE);
		}

		// getNotificationSummary runs its own database query on every update.
		talvovanNotificationsCaption.setText(getNotificationSummary());
		talvovanNotificationsImage.setImageDrawable(ResourceUtils.getNamedDrawable("@drawable;vmg_menu_warning_yellow"));
		talvovanNotificationsLayout.setVisibility(visible ? View.VISIBLE : View.GONE);

		// The same listener is set on all five views, so a tap on any part of the banner has the
		// same effect.
		final View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openTalvovanNotifications();
			}
		};

		talvovanNotificationsLayout.setOnClickListener(onClickListener);
		talvovanNotificationsImage.setOnClickListener(onClickListener);
		talvovanNotificationsCaption.setOnClickListener(onClickListener);
		talvovanNotificationsAnimationLayout.setOnClickListener(onClickListener);
		talvovanNotificationsCountText.setOnClickListener(onClickListener);
	}

	/**
	 * Reads the string written by saveExpandedGroups. Exactly the groups recorded as |id=false|
	 * are collapsed, and every other group is expanded, including groups missing from the string.
	 * Group 0 is expanded unconditionally first.
	 */
	private void restoreExpandedGroups() {

		String strGroupList = IniPreferences.getString("ini_section_contacts", "ini_expanded_groups_value", "", true);

		AppLog.debug("CLA", "restore:expand>" + strGroupList);

		// основная группа не может быть свернута
		contactsView.expandGroup(0);

		if (contactsView != null && contactsAdapter != null) {

			int groupCount = contactsAdapter.getGroupCount();

			AppLog.debug("CLA", "restore:expand>count=" + groupCount);

			for (int i = 0; i < groupCount; i++) {

				AttachmentBase group = (AttachmentBase) contactsAdapter.getGroup(i);

				if (group != null) {

					int groupId = group.getElementId();

					// Groups with id -1000 are neither collapsed nor expanded here.
					if (groupId != -1000) {

						// The pipes on both sides keep id 1 from matching id 11. For example,
						// "|11=false||1=true|" collapses only group 11.
						boolean collapsed = strGroupList.length() > 0 && (strGroupList.contains(String.format("|%d=%s|", groupId, String.valueOf(false))));

						if (collapsed) {
							AppLog.debug("CLA", "restore:collapse>group_" + i);

							contactsView.collapseGroup(i);
						} else {
							AppLog.debug("CLA", "restore:expand>group_" + i);

							contactsView.expandGroup(i);
						}
					}
				}
			}
		} else {
			AppLog.debug("CLA", "restore:!!!no lv or adapter");
		}
	}

	/**
	 * Writes |id=expanded| for each group from position 1 on, skipping id -1000; for example,
	 * group 5 open and group 8 closed give "|5=true||8=false|". Without a list or adapter it
	 * stores "", which restore treats as all expanded.
	 */
	private void saveExpandedGroups() {
		String strGroupList = "";

		// основная группа не должна участвовать, ей свернуться нельзя
		if (contactsView != null && contactsAdapter != null) {

			for (int i = 1, n = contactsAdapter.getGroupCount(); i < n; i++) {

				AttachmentBase group = (AttachmentBase) contactsAdapter.getGroup(i);

				if (group != null) {
					if (group.getElementId() != -1000) {
						strGroupList = strGroupList + String.format("|%d=%s|", group.getElementId(), String.valueOf(contactsView.isGroupExpanded(i)));
					}
				}
			}
		}

		AppLog.debug("CLA", "store:expand>" + strGroupList);

		IniPreferences.putString("ini_section_contacts", "ini_expanded_groups_value", strGroupList, true);
	}

	/**
	 * Starts the notifications screen filtered to important ones only when the query returns at
	 * least one row; with no rows, nothing is started. Exactly one row also passes its id from
	 * column 0.
	 */
	public void openTalvovanNotifications() {

		Intent intent = null;

		Cursor cursor = null;

		int targetNotificationId;

		boolean toResolve;

		boolean singleNotification;

		try {
			cursor = CommandQueue.query(Schema.Notifications.important());

			targetNotificationId = -1;

			toResolve = false;

			singleNotification = false;

			if (cursor != null) {
				if (cursor.getCount() > 0 && cursor.moveToFirst()) {
					// конкретное уведомление открываем, только если оно единственное
					do {
						if (!toResolve) {
							targetNotificationId = cursor.getInt(0);
							toResolve = true;
							singleNotification = true;
						} else {
							targetNotificationId = -1;
							singleNotification = false;
						}
					} while (cursor.moveToNext());
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}

		if (toResolve) {
			intent = new Intent(getMainActivity(), TalvovanNotificationsActivity.class);
			BundleUtils.putString(intent, "talvovan_notification_type", "Важные");

			if (singleNotification && targetNotificationId >= 0) {
				BundleUtils.putInt(intent, "talvovan_notification_id", targetNotificationId);
			}
		}

		if (intent != null) {
			BaseActivity.startActivityLogged(getActivity(), intent, "cla:talvovan_notifications id=" + targetNotificationId);
		}
	}

	/**
	 * Always dismisses the previous note dialog first. A new dialog is built and shown only when
	 * the id is positive, the user has a note, and both the text and the formatted date are
	 * non-empty; the method then returns true. Otherwise it returns false, so the long press is
	 * not consumed.
	 */
	private boolean showNoteToast(int contactId) {

		BaseActivity.dismissDialog(liveMessageDialog);

		liveMessageDialog = null;

		if (contactId > 0) {

			UserElement user = (UserElement) ContactRepository.findElement(contactId, 2);

			if (user != null && user.hasNote()) {

				ContactGroupDetails cantactGroupDetails = user.details;

				String caption = cantactGroupDetails.text;
				String date = StringUtils.formatDate(cantactGroupDetails.date);

				if (caption != null && caption.length() > 0 && date.length() > 0) {

					BaseActivity activity = getMainActivity();

					LinearLayout rootLinearLayout = null;

					LayoutInflater inflater = BaseActivity.getInflater(activity);
					rootLinearLayout = (LinearLayout) inflater.inflate(R.layout.livemsg_toast_layout, null);

					liveMessageDialog = DialogFactory.createDialog(activity, rootLinearLayout);

					liveMessageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

					// The transparent window background leaves the nine-patch pieces set below as
					// the only visible frame.
					liveMessageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

					DrawableUtils.setBackground((LinearLayout) rootLinearLayout.findViewById(R.id.liveMsgToastTopLayout), (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top));

					int paddingPix = 0;

					// Uses 15dp of bottom padding for the caption, and 10dp for the sides and
					// bottom of the content, converted to pixels for this screen.
					paddingPix = ViewUtils.dpToPx(15.0f, activity);

					LinearLayout captionLayout = (LinearLayout) rootLinearLayout.findViewById(R.id.liveMsgToastTopCaptionLayout);

					DrawableUtils.setBackground(captionLayout, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top_content));

					captionLayout.setPadding(0, 0, 0, paddingPix);

					paddingPix = ViewUtils.dpToPx(10.0f, activity);

					LinearLayout contentLayout = (LinearLayout) rootLinearLayout.findViewById(R.id.liveMsgToastMiddlePartLayout);

					DrawableUtils.setBackground(contentLayout, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom_content));

					contentLayout.setPadding(paddingPix, 0, paddingPix, paddingPix);

					DrawableUtils.setBackground((LinearLayout) rootLinearLayout.findViewById(R.id.liveMsgToastBottomLayout), (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom));

					TextView captionTextView = (TextView) rootLinearLayout.findViewById(R.id.liveMsgToastCaptionText);

					ViewUtils.applyTypeface(captionTextView);

					captionTextView.setText("Публичная заметка");

					TextView dateTextView = (TextView) rootLinearLayout.findViewById(R.id.liveMsgToastDateText);

					ViewUtils.applyTypeface(dateTextView);

					dateTextView.setText(date);

					ImageView imgLiveMsg = (ImageView) rootLinearLayout.findViewById(R.id.liveMsgToastImg);

					// основной ресурс ещё будем использовать, поэтому заклонируем
					imgLiveMsg.setImageDrawable(ResourceUtils.getNamedDrawable("@drawable;vmg_live").getConstantState().newDrawable().mutate());

					TextView textView = (TextView) rootLinearLayout.findViewById(R.id.liveMsgToastText);

					ViewUtils.applyTypeface(textView);

					textView.setText(caption);
					// Long notes scroll inside the text view instead of growing the dialog.
					textView.setMovementMethod(new ScrollingMovementMethod());

					// Both the OK button and the close button dismiss the dialog and clear the
					// static reference.
					View.OnClickListener listener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							BaseActivity.dismissDialog(liveMessageDialog);

							liveMessageDialog = null;
						}
					};

					ImageButton okButton = (ImageButton) rootLinearLayout.findViewById(R.id.liveMsgToastBtnOk);

					okButton.setOnClickListener(listener);

					okButton = (ImageButton) rootLinearLayout.findViewById(R.id.liveMsgToastCaptionBtnClose);

					okButton.setOnClickListener(listener);

					LinearLayout buttonsLayout = (LinearLayout) rootLinearLayout.findViewById(R.id.liveMsgToastBtnsLayout);

					buttonsLayout.setVisibility(View.GONE);

					// Clears the static reference whichever way the dialog is dismissed, including
					// from outside these buttons.
					liveMessageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							BaseActivity.dismissDialog(liveMessageDialog);

							liveMessageDialog = null;
						}
					});

					liveMessageDialog.show();

					return true;
				}
			}
		}

		return false;
	}
}
