/*
 * Loads up to MAX_ARTICLES articles for each of a set of sections, one section after another, and
 * keeps one article list per section. start resets the state and requests the first section. Each
 * successful response is parsed, appended, and triggers the request for the next section, until
 * every section has been fetched. A registered listener is told of success or failure, and a
 * listener registered after loading has ended gets the outcome at once.
 */
package com.galtevex.aircosmos.managers;

import android.app.Activity;

import com.raltevan.util.webserviceconnectionapi.communication.rebuilder.KACResult;
import com.galtevex.aircosmos.controllers.BaseController;
import com.galtevex.aircosmos.dao.ModelRequest;
import com.galtevex.aircosmos.model.Article;
import com.galtevex.aircosmos.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class HomeArticlesManager extends BaseController {

  private static HomeArticlesManager _instance;

  public static final int MAX_ARTICLES = 5;

  private List<List<Article>> _articles;

  private KACResult[] _sections;

  /**
   * Position of the section being fetched. It is also the number of lists appended so far, because
   * each appended list advances it by one.
   */
  private int _articleListIndex;

  /**
   * Set once loading has ended, whether it succeeded or failed. Together with _failed it lets
   * setListener replay the outcome to a late listener.
   */
  private boolean _loaded;

  private boolean _failed;

  private HomeArticleListener _listener;

  private HomeArticlesManager( Activity activity ) {
    super( activity );
  }

  public static HomeArticlesManager getInstance( Activity activity ) {
    // Only the first call builds the instance with its activity. Later calls return that instance
    // and ignore the argument until clear() drops it.
    if( _instance == null ) {
      _instance = new HomeArticlesManager( activity );
    }
    return _instance;
  }

  public static void clear() {
    _instance = null;
  }

  private void setSections( KACResult[] sections ) {
    _sections = sections;
  }

  public void addArticles( String articles ) {
    Gson gson = new Gson();
    // The JSON must be an array of articles. The parsed list is appended as the next section's
    // list, which keeps the index in step with the size of _articles.
    List<Article> list = gson.fromJson( articles, new TypeToken<Collection<Article>>() {
    }.getType() );
    _articles.add( list );
    _articleListIndex++;
  }

  public List<List<Article>> getArticles() {
    return _articles;
  }

  /**
   * Returns the section id for section pointed at by index <code>_articleListIndex</code> of <code>_sections</code>.<br/>
   * Intended to be used for articles loading one list after another, sequentially during setup phase.
   * @return the section id for section at position <code>_articleListIndex</code> of <code>_sections</code> or "" in case of exception
   * @see #getSectionId(int)
   */
  public String getSectionId() {
    String result;
    try {
      result = _sections[_articleListIndex].toMap().get( "section_id" ).toString();
    } catch( Exception e ) {
      e.printStackTrace();
      result = "";
    }
    return result;
  }

  /**
   * Returns the section id for section pointed at by index <code>index</code> of <code>_sections</code>.
   * @see #getSectionId()
   * @return the section id for section at position <code>index</code> of <code>_sections</code> or "" in case of exception
   */
  public String getSectionId( int index ) {
    String result;
    try {
      result = _sections[index].toMap().get( "section_id" ).toString();
    } catch( Exception e ) {
      e.printStackTrace();
      result = "";
    }
    return result;
  }

  @Override
  protected void init() {
    // Leaves _articles null, so start must run before any list can be appended.
    _articles = null;
    _loaded = false;
    _failed = false;
    _articleListIndex = 0;
  }

  public void start( KACResult[] sections ) {
    _loaded = false;
    _failed = false;
    _articleListIndex = 0;
    // Reuses the existing list on a restart, so a caller holding the reference from getArticles
    // sees it emptied and then refilled.
    if( _articles == null ) {
      _articles = new ArrayList<List<Article>>();
    } else {
      _articles.clear();
    }
    setSections( sections );
    // Each request is tagged with the section position, for example "homeArticles0" for the first
    // section and "homeArticles1" for the second.
    setCacheName( "homeArticles" + _articleListIndex );
    // With an empty or null sections array, getSectionId() catches the failure and this first
    // request goes out with an empty section id.
    ModelRequest.getInstance().articlesList( getSectionId(), 0, MAX_ARTICLES, "", this );
  }

  @Override
  protected void onSuccess() {
    // Ignores responses to requests that were not started by this chain.
    if( getRequestName().startsWith( "homeArticles" ) ) {
      KACResult articleListResult = getResult();
      Gson gson = new Gson();
      List<Article> list = gson.fromJson( articleListResult.toString(), new TypeToken<Collection<Article>>() {
      }.getType() );
      _articles.add( list );
      _articleListIndex++;
      // Example with three sections: successes move the index to 1 and 2, each requesting the next
      // section. The third success moves it to 3, which equals the length, so loading ends.
      if( _articleListIndex < _sections.length ) {
        setCacheName( "homeArticles" + _articleListIndex );
        ModelRequest.getInstance().articlesList( getSectionId(), 0, MAX_ARTICLES, "", this );
      } else {
        _loaded = true;
        Logger.l( "finished loading home articles" );
        if( _listener != null ) {
          _listener.onArticlesLoaded();
        }
      }
    }
  }

  @Override
  protected void onFail() {
    _failed = true;
    // A failure also counts as loaded, so a listener set later still receives
    // onArticlesLoadedError.
    _loaded = true;
    if( _listener != null ) {
      _listener.onArticlesLoadedError();
    }
  }

  public interface HomeArticleListener {

    public void onArticlesLoaded();

    public void onArticlesLoadedError();
  }

  public void setListener( HomeArticleListener listener ) {
    _listener = listener;
    // Replays the stored outcome only when loading has already ended. Otherwise the listener waits
    // for onSuccess or onFail.
    if( _loaded && _listener != null ) {
      if( _failed ) {
        _listener.onArticlesLoadedError();
      } else {
        _listener.onArticlesLoaded();
      }
    }
  }

}
