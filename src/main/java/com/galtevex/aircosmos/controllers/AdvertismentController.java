/*
 * Drives the advertisement list screen. It loads ads into a ListView through AdvertisementAdapter
 * and lets the user switch between all ads and their own ads, filter by keyword, type and city,
 * post a new ad with pictures, and delete an ad. Clicks go through onClick, which dispatches on
 * view id and either slides a panel or sends a request through ModelRequest with this controller
 * as callback. onSuccess then separates the responses: the 'advpost' and 'advdelete' names lead to
 * a reload, and otherwise _isFirstLoad decides whether the batch replaces the list or is appended.
 * Shared flags such as _isAnimating, _isAd and _isSearching keep the panels, icons and request
 * filters in step.
 */
package com.galtevex.aircosmos.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raltevan.util.webserviceconnectionapi.communication.rebuilder.KACResult;
import com.galtevex.aircosmos.R;
import com.galtevex.aircosmos.activities.AdvertismentActivity;
import com.galtevex.aircosmos.activities.AdvertismentDetailActivity;
import com.galtevex.aircosmos.adapter.AdvertisementAdapter;
import com.galtevex.aircosmos.adapter.AdvertisementListAdapter;
import com.galtevex.aircosmos.dao.ModelRequest;
import com.galtevex.aircosmos.model.Advertisement;
import com.galtevex.aircosmos.utils.GAnalytics;
import com.galtevex.aircosmos.utils.Logger;
import com.galtevex.aircosmos.utils.PicturePicker;
import com.galtevex.aircosmos.utils.Tools;
import com.galtevex.aircosmos.utils.ui.FormEditText;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Controller of the advertisements list
 *
 */
public class AdvertismentController extends BaseController implements View.OnClickListener,
        AdapterView.OnItemClickListener, Animation.AnimationListener, AdvertisementListAdapter.DeleteListener
{

    // ---------------------------------------------------------------
    // ----- MEMBERS -----------------------------------------------
    // ---------------------------------------------------------------

    /**-------------- VIEWS AND LISTENERS**--------------------*/
    private ListView _listview;
    /**
     * Bar slid by slideUp and slideDown; its top margin is moved for real in onAnimationEnd.
     */
    private View _bottomBar;
    private Button _btnAd;
    private Button _btnAdSelf;
    private ImageButton _btnSearch;
    private ImageButton _btnWrite;
    private TextView _btnDeletePics;
    /**
     * Built once by createAnimations; both move the bottom bar by _barHeight and report to this
     * controller's animation callbacks.
     */
    private Animation slideUp;
    private Animation slideDown;
    /**-------------- OTHERS**--------------------*/
    private List<Advertisement> _ads;
    private AdvertisementAdapter _adapter;
    /**
     * Flipped as soon as a bar animation starts, so it already holds the state the bar is moving
     * to.
     */
    private boolean _bottomBarIsVisible;
    /**
     * -1 makes createAnimations measure the button row; any value <= 0 causes another measurement.
     */
    private int _barHeight;
    /**
     * True while the next list response must replace the list instead of being appended; reload
     * sets it and the first-load branch of onSuccess clears it.
     */
    private boolean _isFirstLoad;
    /**
     * Set during bar and panel animations; the detail, search and write toggles ignore clicks
     * while it is true, so a second slide cannot start mid-way.
     */
    private boolean _isAnimating;
    /**
     * True for all ads, false for the user's own ads; its negation is the last flag passed to
     * adsList and to the adapter.
     */
    private boolean _isAd;
    /**
     * Search filters sent with every list request; "" means that filter is not applied.
     */
    private String _keyword;
    private String _searchPostcode;
    private String _type;
    /**
     * type_id chosen for a new ad; "" means none, which postAd rejects as a missing mandatory
     * field.
     */
    private String _postType;
    /**
     * Checked row of the type dialog, shared by the search and post buttons; -1 opens the dialog
     * with no row checked.
     */
    private int _typeIndex;
    /**
     * Read in init from the cached 'hello' result's 'announce-types'; dialog row indexes point
     * into this array.
     */
    private KACResult[] _types;
    /**
     * Labels for _types in the same order, built the first time the type dialog opens.
     */
    private String[] _typesLbl;
    /**
     * True after a search is validated; the search button then resets the filters instead of
     * opening the panel.
     */
    private boolean _isSearching;
    /**
     * Postcode sent with a new ad, recomputed by postAd on every post.
     */
    private String _postCode;
    /**
     * Text of the last city picked from the post field's suggestions.
     */
    private String _postCodeCity;
    /**
     * Handed to PicturePicker.pick when a picture slot is tapped.
     */
    private Fragment _fragment;
    /**
     * Parallel by index to R.array.codes, which is how findPostCode maps a city to its code.
     */
    private String[] _cities;
    /**
     * Text of the last city picked from the search field's suggestions.
     */
    private String _searchPostcodeCity;
    /**
     * Slot tapped last; onResult passes it to PicturePicker so the chosen picture lands in it.
     */
    private ImageView _currentPostImage;
    
    /**-------------- SEARCH PANEL**--------------------*/
    private AutoCompleteTextView _btnSearchCity;
    private Button _btnSearchType;
    private FormEditText _btnSearchKeyword;
    
    /**-------------- POST PANEL**--------------------*/
    private AutoCompleteTextView _btnPostCity;
    private Button _btnPostType;
    private FormEditText _btnPostTitle;
    private FormEditText _btnPostPrice;
    private FormEditText _btnPostPhone;
    private FormEditText _btnPostDesc;

    // ---------------------------------------------------------------
    // ----- CODE --------------------------------------------------
    // ---------------------------------------------------------------

    /**
     * Constructor
     * @param activity
     */
    public AdvertismentController(Activity activity) {
        super(activity);
    }

    @Override
    protected void init() {
        _btnSearch = (ImageButton) findViewById(R.id.btn_search);
        _btnWrite = (ImageButton) findViewById(R.id.btn_write);
        _btnDeletePics = (TextView) findViewById(R.id.btn_pic_delete);
        _listview = (ListView) findViewById(R.id.advertisment_list);
        _bottomBar = findViewById(R.id.bottom_bar);
        _btnAd = (Button) findViewById(R.id.btn_ad);
        _btnAdSelf = (Button) findViewById(R.id.btn_ad_self);
        _btnSearchCity = (AutoCompleteTextView) findViewById(R.id.search_city);
        _btnSearchType = (Button) findViewById(R.id.search_type);
        _btnSearchKeyword = (FormEditText) findViewById(R.id.search_keyword);
        _btnPostCity = (AutoCompleteTextView) findViewById(R.id.post_city);
        _btnPostType = (Button) findViewById(R.id.post_type);
        _btnPostTitle = (FormEditText) findViewById(R.id.post_title);
        _btnPostPrice = (FormEditText) findViewById(R.id.post_price);
        _btnPostPhone = (FormEditText) findViewById(R.id.post_phone);
        _btnPostDesc = (FormEditText) findViewById(R.id.post_desc);
        // Starts in all-ads mode with no filters, so the request below asks for every ad.
        _isFirstLoad = true;
        _bottomBarIsVisible = false;
        _isAnimating = false;
        _isSearching = false;
        _isAd = true;
        // Forces createAnimations to measure the bar the first time it runs.
        _barHeight = -1;
        _keyword = "";
        _searchPostcode = "";
        _type = "";
        _postType = "";
        _typeIndex = 0;
        _searchPostcodeCity = "";
        _postCodeCity = "";
        _postCode = "";
        _typesLbl = null;

        setCacheName("adv");
        // Asks for offset 0 and one BATCH_SIZE of all ads (own-ads flag false); with _isFirstLoad
        // true the response takes the first-load branch of onSuccess.
        ModelRequest.getInstance().adsList(_keyword, _type, _searchPostcode, 0, AdvertisementAdapter.BATCH_SIZE, false, AdvertismentController.this);

        // Every button is routed to onClick, which tells them apart by view id.
        findViewById(R.id.btn_detail).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_validate).setOnClickListener(this);
        findViewById(R.id.btn_post_cancel).setOnClickListener(this);
        findViewById(R.id.btn_post_validate).setOnClickListener(this);
        _btnSearchType.setOnClickListener(this);
        _btnPostType.setOnClickListener(this);
        _btnAd.setOnClickListener(this);
        _btnAdSelf.setOnClickListener(this);
        _btnSearch.setOnClickListener(this);
        _btnWrite.setOnClickListener(this);
        _btnDeletePics.setOnClickListener(this);

        // cities autocomplete
        _cities = getActivity().getResources().getStringArray(R.array.cities);
        // Both city fields suggest entries of R.array.cities after two typed characters.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.select_dialog_item, _cities);
        _btnSearchCity.setThreshold(2);
        _btnSearchCity.setAdapter(adapter);
        _btnSearchCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Rows use android's select_dialog_item layout, so the row view is a TextView
                // whose text is the city picked.
                _searchPostcodeCity = ((TextView) view).getText().toString();

            }

        });
        // The post field gets its own adapter over the same list; its pick goes to _postCodeCity,
        // kept apart from the search pick.
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(getActivity(),
                android.R.layout.select_dialog_item, _cities);
        _btnPostCity.setThreshold(2);
        _btnPostCity.setAdapter(adapter2);
        _btnPostCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                _postCodeCity = ((TextView) view).getText().toString();

            }

        });

        // Also deletes cached picture files left from earlier, so a new post starts with none.
        initializeImages();

        // init relies on the cached 'hello' result holding an 'announce-types' list; the type
        // dialog indexes _types directly.
        KACResult hello = getResult(getCache("hello"));
        _types = hello.toMap().get("announce-types").toArray();

        // Analytics
        GAnalytics.sendScreen(getActivity(), "Vue/PetitesAnnonces");
    }
    
    /**
     * Initializes the pictures.
     */
    private void initializeImages() {
        // Resets each picture slot: default image, a tag '1', '2', ... naming its cache file, and
        // removal of that file, so postAd only sends pictures chosen after the reset.
        ViewGroup imageContainer = (ViewGroup) findViewById(R.id.image_container);
        if (imageContainer != null) {
            for (int i = 0; i < imageContainer.getChildCount(); i++) {
                ImageView img = (ImageView) imageContainer.getChildAt(i);
                img.setImageResource(R.drawable.report_btn_picture);
                // Tag i+1 is the file name: the third child maps to <external
                // storage>/<cache_folder>/3, the same path postAd rebuilds from the tag.
                img.setTag("" + (i + 1));
                File file = new File(Environment.getExternalStorageDirectory() + "/"
                        + getString(R.string.cache_folder) + "/" + (i + 1));
                if (file.exists()) {
                    file.delete();
                }
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Remembered so onResult knows which slot gets the picked picture;
                        // ENTERING is set false before the picker opens, as before the other
                        // screen changes here.
                        _currentPostImage = (ImageView) view;
                        AdvertismentActivity.ENTERING = false;
                        new PicturePicker().pick(getActivity(), _fragment);
                    }
                });
            }
        }
    }
    
    @Override
    public void onClick(View view) {
        // Toggles the bottom bar with slideDown when raised and slideUp otherwise; the visible
        // flag flips at once, and _isAnimating blocks further toggles until onAnimationEnd.
        if (view.getId() == R.id.btn_detail) {
            createAnimations();
            if (!_isAnimating) {
                _isAnimating = true;
                _bottomBar.startAnimation(_bottomBarIsVisible ? slideDown : slideUp);
                _bottomBarIsVisible = !_bottomBarIsVisible;
            }
        } else if (view.getId() == R.id.btn_ad) {
            // Acts only in own-ads mode: swaps both icons, hides the post panel, shows search in
            // place of write, and reloads all ads.
            if (!_isAd) {
                _isAd = true;
                Drawable img = getActivity().getResources().getDrawable(
                        R.drawable.announce_btn_list_on);
                _btnAd.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
                img = getActivity().getResources().getDrawable(R.drawable.announce_btn_user_off);
                _btnAdSelf.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
                findViewById(R.id.post_panel).setVisibility(View.GONE);
                _btnSearch.setVisibility(View.VISIBLE);
                _btnWrite.setVisibility(View.GONE);
                reload();
            }
        } else if (view.getId() == R.id.btn_ad_self) {
            if (_isAd) {
                // Own-ads mode needs a login; while needsTologinFirst() returns true the mode
                // stays as it is and only ENTERING is cleared.
                if (needsTologinFirst()) {
                	AdvertismentActivity.ENTERING = false;
                } else {
                    // Search belongs to all-ads mode, so its panel and button are hidden and the
                    // write button is shown.
                    findViewById(R.id.search_panel).setVisibility(View.GONE);
                    _isAd = false;
                    Drawable img = getActivity().getResources().getDrawable(
                            R.drawable.announce_btn_list_off);
                    _btnAd.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
                    img = getActivity().getResources().getDrawable(R.drawable.announce_btn_user_on);
                    _btnAdSelf.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
                    _btnSearch.setVisibility(View.GONE);
                    _btnWrite.setVisibility(View.VISIBLE);
                    reload();
                }
            }
        } else if (view.getId() == R.id.btn_search) {
            // During an active search this button is a reset: it clears every filter and field,
            // reloads the unfiltered list, then restores the search icon.
            if (_isSearching) {
                _keyword = "";
                _searchPostcode = "";
                _searchPostcodeCity = "";
                _type = "";
                // -1 leaves no row checked the next time the type dialog opens.
                _typeIndex = -1;
                _btnSearchType.setText("");
                _btnSearchCity.setText("");
                _btnSearchKeyword.setText("");
                reload();
                _isSearching = false;
                _btnSearch.setImageResource(R.drawable.announce_btn_search);
            } else {
                hideShowSearchPanel();
            }
        } else if (view.getId() == R.id.search_type || view.getId() == R.id.post_type) {
            // One dialog serves both type buttons; the id tells it which button and which type to
            // set.
            setAdvertisementType(view.getId());
        } else if (view.getId() == R.id.btn_cancel) {
            hideShowSearchPanel();
            Tools.closeKeyboard(getActivity());
        } else if (view.getId() == R.id.btn_post_cancel) {
            // Cancelling a post clears the pictures and chosen type but keeps the text fields as
            // typed.
            findViewById(R.id.post_panel).setVisibility(View.GONE);
            initializeImages();
            _postType = "";
            _btnPostType.setText("");
            Tools.closeKeyboard(getActivity());
        } else if (view.getId() == R.id.btn_validate) {
            // The search panel is hidden at once, without the slide, and _isSearching makes the
            // next search-button tap a reset.
            findViewById(R.id.search_panel).setVisibility(View.GONE);
            Tools.closeKeyboard(getActivity(), _btnSearchKeyword);
            Tools.closeKeyboard(getActivity(), _btnSearchCity);
            _keyword = _btnSearchKeyword.getText().toString();
            // A city with no matching code, or a field no longer showing the picked city, gives "",
            // which means no postcode filter.
            _searchPostcode = _searchPostcodeCity.equals(_btnSearchCity.getText().toString()) ? findPostCode(_searchPostcodeCity) : "";
            Logger.l("k="+_keyword+" p="+_searchPostcode+" t="+_type);
            _isSearching = true;
            reload();
        } else if (view.getId() == R.id.btn_write) {
            // slideDown exists here because the bar can only be raised after btn_detail ran
            // createAnimations.
            if (!_isAnimating) {
                if (_bottomBarIsVisible) {
                    _bottomBar.startAnimation(slideDown);
                    _bottomBarIsVisible = _bottomBarIsVisible ? false : true;
                }
                // The write icon becomes a close icon while the post panel is open.
                View panel = findViewById(R.id.post_panel);
                if (panel.getVisibility() == View.GONE) {
                    _btnWrite.setImageResource(R.drawable.announce_btn_close);
                } else {
                    _btnWrite.setImageResource(R.drawable.announce_btn_write);
                    Tools.closeKeyboard(getActivity());
                }
                hideShowPanel(panel);
            }
        } else if (view.getId() == R.id.btn_post_validate) {
            postAd();
        } else if (view.getId() == R.id.btn_pic_delete ) {
        	// Resets every picture slot and removes their cached files.
        	initializeImages();
        }
        
    }
    
    /**
     * Finds the post code corresponding to the city.
     * @param city
     * @return The post code corresponding to the city.
     */
    private String findPostCode(String city) {
        // Finds the city case-insensitively in _cities and returns the entry at the same index of
        // R.array.codes; a match at index 4 returns codes[4]. If that lookup throws, the error is
        // logged and the scan continues.
        int i = 0;
        for (String c : _cities) {
            if (c.equalsIgnoreCase(city)) {
                try {
                    return getActivity().getResources().getStringArray(R.array.codes)[i];
                } catch (Exception e) {
                    Logger.l(e.getMessage());
                    e.printStackTrace();
                }
            }
            i++;
        }
        // "" when no city matches; the search then has no postcode filter and a post sends an
        // empty postcode.
        return "";
    }
    
    /**
     * Hides or shows the top bar
     */
    private void hideShowSearchPanel() {
        // Ignored while any slide runs; the icon shows close while the panel is open and search
        // once it closes.
        if (!_isAnimating) {
            View panel = findViewById(R.id.search_panel);
            if (panel.getVisibility() == View.GONE) {
                _btnSearch.setImageResource(R.drawable.announce_btn_close);
            } else {
                _btnSearch.setImageResource(R.drawable.announce_btn_search);
                Tools.closeKeyboard(getActivity());
            }
            hideShowPanel(panel);
        }
    }
    
    /**
     * Animates into or out the panel.
     * @param panel
     */
    private void hideShowPanel(View panel) {
        // Visibility is set right after the animation starts, so the next call already sees the
        // new state; _panelAnimationListener holds _isAnimating for the slide's length.
        if (panel.getVisibility() == View.GONE) {
            Animation anim = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.slide_in_from_top);
            anim.setAnimationListener(_panelAnimationListener);
            panel.startAnimation(anim);
            panel.setVisibility(View.VISIBLE);
        } else {
            Animation anim = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.slide_out_to_top);
            anim.setAnimationListener(_panelAnimationListener);
            panel.startAnimation(anim);
            panel.setVisibility(View.GONE);
        }
    }
    
    /**
     * Sets the picture
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void onResult(int requestCode, int resultCode, Intent data) {
        // _currentPostImage is null until a picture slot has been tapped.
        PicturePicker.onResult(getActivity(), requestCode, resultCode, data, _currentPostImage);
    }
    
    /**
     * Posts the ad
     */
    private void postAd() {
        String title = _btnPostTitle.getText().toString();
        String desc = _btnPostDesc.getText().toString();
        String city = _btnPostCity.getText().toString();
        String price = _btnPostPrice.getText().toString();
        String phone = _btnPostPhone.getText().toString();
        // The postcode comes only from a picked suggestion still in the field, while the city is
        // sent as typed.
        _postCode = _postCodeCity.equals(city) ? findPostCode(_postCodeCity) : "";
        // Title, description and type are mandatory; city, price and phone may be empty.
        if (title == null || title.isEmpty() || _postType == null || _postType.isEmpty()
                || desc == null || desc.isEmpty()) {
            showDialog(R.string.form_mandatory, R.string.form_mandatory_ad);
        } else {
            // Only slots whose cache file exists are sent, in child order; with files 1 and 3
            // present the array is [.../1, .../3].
            List<String> picList = new ArrayList<String>();
            ViewGroup imageContainer = (ViewGroup) findViewById(R.id.image_container);
            if (imageContainer != null) {
                for (int i = 0; i < imageContainer.getChildCount(); i++) {
                    String pic = Environment.getExternalStorageDirectory() + "/"
                            + getString(R.string.cache_folder) + "/"
                            + imageContainer.getChildAt(i).getTag().toString();
                    if (new File(pic).exists()) {
                        picList.add(pic);
                    }
                }
            }
            String[] pictures = new String[picList.size()];
            picList.toArray(pictures);
            showLoading(true);
            // The name 'advpost' makes onSuccess close the post panel, reset the form and reload,
            // instead of reading the response as a list.
            setCacheName("advpost");
            ModelRequest.getInstance().postAd(title, desc, city, _postCode, price, phone,
                    _postType, pictures, null, AdvertismentController.this);
        }
    }
    
    /**
     * Shows the type picker.
     */
    private void setAdvertisementType(final int resId) {
        // Converting types to String
        if (_typesLbl == null) {
            // Labels follow _types order, so a dialog row index is also an index into _types.
            _typesLbl = new String[_types.length];
            int i = 0;
            for (KACResult k : _types) {
                _typesLbl[i++] = k.toMap().get("type_libelle").toString();
            }
        }
        // The dialog opens on _typeIndex, shared by both buttons, so it shows the last choice made
        // in either.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.agenda_category)
                .setSingleChoiceItems(_typesLbl, _typeIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int item) {
                        _typeIndex = item;
                        // The same dialog serves both buttons; resId picks which button shows the
                        // label and which type, the search's or the post's, it sets.
                        if (resId == R.id.post_type)
                            _postType = _types[item].mToString("type_id").toString();
                        else
                            _type = _types[item].mToString("type_id").toString();
                        ((Button) findViewById(resId)).setText(_typesLbl[item]);
                        dialog.dismiss();
                    }
                }).setPositiveButton(R.string.agenda_category_all, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The 'all' button clears the selection and only the type of the button
                        // that opened the dialog.
                        _typeIndex = -1;
                        if (resId == R.id.post_type)
                            _postType = "";
                        else
                            _type = "";
                        ((Button) findViewById(resId)).setText("");
                        dialogInterface.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * Reloads the list.
     */
    private void reload() {
        // Restarts the list at offset 0 with the current filters and mode; _isFirstLoad makes
        // onSuccess rebuild the adapter instead of appending.
        _isFirstLoad = true;
        findViewById(R.id.advertisment_none).setVisibility(View.GONE);
        showLoading(true);
        setCacheName("adv");
        ModelRequest.getInstance().adsList(_keyword, _type, _searchPostcode, 0, AdvertisementAdapter.BATCH_SIZE, !_isAd, AdvertismentController.this);
    }
    
    @Override
    protected void onFail() {
        // A failed request only hides the loading indicator; the list and panels stay as they
        // were.
        showLoading(false);
    }

    @Override
    protected void onSuccess() {
        // The result's text is parsed by Gson into a list of Advertisement objects.
        KACResult result = getResult();
        Gson gson = new Gson();
        // Post and delete responses carry no list; the reload's own response refills it later.
        if (getRequestName() != null && getRequestName().equals("advpost")) {
            findViewById(R.id.post_panel).setVisibility(View.GONE);
            _btnWrite.setImageResource(R.drawable.announce_btn_write);
            // Cleared once posted, so the next post must pick a type and pictures again.
            _postType = "";
            _btnPostType.setText("");
            initializeImages();
            showLoading(false);
            reload();
        } else if (getRequestName() != null && getRequestName().equals("advdelete")) {
            showLoading(false);
            reload();
        } else if (_isFirstLoad) {
            _listview.setAdapter(null);
            _ads = gson.fromJson(result.toString(),
                    new TypeToken<Collection<Advertisement>>() {
                    }.getType());
            // The adapter gets the same mode and filters as the request that produced this batch.
            _adapter = new AdvertisementAdapter(getActivity(), _ads, !_isAd, _keyword, _type, _searchPostcode, this);
            // A batch shorter than BATCH_SIZE means no further pages, so lazy loading stops; a
            // batch of 12 when BATCH_SIZE is 20 disables it.
            if (_ads == null || _ads.size() < AdvertisementAdapter.BATCH_SIZE) {
                _adapter.disableLazyLoading();
            }
            // The 'none' label appears only in own-ads mode; an empty result in either mode also
            // shows a toast.
            if (!_isAd && (_ads == null || _ads.size() <= 0)) {
                findViewById(R.id.advertisment_none).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.advertisment_none).setVisibility(View.GONE);
            }
            _listview.setAdapter(_adapter);
            _listview.setOnItemClickListener(this);
            showLoading(false);
            _isFirstLoad = false;
            if (_ads == null || _ads.size() == 0) {
                Toast.makeText(getActivity(), getString(R.string.no_result), Toast.LENGTH_LONG).show();
            }
        } else {
            // Any later response is a further page: its items are added to the adapter, which is
            // then told its data is ready.
            List<Advertisement> appendToList = gson.fromJson(result.toString(),
                    new TypeToken<Collection<Advertisement>>() {
                    }.getType());
            if (appendToList == null || appendToList.size() < AdvertisementAdapter.BATCH_SIZE) {
                _adapter.disableLazyLoading();
            }
            if (appendToList != null && appendToList.size() > 0) {
                _adapter.addArticles(appendToList);
                Logger.l("EventsList size = " + _ads.size());
            }
            _adapter.onDataReady();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        // pos indexes _ads, and the ad's id goes to the detail screen under EXTRA_ID.
        Intent intent = new Intent(getActivity(), AdvertismentDetailActivity.class);
        intent.putExtra(AdvertismentDetailController.EXTRA_ID, _ads.get(pos).getId());
        AdvertismentActivity.ENTERING = false;
        getActivity().startActivity(intent);
    }

    private void createAnimations() {
        // Measures the button row once; slideUp moves by -height and slideDown by +height, each
        // over 500 ms.
        if (_barHeight <= 0) {
            _barHeight = findViewById(R.id.bottom_bar_buttons).getMeasuredHeight();
        }
        if (slideUp == null) {
            slideUp = new TranslateAnimation(0, 0, 0, -_barHeight);
            slideUp.setDuration(500);
            slideUp.setFillEnabled(true);
            slideUp.setFillBefore(true);
            slideUp.setAnimationListener(this);
        }
        if (slideDown == null) {
            slideDown = new TranslateAnimation(0, 0, 0, _barHeight);
            slideDown.setDuration(500);
            slideDown.setFillEnabled(true);
            slideDown.setFillBefore(true);
            slideDown.setAnimationListener(this);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) _bottomBar
                .getLayoutParams();
        // With no fill after, the view snaps back when the slide ends, so the move is applied here
        // through the top margin: with a 120 px bar, slideUp lowers topMargin by 120 and slideDown
        // raises it by 120.
        params.topMargin = params.topMargin + (animation == slideDown ? _barHeight : -_barHeight);
        _bottomBar.setLayoutParams(params);
        _isAnimating = false;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        // nothing to do

    }

    @Override
    public void onAnimationStart(Animation animation) {
        // Lengthens advertisment_detail's layout by the bar height whenever a bar slide starts.
        View v = findViewById(R.id.advertisment_detail);
        v.layout(0, 0, v.getWidth(), v.getHeight() + _barHeight);
    }

    /**
     * Listener called when the panel is animating
     */
    private Animation.AnimationListener _panelAnimationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
            // Shared by the search and post panels, so either slide blocks the toggles until it
            // ends.
            _isAnimating = true;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            _isAnimating = false;
        }
    };

    public <T extends AdvertismentActivity.PlaceholderFragment> void setFragment(Fragment f) {
        // The fragment stored here is the one PicturePicker.pick receives.
        _fragment = f;
    }

    @Override
    public void onDelete(final int position) {
        // On yes, deletes the ad at this position of _ads under the name 'advdelete', whose
        // success reloads the list; cancel just closes the dialog.
        new AlertDialog.Builder(getActivity()).setTitle(R.string.confirm).setMessage(R.string.delete_ad)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                    	showLoading(true);
                        setCacheName("advdelete");
                        ModelRequest.getInstance().deleteAd(_ads.get(position).getId(), AdvertismentController.this);
                    }

                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert).show();
    }
}
