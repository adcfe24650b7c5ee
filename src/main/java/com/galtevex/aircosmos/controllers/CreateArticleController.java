/*
 * Drives the article report form: title, description, place and a row of media slots, sent with
 * the chosen location through ModelRequest.userReport, with this controller as the callback. Each
 * slot in the media container is an ImageView tagged with its 1-based position. A picked picture
 * or a recorded audio is stored in the cache folder as "image" or "audio" plus that tag, and
 * getMedia later collects whichever of those files exist. The place comes from the public static
 * CITY, LAT and LON, which init and clearForm reset and onResume shows on the place button.
 * onSuccess and onFail end the loading state, and a success also clears the form and its cached
 * files.
 */
package com.galtevex.aircosmos.controllers;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.raltevan.util.webserviceconnectionapi.communication.rebuilder.KACResult;
import com.galtevex.aircosmos.R;
import com.galtevex.aircosmos.activities.AudioDialog;
import com.galtevex.aircosmos.activities.CreateArticleActivity;
import com.galtevex.aircosmos.activities.MapDialog;
import com.galtevex.aircosmos.activities.MediaChooseDialog;
import com.galtevex.aircosmos.dao.ModelRequest;
import com.galtevex.aircosmos.utils.GAnalytics;
import com.galtevex.aircosmos.utils.Logger;
import com.galtevex.aircosmos.utils.PicturePicker;
import com.galtevex.aircosmos.utils.ui.FormEditText;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Controller for creating an article
 */
public class CreateArticleController extends BaseController implements View.OnClickListener, MediaChooseDialog.MediaChooserListener, AudioDialog.AudioRecoderListener {
    /**
     * File-name prefixes for a slot's cached files; with the slot tag they give names such as
     * "image2" or "audio2".
     */
    private final static String IMAGE = "image";
    private final static String AUDIO = "audio";
    private FormEditText _title;
    private FormEditText _desc;
    private TextView _btnDelete;
    private Button _place;
    private Button _btnContribute;
    private ImageView _currentPostImage;
    /**
     * Handed to PicturePicker.pick when a picture is chosen; it stays null until setFragment is
     * called.
     */
    private Fragment _fragment;
    /**
     * Place chosen for the article, public and static so it outlives this controller; an empty
     * value means no place has been chosen.
     */
    public static String CITY;
    /**
     * Cache folder under external storage, ending in a slash, so a slot's file is _path plus
     * prefix plus tag.
     */
    private String _path;
    /**
     * Coordinates sent with the article; they stay 0 when no place has been chosen.
     */
    public static double LAT;
    public static double LON;


    public CreateArticleController(Activity activity) {
        super(activity);
    }

    @Override
    protected void init() {
        _title = (FormEditText) findViewById(R.id.post_title);
        _desc = (FormEditText) findViewById(R.id.post_desc);
        _place = (Button) findViewById(R.id.post_place);
        _btnDelete = (TextView) findViewById(R.id.btn_media_delete);
        _btnContribute = (Button) findViewById(R.id.btn_contribute);
        _path = Environment.getExternalStorageDirectory() + "/" + getString(R.string.cache_folder) + "/";
        // The place is reset each time the form is built, so an earlier choice is not reused.
        LAT = 0;
        LON = 0;
        CITY = "";
        _place.setOnClickListener(this);
        _btnContribute.setOnClickListener(this);
        _btnDelete.setOnClickListener(this);

        // This also deletes any slot files left from an earlier form, so they are not posted with
        // this one.
        initializeMedia();
        showLoading(false);
        GAnalytics.sendScreen(getActivity(), "Vue/Reportage");

    }

    /**
     * Shows the place chosen while the map screen was open; an empty CITY leaves the button text
     * as it is.
     */
    public void onResume() {
        if (CreateArticleController.CITY != null && !CreateArticleController.CITY.isEmpty() && _place != null) {
            _place.setText(CreateArticleController.CITY);
        }
    }

    @Override
    protected void onSuccess() {
        KACResult k = getResult();
        // The toast needs an article_id in the reply, but the form is cleared after any success
        // reply.
        if (k != null && k.toMap().containsKey("article_id")) {
            Toast.makeText(getActivity(), getString(R.string.article_post_success), Toast.LENGTH_LONG).show();
        }
        clearForm();
        showLoading(false);
    }

    private void clearForm(){
        // Resets every slot and deletes its cached image and audio files, and the chosen place,
        // so nothing is sent twice.
        initializeMedia();

        _title.setText("");
        _desc.setText("");
        _place.setText("");
        LAT = 0;
        LON = 0;
        CITY = "";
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


    @Override
    public void onClick(View view) {
        if (view == _btnContribute) {
            post();
        } else if (view == _btnDelete) {
            // The delete button empties every slot, not only the current one.
            initializeMedia();
        } else if (view == _place) {
            getActivity().startActivity(new Intent(getActivity(), MapDialog.class));
        }
    }

    private void post() {
        String title = _title.getText().toString();
        String desc = _desc.getText().toString();
        // Title and description are both required; media and place may be empty.
        if (title != null && !title.isEmpty() && desc != null && !desc.isEmpty()) {
            String[] pictures = getMedia(IMAGE);
            String[] audios = getMedia(AUDIO);
            showLoading(true);
            // Sent as an "article" with no date, city or type, and with this controller receiving
            // onSuccess or onFail.
            ModelRequest.getInstance().userReport( "article", "", title, desc, LAT, LON, "", "", pictures, audios, this);
        } else {
            showDialog(R.string.form_mandatory, R.string.form_mandatory_ar);
        }
    }

    /**
     * Collects the cached files of one kind for every slot, in slot order. Example: if slots 1 and
     * 3 hold pictures and slot 2 holds audio, getMedia(IMAGE) gives _path+"image1" and
     * _path+"image3". Slots with no file are skipped, so with nothing picked the result is an
     * empty array.
     */
    private String[] getMedia(String type) {
        ViewGroup mediaContainer = (ViewGroup) findViewById(R.id.media_container);
        List<String> tempList = new ArrayList<>();
        if (mediaContainer != null) {
            for (int i = 0; i < mediaContainer.getChildCount(); i++) {
                // The tag read here is the one set by initializeMedia, so that method must have
                // run first.
                ImageView img = (ImageView) mediaContainer.getChildAt(i);
                String filename = _path + type + img.getTag().toString();
                File file = new File(filename);
                if (file.exists()) {
                    tempList.add(filename);
                }
            }
        }
        String[] medias = new String[tempList.size()];
        tempList.toArray(medias);
        return medias;
    }

    public void setFragment(Fragment f) {
        _fragment = f;
    }

    public void onResult(int requestCode, int resultCode, Intent data) {
        // A slot holds either a picture or an audio, so picking a picture deletes that slot's
        // audio file. A cancelled pick leaves a slot holding audio as it is.
        if (resultCode != Activity.RESULT_OK && new File(_path + AUDIO + _currentPostImage.getTag()).exists())
            return;
        // Reached on any successful pick, or on a cancel when the slot holds no audio; the picture
        // is saved under the same slot's image name.
        deleteFile(AUDIO + _currentPostImage.getTag());
        PicturePicker.onResult(getActivity(), requestCode, resultCode, data, _currentPostImage, IMAGE + _currentPostImage.getTag().toString());
    }

    /**
     * Puts every slot back to the empty picture icon and numbers it 1, 2, 3 and so on through its
     * tag. It deletes both files of each slot and makes a tap open the media chooser for that
     * slot.
     */
    private void initializeMedia() {

        ViewGroup mediaContainer = (ViewGroup) findViewById(R.id.media_container);
        if (mediaContainer != null) {
            for (int i = 0; i < mediaContainer.getChildCount(); i++) {
                ImageView img = (ImageView) mediaContainer.getChildAt(i);
                img.setImageResource(R.drawable.report_btn_picture);
                img.setTag((i + 1) + "");
                deleteFile(IMAGE + (i + 1));
                deleteFile(AUDIO + (i + 1));
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Remembers the tapped slot; onResult, onChooseAudio and onRecorded all
                        // act on it.
                        _currentPostImage = (ImageView) view;
                        new MediaChooseDialog(getActivity(), R.style.AudioStyle, CreateArticleController.this).show();
                    }
                });
            }
        }
    }

    private void deleteFile(String filename) {
        File file = new File(_path + filename);
        if (file.exists())
            file.delete();
    }

    @Override
    public void onChoosePicture() {
        CreateArticleActivity.ENTERING = false;
        new PicturePicker().pick(getActivity(), _fragment);
    }

    @Override
    public void onChooseAudio() {
        // The recorder writes straight to the slot's audio name, for example _path+"audio2" for
        // the second slot.
        new AudioDialog(getActivity(), R.style.AudioStyle, _path+AUDIO+_currentPostImage.getTag(), this).show();
    }

    @Override
    public void onRecorded() {
        // Mirrors onResult: a recorded audio replaces the slot's picture, and the picture file is
        // deleted.
        deleteFile(IMAGE+_currentPostImage.getTag());
        _currentPostImage.setImageResource(R.drawable.report_img_audio);
    }

}
