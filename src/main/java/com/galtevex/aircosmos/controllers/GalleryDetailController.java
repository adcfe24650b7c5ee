/*
 * Shows one album. It reads the album id from the launching intent and requests that gallery under
 * the cache name "gallery" plus the id. On success it fills a ViewPager through ImageAdapter and
 * builds a row of thumbnails. The pager and the thumbnails stay in step through _currentPosition:
 * tapping a thumbnail moves the pager, and each page change moves the highlight colour and the
 * caption. A tap reported by ImageAdapter shows or hides the caption and the thumbnail row
 * together.
 */
package com.galtevex.aircosmos.controllers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltevan.util.webserviceconnectionapi.communication.rebuilder.KACResult;
import com.galtevex.aircosmos.R;
import com.galtevex.aircosmos.adapter.ImageAdapter;
import com.galtevex.aircosmos.dao.ModelRequest;
import com.galtevex.aircosmos.model.GalleryItem;
import com.galtevex.aircosmos.utils.GAnalytics;
import com.galtevex.aircosmos.utils.ImageCache;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Collection;
import java.util.List;

/**
 * Controller for gallery detail
 */
public class GalleryDetailController extends BaseController implements View.OnClickListener, ImageAdapter.ImageClickListener, ViewPager.OnPageChangeListener {
    /**
     * Intent extra key under which GalleryController passes the album id.
     */
    public static String EXTRA_ALBUM_ID = "EXTRA_ALBUM_ID";
    private String _abumId;
    private ViewPager _imagePager;
    private ImageAdapter _adapter;
    private List<GalleryItem> _items;
    private TextView _desc;
    private LinearLayout _galleryLinear;
    private View _galleryListContainer;
    /**
     * Index of the shown page and of the highlighted thumbnail.
     */
    private int _currentPosition;
    /**
     * Thumbnail backgrounds: transparent when not selected, the progress bar colour when selected.
     */
    private int _offColor;
    private int _onColor;

    public GalleryDetailController(Activity activity) {
        super(activity);
    }

    @Override
    protected void init() {
        _abumId = getActivity().getIntent().getStringExtra(EXTRA_ALBUM_ID);
        _imagePager = (ViewPager) findViewById(R.id.gallery_pager);
        _desc = (TextView) findViewById(R.id.gallery_desc);
        _galleryListContainer = findViewById(R.id.gallery_list_container);
        _galleryLinear = (LinearLayout) findViewById(R.id.gallery_list);
        _offColor = getActivity().getResources().getColor(android.R.color.transparent);
        _onColor = getActivity().getResources().getColor(R.color.progress_bar_color);
        _imagePager.setOnClickListener(this);
        setCacheName("gallery" + _abumId);
        ModelRequest.getInstance().gallery(_abumId, this);
        GAnalytics.sendScreen(getActivity(), "Vue/Images");


    }

    @Override
    protected void onSuccess() {
        KACResult k = getResult();
        Gson gson = new Gson();
        _items = gson.fromJson(k.toString(), new TypeToken<Collection<GalleryItem>>() {
        }.getType());
        _currentPosition = 0;
        showLoading(false);
        // With an empty or missing list, no thumbnails are built.
        if (_items != null && _items.size() > 0) {
            _adapter = new ImageAdapter(getActivity(), _items, this);
            _imagePager.setAdapter(_adapter);
            _imagePager.setOnPageChangeListener(this);
            _desc.setText(_items.get(0).getName());
            int index = 0;
            for (GalleryItem gal : _items) {
                // With a root given, inflate adds the thumb layout to _galleryLinear and returns
                // the root, so the new thumb is taken as the last child.
                View.inflate(getActivity(), R.layout.thumb, _galleryLinear);
                View mainView = _galleryLinear.getChildAt(_galleryLinear.getChildCount() - 1);
                ImageView img = (ImageView) mainView.findViewById(R.id.image);
                ImageCache cache = new ImageCache(img, gal.getThumb()).disableAnimation();
                // Only the first thumbnail gets a listener, so its highlight appears once its
                // image has shown.
                if (index == _currentPosition) {
                    cache.setListener(new ImageCache.ImageCacheListener() {
                        @Override
                        public void onImageShow() {
                            _galleryLinear.getChildAt(_currentPosition).setBackgroundColor(_onColor);
                        }

                        @Override
                        public void onImageShow(Bitmap bmp) {

                        }

                        @Override
                        public void onImageFail() {

                        }
                    });
                }
                // The tag is the thumb's index in both _galleryLinear and _items, and onClick
                // reads it back.
                mainView.setTag(index++);
                mainView.setOnClickListener(this);
                cache.execute();
            }
        }
    }

    @Override
    public void onClick(View view) {
        int position = (Integer) view.getTag();
        // The pager reports this change through onPageSelected, which moves the highlight and the
        // caption.
        _imagePager.setCurrentItem(position, true);
        _currentPosition = position;
    }

    /**
     * The caption and the thumbnail row are hidden or shown together, depending on whether the
     * caption is visible.
     */
    private void showHideDesc() {
        if (_desc.getVisibility() == View.VISIBLE) {
            _galleryListContainer.setVisibility(View.GONE);
            _desc.setVisibility(View.GONE);
        } else {
            _galleryListContainer.setVisibility(View.VISIBLE);
            _desc.setVisibility(View.VISIBLE);

        }

    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {
        View view = _galleryLinear.getChildAt(i);
        // Clears the old highlight before _currentPosition moves to the new page; reversing these
        // steps would leave the old thumbnail lit.
        _galleryLinear.getChildAt(_currentPosition).setBackgroundColor(_offColor);
        view.setBackgroundColor(_onColor);
        _desc.setText(_items.get(i).getName());
        _currentPosition = i;
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onClick() {
        showHideDesc();
    }
}
