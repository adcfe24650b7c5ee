/*
 * Builds the pages of one home news section's ViewPager: one page per article, followed by a final
 * "View all" page. Each article page shows the title, the category in upper case colored for the
 * article, the formatted publish date, the comment count and a thumbnail loaded through
 * ImageCache. Every page is tagged with its position and sends clicks to onClick. onClick maps the
 * position back to an article, or to null for the last page, and forwards it with the section
 * position to the HomeNewsListener set through setListener.
 */
package com.galtevex.aircosmos.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtevex.aircosmos.R;
import com.galtevex.aircosmos.model.Article;
import com.galtevex.aircosmos.utils.ImageCache;
import com.galtevex.aircosmos.utils.Tools;

import java.util.List;

public class HomeNewsAdapter extends PagerAdapter implements View.OnClickListener, View.OnTouchListener {

    /**
     * Set as the tag of the "View all" page's title view; onClick reads the page view's own tag,
     * not this one.
     */
    public static final int           MAX_ARTICLES = 5;

    private HomeNewsListener          _listener;
    private Context                   _ctx;
    private List<Article>             _items;
    private String                    _catTitle;
    /**
     * Index of this section's pager, passed back unchanged as the section argument of onNewsClick.
     */
    private int                       _position;

    /**
     * Creates a new HomeNewsAdapter.
     * 
     * @param context Application or Activity context.
     * @param articles News.
     * @param catTitle News category title.
     * @param position News ViewPager reference position (used in listener).
     */
    public HomeNewsAdapter(Context context, List<Article> articles, String catTitle, int position) {
        super();
        _ctx = context;
        _items = articles;
        _catTitle = catTitle;
        _position = position;
    }

    /**
     * Sets the listener that will listen to the adapter events.
     * 
     * @param listener The listener.
     * @return The current HomeNewsAdapter instance for chaining calls.
     */
    public HomeNewsAdapter setListener(HomeNewsListener listener) {
        _listener = listener;
        return this;
    }

    @Override
    public int getCount() {
        // One extra page for "View all": 3 articles give 4 pages, positions 0 to 2 being articles
        // and 3 the "View all" page. A null list gives no pages, not even "View all".
        return _items != null ? _items.size() + 1 : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Initialize view
        // The last article is always a "View all" 
        boolean isLast = position == _items.size();
        TextView title;
        TextView cat;
        // Set view model info
        View mainView;
        // With an empty list the only page, position 0, is the "View all" page, and its category
        // text is left as the layout has it.
        if (isLast) {
            mainView = View.inflate(_ctx, R.layout.article_last_list_item, null);
            title = (TextView) mainView.findViewById(R.id.article_title);
            cat = (TextView) mainView.findViewById(R.id.article_category);
            title.setText(R.string.home_section_view_all);
            if (_items.size() > 0) {
                cat.setText(_catTitle.toUpperCase());
            }
            title.setTag(MAX_ARTICLES);
        } else {
            // The first article page uses its own layout; all later article pages share the list
            // item layout.
            mainView = View.inflate(_ctx,
                    position == 0 ? R.layout.article_first_list_item : R.layout.article_list_item,
                    null);
            title = (TextView) mainView.findViewById(R.id.article_title);
            cat = (TextView) mainView.findViewById(R.id.article_category);
            final ImageView thumb = (ImageView) mainView.findViewById(R.id.article_thumb);
            TextView date = (TextView) mainView.findViewById(R.id.article_date);
            TextView comm = (TextView) mainView.findViewById(R.id.article_comment_nb);

            Article article = _items.get(position);
            // The format string from resources takes the date text produced by Tools.getDate.
            String publishDate = String.format(_ctx
                    .getString(R.string.home_section_publish_date),
                    Tools.getDate(article.getPublishDate()));

            title.setText(article.getTitle());
            cat.setText(_catTitle.toUpperCase());
            // Color.parseColor throws IllegalArgumentException when the article's color string is
            // not a recognized color, which would stop this page from being built.
            cat.setTextColor(Color.parseColor(article.getCatColor()));
            date.setText(publishDate);
            comm.setText(article.getNbComments());
            title.setTag(position);

            // Initialize the thumbnail
            thumb.setScaleType(ImageView.ScaleType.FIT_XY);
            // Placeholder shown until the thumbnail loads; it stays if the load fails, since
            // onImageFail does nothing.
            thumb.setImageResource(R.drawable.home_cell_icon);
            new ImageCache(thumb, article.getThumb())
                    .setListener(new ImageCache.ImageCacheListener() {
                        @Override
                        public void onImageShow() {
                            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        }

                        @Override
                        public void onImageShow(Bitmap bmp) {
                        }

                        @Override
                        public void onImageFail() {
                        }
                    }).execute();
        }
        // onClick reads this tag to tell articles from the "View all" page, so it must stay the
        // page position.
        mainView.setTag(position);
        mainView.setOnClickListener(this);
        mainView.setOnClickListener(this);

        container.addView(mainView);
        return mainView;

    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public void onClick(View view) {
        // Positions below the list size are articles; the only larger one is the "View all" page,
        // reported as a null article. Without a listener, clicks are dropped.
        int currentArticlePosition = (Integer) view.getTag();
        if (_listener != null) {
            if (currentArticlePosition < _items.size()) {
                _listener.onNewsClick(_items.get(currentArticlePosition), _position);
            } else {
                // This is the "View all"
                _listener.onNewsClick(null, _position);
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returning false leaves touch events unconsumed.
        return false;
    }

    public interface HomeNewsListener {
        /**
         * Called when the user clicks on a HomeNews article.
         * 
         * @param article The article that was clicked on. <code>null</code> means "View all" was
         *            selected.
         * @param section The ViewPager's position.
         * 
         */
        void onNewsClick(Article article, int section);
    }
}
