/*
 * Lets the user pick which sections appear on the home screen and turn notifications on or off.
 * init builds an expandable menu from the cached structure reply: its menu and display_info
 * entries feed MenuSettingsAdapter, and the section_id of each home_sections entry marks the
 * current picks. Saving sends the adapter's picked set with setHomeSections; toggling the box
 * sends userPush. onSuccess and onFail branch on the request name, whose values match the names
 * passed to setCacheName before each request.
 */
package com.galtevex.aircosmos.controllers;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;

import com.raltevan.util.webserviceconnectionapi.communication.rebuilder.KACResult;
import com.galtevex.aircosmos.R;
import com.galtevex.aircosmos.adapter.MenuSettingsAdapter;
import com.galtevex.aircosmos.dao.ModelRequest;
import com.galtevex.aircosmos.model.MenuItem;
import com.galtevex.aircosmos.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SettingsController extends BaseController implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
	private ExpandableListView _menu;
	private Button _btnSave;
	private CheckBox _notifyCheck;
	/**
	 * Read from the cache stored under "structure", the same name the splash screen gives its
	 * structure request; init needs it present.
	 */
	private KACResult _structure;
	
	private MenuSettingsAdapter _menuAdapter;
	private Set<String> _sections;
	
	private List<MenuItem> _menuItems;
	private Map<String, MenuItem> _displayInfo;
		
	public SettingsController(Activity activity)
	{
		super(activity);
	}

	@Override
	protected void init()
	{
		_menu = (ExpandableListView) findViewById(R.id.menu);
		_btnSave = (Button) findViewById(R.id.btn_save);
		_notifyCheck = (CheckBox) findViewById(R.id.notify_check);
		
		_structure = getResult(getCache("structure"));
		KACResult[] homeSections = _structure.toMap().get("home_sections").toArray();
		// A set, so a section id listed twice counts once.
		_sections = new HashSet<String>();
		
		// No home_sections array leaves the set empty, so nothing starts picked.
		if(homeSections != null)
		{
			for(KACResult k: homeSections)
			{
				_sections.add(k.toMap().get("section_id").toString());
			}
		}
		
		Gson gson = new Gson();
		_menuItems = gson.fromJson(_structure.toMap().get("menu").toString(), new TypeToken<Collection<MenuItem>>(){}.getType());
		_displayInfo = gson.fromJson(_structure.toMap().get("display_info").toString(), new TypeToken<Map<String, MenuItem>>(){}.getType());
		
		_menuAdapter = new MenuSettingsAdapter(getActivity(), _menuItems, _sections).setDisplayItem(_displayInfo);
		_menu.setAdapter(_menuAdapter);
		
		int count = _menuAdapter.getGroupCount();
		
		// Every group is expanded so all items show at once.
		for(int position = 0; position < count; position++)
		{
			_menu.expandGroup(position);
		}
		
		_btnSave.setOnClickListener(this);
		// The stored value is applied before the listener is attached, so setting it here sends no
		// request.
		_notifyCheck.setChecked(getPersistanceManager().isNotificationEnabled(getActivity()));
		_notifyCheck.setOnCheckedChangeListener(this);
		showLoading(false);
	}
	
	@Override
	protected void onSuccess()
	{
		// A failed save leaves the screen open, since onFail only hides the loading view for this
		// request.
		if(getRequestName().equals("homesections"))
		{
			HomeController.REFRESH = true;
			getActivity().finish();
		}
		else if(getRequestName().equals("registerpush"))
		{
			// The preference is stored only after the server confirms. On failure onFail puts the
			// box back to the stored value.
			getPersistanceManager().setNotificationEnabled(getActivity(), _notifyCheck.isChecked());
			showLoading(false);
		}
	}
	
	@Override
	protected void onFail()
	{
		showLoading(false);
		if(getRequestName().equals("registerpush"))
		{
			// Without the listener, so putting the box back sends no request.
			_notifyCheck.setOnCheckedChangeListener(null);
			_notifyCheck.setChecked(getPersistanceManager().isNotificationEnabled(getActivity()));
			_notifyCheck.setOnCheckedChangeListener(this);
		}
	}
	
	@Override
	public void onClick(View view)
	{
		// Only the save button uses this listener. The adapter's current picks replace the set
		// read in init.
		_sections = _menuAdapter.getHomeSections();
		
		for(String s: _sections)
		{
			Logger.l("sections=" + s);
		}
		
		// An empty pick list is sent as a zero-length array.
		String[] sectionsArray = new String[_sections.size()];
		_sections.toArray(sectionsArray);
		
		showLoading(true);
		setCacheName("homesections");
		ModelRequest.getInstance().setHomeSections(sectionsArray, this);
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
	{
		// Each toggle sends one request with the new state; the stored preference changes only
		// when onSuccess sees the reply.
		showLoading(true);
		setCacheName("registerpush");
		ModelRequest.getInstance().userPush(isChecked, this);
	}
}
