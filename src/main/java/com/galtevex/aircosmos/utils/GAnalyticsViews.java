/*
 * Holds fixed string labels, apparently view and event names. Entries starting with "Vue/" are
 * complete labels; the rest include fragments ending in "-", "/" or ": ", shaped to have a value
 * appended after them.
 */
package com.galtevex.aircosmos.utils;

public class GAnalyticsViews {
	public static final String HIGHLIGHT="Vue/ALaUne";
	public static final String REPORT="Vue/Reportage";
	public static final String WHY="Vue/Why";
	public static final String AGENDA="Vue/AgendaDuJour";
	public static final String VIDEO_VIEW="Vue/Videos";
    public static final String GALLERY_DETAIL="Vue/Images";
    public static final String AGENDA_VIEW="Vue/Agenda";
    public static final String ARTICLE_FROM_HOME="Vue/Articles";
    public static final String ADVERT="Vue/PetitesAnnonces";
    public static final String WEATHER_DETAIL="Vue/Météo";
    /**
     * From here on, no label carries the "Vue/" prefix, and four end in a separator, so they read
     * as prefixes rather than finished names.
     */
    public static final String VIDEO = "Video-";
    public static final String LISTING_TITLE = "Listing-";
    public static final String LISTING_KEYWORD = "Listing-MotsClés : ";
    public static final String GALLERY = "Galerie";
    public static final String WEATHER = "Météo";
    public static final String ARTICLE = "Article/";
    public static final String START = "DemarrageAppli";
}
