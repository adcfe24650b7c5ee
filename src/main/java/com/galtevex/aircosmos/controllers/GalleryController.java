/*
 * Shows the gallery albums in a grid. init requests the gallery with an empty album id under the
 * cache name "gallery", and onSuccess parses the JSON reply with Gson into GalleryItem objects for
 * a GalleryAdapter. Tapping a cell opens GalleryDetailActivity with that item's id.
 */
package com.galtevex.aircosmos.controllers;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.raltevan.util.webserviceconnectionapi.communication.rebuilder.KACResult;
import com.galtevex.aircosmos.R;
import com.galtevex.aircosmos.activities.GalleryDetailActivity;
import com.galtevex.aircosmos.adapter.GalleryAdapter;
import com.galtevex.aircosmos.dao.ModelRequest;
import com.galtevex.aircosmos.model.GalleryItem;
import com.galtevex.aircosmos.utils.GAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Collection;
import java.util.List;

/**
 * Controller for gallery list
 */
public class GalleryController extends BaseController implements AdapterView.OnItemClickListener {
    private GridView _galleryGrid;
    private List<GalleryItem> _items;

    public GalleryController(Activity activity) {
        super(activity);
    }

    @Override
    protected void init() {

        _galleryGrid = (GridView) findViewById(R.id.gallery_grid);
        setCacheName("gallery");
        ModelRequest.getInstance().gallery("",this);
        GAnalytics.sendScreen(getActivity(), "Galerie");
    }

    @Override
    protected void onSuccess() {
        KACResult k = getResult();
        Gson gson = new Gson();
        // The reply text is parsed as a JSON array of GalleryItem; _items keeps the list so that
        // clicks can find their item.
        _items = gson.fromJson(k.toString(), new TypeToken<Collection<GalleryItem>>() {
        }.getType());
        _galleryGrid.setAdapter(new GalleryAdapter(getActivity(), 0, _items));
        // The click listener is only set once the items exist, so a click's position indexes
        // _items.
        _galleryGrid.setOnItemClickListener(this);
        showLoading(false);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Intent intent=new Intent(getActivity(),GalleryDetailActivity.class);
        // GalleryDetailController reads this extra in its init to load that album.
        intent.putExtra(GalleryDetailController.EXTRA_ALBUM_ID,
                _items.get(position).getId()
        );
        getActivity().startActivity(intent);

    }
}
