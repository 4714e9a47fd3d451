/*
 * Builds one page of a target picker and records picks in the host activity's shared selection
 * list. onActivityCreated reads the page number, styles the list, fills the groups or users list
 * through loadGroups, then installs either a member adapter (page 1) or a group cursor adapter fed
 * by refreshCursor. Clicks go to onListItemClick, which uses the row's Integer tag to either
 * expand a group panel or toggle a check through toggleCheck. toggleCheck edits the host's list,
 * keeps groups and their members in step, then asks the host to update its text and redraws the
 * group adapter. The host activity must be an Atgroups, since every method casts getActivity() to
 * it.
 */
package com.rennozo.followings;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.rennozo.R;
import com.rennozo.adapter.AtgroupCursorAdapter;
import com.rennozo.adapter.AtgroupMemberAdapter;
import com.rennozo.app.Atgroups;
import com.rennozo.data.Atgroup;
import com.rennozo.data.UserWithPinYinHeaderChar;
import com.rennozo.provider.AtGroupManager;
import com.rennozo.storage.CacheStore;
import com.rennozo.ui.builder.BaseDataCursor;
import com.rennozo.ui.builder.FilteredDataCursor;
import com.rennozo.util.ImageUtils;
import com.rennozo.util.Log;
import com.rennozo.util.ReflectionUtils;

import java.util.ArrayList;

/**
 * Picker page for notice targets. Page 0 lists groups found under "atgroup_recent0", page 1 lists
 * all friends, and any other page lists all groups. Picks go into the host's getAtgroupList list,
 * which both adapters share.
 */
public class AtgroupFragment extends ListFragment {
    private static final String TAG = "RennoZo." + AtgroupFragment.class.getSimpleName();

    /**
     * Creates a fragment showing the given page.
     */
    public static AtgroupFragment newInstance(int pageNum) {
        // The page is stored both in the arguments bundle, so it survives re-creation, and in the
        // field for immediate use; setRetainInstance keeps the fragment and its lists across
        // configuration changes.
        AtgroupFragment f = new AtgroupFragment();
        f.putIntArg("state_pagenum", pageNum);
        f.pageNum = pageNum;
        f.setRetainInstance(true);
        if (Log.D()) {
            Log.d(TAG, "AtgroupFragment newInstance pageNum = " + pageNum);
        }

        return f;
    }

    /**
     * Writes into the arguments bundle, creating it on first use through getArgsBundle.
     */
    private void putIntArg(String key, int value) {
        Bundle b = getArgsBundle();
        b.putInt(key, value);
    }

    /**
     * Returns the existing arguments or attaches a new empty Bundle, so putIntArg never sees null.
     */
    private Bundle getArgsBundle() {
        Bundle b = getArguments();
        if (b == null) {
            b = new Bundle();
            setArguments(b);
        }
        return b;
    }

    /**
     * Restored from the arguments in onActivityCreated, falling back to the value newInstance set.
     */
    private int pageNum;

    /**
     * Atgroup items filled by loadGroups; refreshCursor walks this list to build rows.
     */
    private final ArrayList<Object> groups = new ArrayList<Object>();
    /**
     * Members collected without duplicates. On page 1 this list backs the member adapter; on other
     * pages refreshCursor fills it and it is passed to the group adapter.
     */
    private final ArrayList<Object> users = new ArrayList<Object>();
    private AtgroupCursorAdapter groupAdapter;
    private AtgroupMemberAdapter userAdapter;

    protected Object fastScrollHelper;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // The argument wins over the field, so a re-created fragment still shows its page; the
            // field only serves as the default when the key is missing.
            pageNum = args.getInt("state_pagenum", pageNum);
        }

        ListView list = getListView();
        list.setFastScrollEnabled(true);
        fastScrollHelper = ReflectionUtils.adjustFastScroller(getActivity(), list);
        list.setVerticalFadingEdgeEnabled(false);
        list.setDivider(null);
        list.setCacheColorHint(Color.TRANSPARENT);
        
    	 // Makes the list selector invisible; picks are shown through the btn_check_on and
    	 // btn_check_off backgrounds that toggleCheck sets.
    	 list.getSelector().setAlpha(0); 

        Atgroups host = (Atgroups) getActivity();
        //Load groups
        loadGroups(host);

        // page 1 lists all users, the other pages list groups
        if (pageNum == 1) {
            // Both adapters get the host's selection list, the same object toggleCheck edits, so
            // the check states they draw follow the picks.
            userAdapter = new AtgroupMemberAdapter(getActivity(), users, host.getAtgroupList(), host.createSecondTouchListener());
            setListAdapter(userAdapter);
        } else {
            groupAdapter = new AtgroupCursorAdapter(getActivity(), host.createSecondTouchListener(), users, host.getAtgroupList());
            // refreshCursor writes expanded and swaps the cursor on groupAdapter, so the adapter
            // has to exist before this call.
            refreshCursor();
            setListAdapter(groupAdapter);
        }
    }

    @SuppressWarnings("unchecked")
    private void loadGroups(Atgroups host) {
        if (Log.D()) {
            Log.d(TAG, "copyToAdapterList pageNum = " + pageNum);
        }
        // Stays null on page 1, so the groups list is left as it was on that page.
        ArrayList<Atgroup> loadedlist = null;
        if (pageNum == 0) {
            loadedlist = AtGroupManager.findGroups(getActivity(), "atgroup_recent0");
        } else if (pageNum == 1) {
            loadAllUserPy();
        } else {
            // A null key makes AtGroupManager.findGroups return every group; findGroupsByUser uses
            // the same call.
            loadedlist = AtGroupManager.findGroups(getActivity(), null);
        }
        if (loadedlist != null) {
            // Replaces rather than appends, so calling this again does not duplicate groups.
            groups.clear();
            for (int i = 0; i < loadedlist.size(); i++) {
                groups.add(loadedlist.get(i));
            }
        }
    }

    /**
     * Fills users from the group with id atgroup_recent6. If that group has no members, the cached
     * friend list is written into it through AtGroupManager.replaceMembers, so a first run can
     * still show friends. Null and repeated entries are skipped. If the group is missing, users is
     * left untouched, not cleared.
     */
    private void loadAllUserPy() {
        Atgroup ag = AtGroupManager.getGroupById(getActivity(), "atgroup_recent6");
        if (Log.D()) {
            Log.d(TAG, "initAllUserPy group = " + ag);
        }
        if (ag != null) {
            users.clear();
            int idsize = ag.userPy.size();
            if (Log.D()) {
                Log.d(TAG, "initAllUserPy idsize = " + idsize);
            }
            if (idsize <= 0) {
                ArrayList<UserWithPinYinHeaderChar> uwpylist =
                        CacheStore.getInstance(getActivity())
                                .getFriendsWithPinYin(null);
                if (uwpylist != null) {
                    AtGroupManager.replaceMembers(
                            getActivity(), ag, uwpylist);
                }
                // Read again because replaceMembers was handed ag itself; a zero here leaves users
                // empty.
                idsize = ag.userPy.size();
                if (Log.D()) {
                    Log.d(TAG, "initAllUserPy getFriendsWithPYList idsize = " + idsize);
                }
            }
            if (idsize > 0) {
                for (int i = 0; i < idsize; i++) {
                    UserWithPinYinHeaderChar user = ag.userPy.get(i);
                    if (user != null && !users.contains(user)) {
                        users.add(user);
                    }
                }
            }
        }

    }

    @SuppressWarnings("unchecked")
    private void refreshCursor() {
        int count = groups.size();
        if (Log.D()) {
            Log.d(TAG, "swapCursor size = " + count);
        }
        if (count != 0) {

            final Atgroups host = (Atgroups) getActivity();

            groupAdapter.expanded = new boolean[count];
           
            BaseDataCursor bc = new BaseDataCursor();
            // A single group is shown as its member list; the group's own header row is added only
            // when its id starts with atgroup_0 or atgroup_1.
            if (count == 1) {
                Atgroup group = (Atgroup) groups.get(0);
                if (Log.D()) {
                    Log.d(TAG, "swapCursor group = " + group);
                }
                if (group == null) {
                    // Returns before any swap, so the adapter keeps whatever cursor it had.
                    return;
                }
                String prefix = group._id.substring(0, 9);
            	if (prefix.equals("atgroup_0")
            			|| prefix.equals("atgroup_1")) {
            		bc.addData(group);
            	}
                int idsize = group.userPy.size();
                if (Log.D()) {
                    Log.d(TAG, "swapCursor idsize = " + idsize);
                }
                if (idsize > 0) {
                    for (int j = 0; j < idsize; j++) {
                        UserWithPinYinHeaderChar user = group.userPy.get(j);
                        // Unlike the multi-group branch, members with an empty name are skipped
                        // here.
                        if (user != null && !TextUtils.isEmpty(user.name)) {
                            bc.addData(user);
                            if (!users.contains(user)) {
                                users.add(user);
                            }
                        }
                    }
                } else {
                    // With no members the host switches to page 1, which lists all friends.
                    host.selectPage(1);
                }
            } else {
                for (int i = 0; i < groups.size(); i++) {
                    Atgroup group = (Atgroup) groups.get(i);
                    if (Log.D()) {
                        Log.d(TAG, "swapCursor group = " + group);
                    }
                    if (group != null) {
                        int idsize = group.userPy.size();
                        if (Log.D()) {
                            Log.d(TAG, "swapCursor idsize = " + idsize);
                        }
                        // Groups without members get no header row at all.
                        if (idsize > 0) {
                            bc.addData(group);
                            for (int j = 0; j < idsize; j++) {
                                UserWithPinYinHeaderChar user = group.userPy.get(j);
                                if (Log.D()) {
                                    Log.d(TAG, "swapCursor userpy = " + user);
                                }
                                if (user != null) {
                                    bc.addData(user);
                                    if (!users.contains(user)) {
                                        users.add(user);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            FilteredDataCursor fc = null;
            // An empty cursor is replaced by null, so the adapter swaps to no cursor rather than
            // one with zero rows.
            if (bc.getCount() > 0) {
                fc = new FilteredDataCursor(bc);
            }
            groupAdapter.swapCursor(fc);
            if (fc != null) {
                // Every group starts collapsed after a refresh.
                groupAdapter.collapseAll();
            }

        }
    }

    /**
     * This is called when a list item is selected.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (Log.D()) {
            Log.d(TAG, "Item clicked");
        }
        final Atgroups host = (Atgroups) getActivity();

        Object obj = null;
        // Page 1 looks up the clicked item in the user adapter; every other page uses the group
        // adapter.
        if (pageNum != 1) {
            obj = groupAdapter.getData(position);
        } else {
            obj = userAdapter.getItem(position);
        }

        if (obj != null) {
            // Rows carry an Integer type tag. A tag of 1 on a group row toggles its member panel,
            // while 1 on any other row toggles its check; 2 always toggles the check. Untagged
            // rows and other values do nothing.
            Object tag = v.getTag();
            if (tag instanceof Integer) {
                int type = (Integer) tag;
                if (Log.D()) {
                    Log.d(TAG, "onListItemClick type = " + type);
                }

                switch (type) {
                    case 1:
            	        if (obj instanceof Atgroup) {
            	        	 if (Log.D()) {
                                 Log.d(TAG, "onListItemClick obj instanceof Atgroup");
                             }
            	        	togglePanel(position);
            	        } else {
            	        	 if (Log.D()) {
                                 Log.d(TAG, "onListItemClick obj instanceof others");
                             }
                        	toggleCheck(v, position, obj);
            	        }
                        
                        break;
                    case 2:
                    	toggleCheck(v, position, obj);
                        break;
                    default:
                        break;
                }
            }

        }

    }

    /**
     * Flips whether obj is picked in the host's list and updates the row's check image. A group
     * carries its members along: checking adds the group and any members not yet present, and
     * unchecking removes the group and each of its members found. A member is matched by name, and
     * unchecking it also drops every picked group, taken from the full group list, that contains
     * that name. Checking a member never adds its groups.
     */
    private void toggleCheck(View v, int position, Object obj) {
        if (Log.D()) {
            Log.d(TAG, "toggleCheck obj = " + obj);
        }
        if (obj != null) {
            final Atgroups host = (Atgroups) getActivity();

           	if (obj instanceof Atgroup) {
        		if (Log.D()) {
                    Log.d(TAG, "toggleCheck obj instanceof Atgroup");
                }
        		Atgroup group = (Atgroup) obj;
        		ImageView img = (ImageView) v.findViewById(R.id.atgroup_name);
        		if (host.getAtgroupList().contains(group)) {
        			host.getAtgroupList().remove(group);
        			for (UserWithPinYinHeaderChar user : group.userPy) {
        				if (host.getAtgroupList().contains(user)) {
        					host.getAtgroupList().remove(user);
        				}
        			}
        			
        			ImageUtils.setBackgroundResourceSafely((View) img, R.drawable.btn_check_off);
        		} else {
        			host.getAtgroupList().add(group);
        			for (UserWithPinYinHeaderChar user : group.userPy) {
        				if (!host.getAtgroupList().contains(user)) {
                            host.getAtgroupList().add(user);
        				}
        			}
        			
        			ImageUtils.setBackgroundResourceSafely((View) img, R.drawable.btn_check_on);
        		}
        	} else if (obj instanceof UserWithPinYinHeaderChar) {
        		if (Log.D()) {
                    Log.d(TAG, "toggleCheck obj instanceof UserWithPinYinHeaderChar");
                }
        		UserWithPinYinHeaderChar user = (UserWithPinYinHeaderChar) obj;
        		ImageView img = (ImageView) v.findViewById(R.id.atgroup_member_name);
        		// Matched by name through containsName, which compares toString, not equals.
        		if (containsName(host.getAtgroupList(), user.name)) {
        			removeByName(host.getAtgroupList(), user.name);
        			ArrayList<Atgroup> groups = findGroupsByUser(user.name);
        			if (groups != null && groups.size() > 0) {
        				for (Atgroup group : groups) {
        					if (host.getAtgroupList().contains(group)) {
            					host.getAtgroupList().remove(group);
            				}
        				}
        			}
        			
        			ImageUtils.setBackgroundResourceSafely((View) img, R.drawable.btn_check_off);
        		} else {
        			host.getAtgroupList().add(user);
        			
        			ImageUtils.setBackgroundResourceSafely((View) img, R.drawable.btn_check_on);
        		}
        	}

           	// Runs after every change so the host's text follows the list; groupAdapter is null on
           	// page 1, hence the check.
           	host.updateEditText();
        	
           	if (groupAdapter != null) {
           		groupAdapter.notifyDataSetChanged();
           	}
        }

    }

    /**
     * Returns every group whose members include name. Returns null when name is null or no groups
     * exist; returns an empty list when groups exist but none match.
     */
    private ArrayList<Atgroup> findGroupsByUser(String name) {
    	ArrayList<Atgroup> groups = null;
        if (name != null) {
            ArrayList<Atgroup> ags = AtGroupManager.findGroups(getActivity(), null);
            int count = ags.size();
            if (count != 0) {
            	groups = new ArrayList<Atgroup>();
                for (int i = 0; i < count; i++) {
                	Atgroup group = ags.get(i);
                	if (group.containsUserPy(name)) {
                		groups.add(group);
                	}
                }
            }
        }

        return groups;
    }
    
    /**
     * Expands or collapses the member panel of the group at position; nothing happens when the
     * adapter finds no group there.
     */
    private void togglePanel(int position) {
    	
    	Atgroup atgroup = groupAdapter.getGroup(position);
    	if (Log.D()) {
            Log.d(TAG, "togglePanel atgroup = " + atgroup);
        }
    	if (atgroup != null && groupAdapter != null) {
    		groupAdapter.togglePanel(atgroup, position);
    	}
    }

    /**
     * Null except on page 1, where onActivityCreated creates it.
     */
    public AtgroupMemberAdapter getUserAdapter() {
        return userAdapter;
    }
    
    /**
     * Compares each item's toString with name, so it works on a list mixing groups and members; a
     * null list or no match gives false.
     */
    private boolean containsName(ArrayList<Object> list, String name) {
    	boolean contains = false;
    	if (list != null) {
            int count = list.size();
            if (count != 0) {
            	for (int i = 0; i < count; i++) {
                	Object item = list.get(i);
                	if (item.toString().equals(name)) {
                		return true;
                	}
                }
            	
            }
    	}
    	
    	return contains;
    }

    /**
     * Removes only the first item whose toString equals name; the loop stops right after, so the
     * shifted indices are never read.
     */
    private static void removeByName(ArrayList<Object> list, String name) {
    	if (list != null) {
            int count = list.size();
            if (count != 0) {
            	for (int i = 0; i < count; i++) {
                	Object item = list.get(i);
                	if (item.toString().equals(name)) {
                		list.remove(i);
                		break;
                	}
                }
            	
            }
    	}
    }

}
