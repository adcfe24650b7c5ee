/*
 * Drives the event form: a city with autocomplete from a resource list, a title, a description, a
 * category from the event types in the cached "hello" result, and a date picked in a dialog. post
 * checks the title and description, then sends everything through ModelRequest.userReport with the
 * stored latitude and longitude, and this controller receives the reply. The chosen date lives in
 * _y, _m and _d with a zero-based month, as Calendar and DatePickerDialog use. It becomes a
 * year-month-day string for sending and a longer label for the button. A success reply clears the
 * form, and any reply ends the loading state.
 */
package com.galtevex.aircosmos.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Toast;

import com.raltevan.util.webserviceconnectionapi.communication.rebuilder.KACResult;
import com.galtevex.aircosmos.R;
import com.galtevex.aircosmos.dao.ModelRequest;
import com.galtevex.aircosmos.utils.Logger;
import com.galtevex.aircosmos.utils.Tools;
import com.galtevex.aircosmos.utils.ui.FormEditText;

import java.util.Calendar;

/**
 * Controller for posting events
 */
public class CreateEventController extends BaseController implements View.OnClickListener, DatePickerDialog.OnDateSetListener {
    private AutoCompleteTextView _city;
    private FormEditText _title;
    private FormEditText _desc;
    private Button _btnType;
    private Button _btnDate;
    private Button _btnContribute;
    /**
     * Index checked in the category dialog; it starts at 0, so the first type is preselected.
     */
    private int _typeIndex;
    private int _postCodeIndex;
    /**
     * Chosen date with a zero-based month; init and clearForm set it to today, and onDateSet sets
     * it to the picked day.
     */
    private int _y, _m, _d;
    /**
     * Event types taken from the cached result; their labels are built on the first use of the
     * category dialog.
     */
    private KACResult[] _types;
    private String[] _typesLbl;

    public CreateEventController(Activity activity) {
        super(activity);
    }

    @Override
    protected void init() {
        _city = (AutoCompleteTextView) findViewById(R.id.post_city);
        _title = (FormEditText) findViewById(R.id.post_title);
        _desc = (FormEditText) findViewById(R.id.post_desc);
        _btnDate = (Button) findViewById(R.id.post_date);
        _btnType = (Button) findViewById(R.id.post_type);
        _btnContribute = (Button) findViewById(R.id.btn_contribute);
        _postCodeIndex = -1;
        Calendar date = Calendar.getInstance();
        _y = date.get(Calendar.YEAR);
        _m = date.get(Calendar.MONTH);
        _d = date.get(Calendar.DATE);

        // Reads the event types from the cached "hello" result, which must hold an "events-types"
        // array.
        KACResult hello = getResult(getCache("hello"));
        _types = hello.toMap().get("events-types").toArray();

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_item, getActivity().getResources().getStringArray(R.array.cities));
        // Suggestions appear after two typed characters.
        _city.setThreshold(2);
        _city.setAdapter(adapter);
        _city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                _postCodeIndex = position;

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                _postCodeIndex = -1;
            }
        });

        _btnType.setOnClickListener(this);
        _btnDate.setOnClickListener(this);
        _btnContribute.setOnClickListener(this);
        showLoading(false);

    }

    @Override
    protected void onSuccess() {
        KACResult k = getResult();
        // The toast only appears when the reply carries an event_id.
        if (k != null && k.toMap().containsKey("event_id")) {
            Toast.makeText(getActivity(), getString(R.string.event_post_success), Toast.LENGTH_LONG).show();
        }
        clearForm();
        showLoading(false);

    }

    @Override
    protected void onFail() {
        KACResult k = getResult();
        if (k != null) {
            Logger.l(k.toString());
            showDialog(R.string.error, k.toString());
        }
        showLoading(false);
    }

    private void clearForm(){
        _city.setText("");
        _title.setText("");
        _desc.setText("");
        _btnDate.setText("");
        _btnType.setText("");
        // The date goes back to today, as on a new form.
        Calendar date = Calendar.getInstance();
        _y = date.get(Calendar.YEAR);
        _m = date.get(Calendar.MONTH);
        _d = date.get(Calendar.DATE);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.post_type) {
            // Labels are built once from type_libelle and kept for later openings.
            if (_typesLbl == null) {
                _typesLbl = new String[_types.length];
                int index = 0;
                for (KACResult k : _types) {
                    _typesLbl[index++] = k.toMap().get("type_libelle").toString();
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.agenda_category);
            // Picking an item keeps its index, shows its label on the button and closes the
            // dialog; post sends the button text.
            builder.setSingleChoiceItems(_typesLbl, _typeIndex, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    _typeIndex = item;
                    _btnType.setText(_typesLbl[item]);
                    dialog.dismiss();

                }
            });
            AlertDialog alert = builder.create();
            alert.show();

        } else if (view.getId() == R.id.post_date) {
            // The dialog opens on the current choice, which is today by default.
            new DatePickerDialog(getActivity(), this, _y, _m, _d).show();
        } else if (view.getId() == R.id.btn_contribute) {
            post();
        }
    }

    private void post() {
        String city = _city.getText().toString();
        String title = _title.getText().toString();
        String desc = _desc.getText().toString();
        // The type is sent as the label shown on the button, and is empty if none was chosen.
        String type = _btnType.getText().toString();
        // A date is always sent, today's if the user never picked one.
        String date = getDate(_y, _m, _d);
        if (title != null && !title.isEmpty() && desc != null && !desc.isEmpty()) {
            // The location comes from the persistence manager, not from this form.
            double lat = getPersistanceManager().getLat(getActivity());
            double lon = getPersistanceManager().getLon(getActivity());
            showLoading(true);
            ModelRequest.getInstance().userReport("event", date, title, desc, lat, lon, city, type, null, null, this);
        } else
            showDialog(R.string.form_mandatory, R.string.form_mandatory_ev);
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        _y = year;
        _m = month;
        _d = day;
        _btnDate.setText(getFormattedDate(_y, _m, _d));
    }

    /**
     * Builds the date that is sent. It adds 1 to the zero-based month and pads the month to two
     * digits, but leaves the day unpadded. Example: m = 2 and d = 5 give the year then "-03-5"; m
     * = 9 gives "10" with no padding, since 9 is not below 9.
     */
    private String getDate(int y, int m, int d) {
        return new StringBuilder()
                .append(y)
                .append("-")
                .append((m < 9) ? "0" : "")
                .append(m + 1)
                .append("-")
                .append(d)
                .toString();
    }

    /**
     * Reformats a yyyy-MM-dd string with the pattern EEEE d MMMM (weekday name, day, month name)
     * through Tools.getDate.
     */
    private String getDate(String date) {
        return Tools.getDate(date, "yyyy-MM-dd", "EEEE d MMMM");
    }

    private String getFormattedDate(int y, int m, int d) {

        // Goes through the format that is sent, so the button shows the same date that post will
        // send.
        return getDate(getDate(y, m, d));
    }
}
