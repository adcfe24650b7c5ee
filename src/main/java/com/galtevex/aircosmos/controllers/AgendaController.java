/*
 * Drives the agenda screen. A search form (category, start date, city) builds an options map and
 * sends it to ModelRequest.eventsList, with this controller as the callback. onSuccess turns the
 * returned "list" into Event objects and shows them through an EventAdapter. The _isFirstLoad flag
 * decides whether a reply replaces the list and hides the form, or is appended as a further page;
 * onBackPressed brings the form back and resets that flag. Tapping an event hands it to
 * AgendaDetailController through its static field before the detail activity starts.
 */
package com.galtevex.aircosmos.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Toast;

import com.raltevan.util.webserviceconnectionapi.communication.rebuilder.KACResult;
import com.galtevex.aircosmos.R;
import com.galtevex.aircosmos.activities.AgendaDetailActivity;
import com.galtevex.aircosmos.adapter.EventAdapter;
import com.galtevex.aircosmos.dao.ModelRequest;
import com.galtevex.aircosmos.model.Event;
import com.galtevex.aircosmos.utils.GAnalytics;
import com.galtevex.aircosmos.utils.Logger;
import com.galtevex.aircosmos.utils.Tools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class AgendaController extends BaseController implements View.OnClickListener, DatePickerDialog.OnDateSetListener, AdapterView.OnItemClickListener {

	/**
	 * Boolean intent extra; when true, init skips the form and at once requests events from the
	 * current start date, which defaults to today.
	 */
	public static final String EXTRA_TODAY_AGENDA = "EXTRA_TODAY_AGENDA";

	private Button _btnCategory;
	private Button _btnDateStart;
	private ListView _eventList;
	private Button _btnSearch;
	private AutoCompleteTextView _city;
	private View _logo;
	private View _title;

	private EventAdapter _adapter;
	private List<Event> _events;

	/**
	 * Start date kept as Calendar fields; the month is zero-based, as Calendar and
	 * DatePickerDialog use it, and getDate adds one.
	 */
	int _startYear;
	int _startMonth;
	int _startDay;

	/**
	 * Id of the view that last went through the date-picker branch of onClick; onDateSet applies a
	 * date only when this is the start-date button.
	 */
	int _currentDatePicker;

	private String[] _choices;
	/**
	 * Index into _choices, or -1 when no category is chosen, which setSingleChoiceItems shows as
	 * nothing checked.
	 */
	private int _category;

	/**
	 * True while the next successful reply is a fresh search that rebuilds the adapter; false once
	 * results are shown, so later replies are pages appended to the adapter.
	 */
	private boolean _isFirstLoad;

	private String[] _cities;

	public AgendaController(Activity activity) {
		super(activity);
	}
	
	
	@Override
	protected void init() {
		_btnCategory = (Button) findViewById(R.id.agenda_category);
		_btnDateStart = (Button) findViewById(R.id.agenda_date_start);
		_btnSearch = (Button) findViewById(R.id.btn_search);
		_eventList = (ListView) findViewById(R.id.event_list);
		_city = (AutoCompleteTextView) findViewById(R.id.agenda_city);
		_logo = findViewById(R.id.logo);
		_title = findViewById(R.id.title);
		_isFirstLoad = true;

		Calendar date = Calendar.getInstance();
		_startYear = date.get(Calendar.YEAR);
		_startMonth = date.get(Calendar.MONTH);
		_startDay = date.get(Calendar.DAY_OF_MONTH);
		
		// Category labels come from the cached "hello" result's "events-types" array; their order
		// sets the indexes stored in _category.
		KACResult r = getResult(getCache("hello"));
		KACResult[] cat = r.toMap().get("events-types").toArray();
		_choices = new String[cat.length];
		int i = 0;
		for(KACResult s : cat){
			_choices[i++] = s.toMap().get("type_libelle").toString();
		}
		_category = -1;
		
		_btnCategory.setOnClickListener(this);
		_btnDateStart.setOnClickListener(this);
		_btnSearch.setOnClickListener(this);
		
		_cities = getActivity().getResources().getStringArray(R.array.cities);
        // City suggestions for the AutoCompleteTextView
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_item, _cities);
        
        // Suggestions from the cities array appear only once two characters are typed.
        _city.setThreshold(2);
        _city.setAdapter(adapter);
		
        _city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
			}
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
        // Today's-agenda mode hides the form and fetches at once with an empty type and city, so
        // only the date filters the results.
        if(getActivity().getIntent().getBooleanExtra(EXTRA_TODAY_AGENDA, false)) {
        	findViewById(R.id.agenda_form).setVisibility(View.GONE);
        	
        	HashMap<String, String> options = new HashMap<String, String>();
    		options.put("type", "");
    		options.put("date", getStartDate());
    		options.put("city", "");
    		ModelRequest.getInstance().eventsList(options, 0, EventAdapter.BATCH_SIZE, "date", "asc", this);
    		showLoading(true);
        } else {
        	showLoading(false);
        }
        GAnalytics.sendScreen(getActivity(), "Vue/Agenda");
	}

	public void onClick(View v) 
	{
		if (v.getId() == R.id.agenda_category) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.agenda_category)
			.setPositiveButton(R.string.agenda_category_all, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					_category = -1;
					_btnCategory.setText("");
					dialog.dismiss();
				}
			});
			
			// Choosing an item stores its index and shows its label on the button. The search
			// sends that button text as the type, so the "all" button clears it in order to send
			// an empty type.
			builder.setSingleChoiceItems(_choices, _category, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					_category  = item;
					_btnCategory.setText(_choices[_category]);
					dialog.dismiss();
				}
			});		
			AlertDialog alert = builder.create();
			alert.show();
			
		} else if(v.getId() == R.id.btn_search) {
			
			Logger.l("type=" + _btnCategory.getText().toString());
			
			HashMap<String, String> options = new HashMap<String, String>();
			options.put("type", _btnCategory.getText().toString());
			options.put("date", getStartDate());
			options.put("city", _city.getText().toString());
			// Always asks for the first page (offset 0) of BATCH_SIZE events, sorted by date
			// ascending.
			ModelRequest.getInstance().eventsList(options, 0, EventAdapter.BATCH_SIZE, "date", "asc", this);
			showLoading(true);
			
		} else {
			// Any other clicked view has its id recorded; only the start-date button opens a
			// picker, seeded with the current start date.
			_currentDatePicker = v.getId();
			if(v.getId() == R.id.agenda_date_start)
				(new DatePickerDialog(getActivity(), this, _startYear, _startMonth, _startDay)).show();
			
		}
		
	}


	/**
	 * Returns true when it consumed the back press by bringing the form back over the results;
	 * resetting _isFirstLoad makes the next search replace the list instead of appending to it.
	 */
	public boolean onBackPressed() {
		boolean handled = true;
		if (findViewById(R.id.agenda_form).getVisibility() == View.GONE) {
			findViewById(R.id.agenda_form).setVisibility(View.VISIBLE);
			_logo.setVisibility(View.VISIBLE);
			_title.setVisibility(View.GONE);
			_isFirstLoad = true;
		} else {
			handled = false;
		}
        return handled;
    }

	public void onDateSet(DatePicker view, int year, int month, int day) {
		if(_currentDatePicker == R.id.agenda_date_start) {
			_startYear = year;
			_startMonth = month;
			_startDay = day;
			
			_btnDateStart.setText(getFormattedDate(_startYear, _startMonth, _startDay));			
		}
		
		
	}

	
	private String getDate(int year, int month, int day) {
		// Builds yyyy-MM-dd from the zero-based month: month 8 gives "09" because month+1 is below
		// ten, while month 9 gives "10"; the day is written without padding.
		return "" + year + "-" + ((month<9) ? "0" : "") + (month+1) + "-" + day;
	}
	
	private String getDate(String d) {
		// Reparses that string into a display form (weekday, day number, month name) through
		// Tools.getDate.
		return Tools.getDate(d, "yyyy-MM-dd", "EEEE d MMMM");
	}
	
	private String getFormattedDate(int year, int month, int day) {
		return getDate(getDate(year, month, day));
	}
	
	private String getStartDate() {
		return getDate(_startYear, _startMonth, _startDay);
	}
	
	@Override
	protected void onSuccess() {
		KACResult r = getResult();
		KACResult[] result = r.toMap().get("list").toArray();
		if(_isFirstLoad) {
			
			_events = new ArrayList<Event>();
			for( KACResult ev : result)
				_events.add(new Event(ev));

			Logger.l("type=" + _btnCategory.getText().toString());

			_adapter = new EventAdapter(getActivity(), _events, _btnCategory.getText().toString(), getStartDate(), _city.getText().toString(), this);
			
			// A page shorter than BATCH_SIZE means there is nothing more to fetch, so the adapter
			// stops asking for further pages.
			if(_events == null || _events.size() < EventAdapter.BATCH_SIZE)
				_adapter.disableLazyLoading();

			if(_events == null || _events.size() <= 0)
				Toast.makeText(getActivity(), getString(R.string.agenda_no_result), Toast.LENGTH_LONG).show();
			
			_eventList.setAdapter(_adapter);
			_eventList.setOnItemClickListener(this);

			findViewById(R.id.agenda_form).setVisibility(View.GONE);
			_logo.setVisibility(View.GONE);
			_title.setVisibility(View.VISIBLE);

			showLoading(false);
			_isFirstLoad = false;
		} else {
			// For a later page, the events are converted and appended to the existing adapter,
			// then onDataReady tells it the pending load has finished.
			List<Event> eventsList = new ArrayList<Event>();
			for( KACResult ev : result)
				eventsList.add(new Event(ev));

			if(eventsList == null || eventsList.size() < EventAdapter.BATCH_SIZE)
				_adapter.disableLazyLoading();
			
			if(eventsList != null && eventsList.size() > 0) {
				_adapter.addArticles(eventsList);
				Logger.l("EventsList size = "+ _events.size());
			} 				
		
			_adapter.onDataReady();
		}
	}

	@Override
	protected void onFail() {
		showLoading(false);
		// A failed later page stops lazy loading so the adapter does not keep requesting; a failed
		// first search only hides the loading indicator and leaves the form in place.
		if(!_isFirstLoad) {
			Logger.l("loadMaxfailed");
			if(_adapter != null)
				_adapter.disableLazyLoading();
		}
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The detail screen reads the event from this static field in its init, so the field must
		// be set before the activity starts.
		AgendaDetailController.event = _events.get(position);
		getActivity().startActivity(new Intent(getActivity(), AgendaDetailActivity.class));
	}
}
