/*
 * Builds a displayable event from a generic result tree and formats parts of it for screens. The
 * KACResult constructor copies plain keys as text, decodes description, photos and dates into
 * lists with Gson, and accepts email and url either as a list or as a single string. The has*
 * checks guard getters that can return null or empty values. getDate turns the first EventDate and
 * its first hour slot into French text with the static getDate and getHour helpers.
 */
package com.galtevex.aircosmos.model;

import com.raltevan.util.webserviceconnectionapi.communication.rebuilder.KACResult;
import com.galtevex.aircosmos.utils.Tools;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Event {

	private String name;
	private String city;
	private String html;
	private String share_url;
	private String itinerary;
	private String latitude;
	private String longitude;
	private List<String> description;
	private List<EventPhoto> photos;
	private List<EventDate> dates;
	private String phone;
	private String category;
	private List<String> email;
	private List<String> url;


	public Event() {
		super();
	}

	/**
	 * Leaves every field null when r is not a map, and leaves any field null whose key is missing.
	 * List fields are decoded from the string form of their value, so Gson must be able to read
	 * that string as a list of the target type.
	 */
	public Event(KACResult r) {
		super();
		if (r.isMap()){
			Map<String, KACResult> map = r.toMap();
			Gson gson = new Gson();
			if (map.containsKey("name"))
				name = map.get("name").toString();
			if (map.containsKey("city"))
				city = map.get("city").toString();
			if (map.containsKey("html"))
				html = map.get("html").toString();
			if (map.containsKey("phone"))
				phone = map.get("phone").toString();
			if (map.containsKey("share_url"))
				share_url = map.get("share_url").toString();
			if (map.containsKey("itinerary"))
				itinerary = map.get("itinerary").toString();
			if (map.containsKey("latitude"))
				latitude = map.get("latitude").toString();
			if (map.containsKey("category"))
				category = map.get("category").toString();
			if (map.containsKey("longitude"))
				longitude = map.get("longitude").toString();
			if (map.containsKey("description"))
				description = gson.fromJson(map.get("description").toString(), new TypeToken<List<String>>(){}.getType());
			if (map.containsKey("photos"))
				photos = gson.fromJson(map.get("photos").toString(), new TypeToken<List<EventPhoto>>(){}.getType());
			if (map.containsKey("dates"))
				dates = gson.fromJson(map.get("dates").toString(), new TypeToken<List<EventDate>>(){}.getType());
			// email and url may come either as a single string or as an array
			if (map.containsKey("email")){
				// An array becomes the decoded list and a string becomes a one-element list; any
				// other kind of value leaves email null, and url below follows the same rule.
				if (map.get("email").isArray()) {
					email = new Gson().fromJson(map.get("email").toString(), new TypeToken<List<String>>() {
					}.getType());
				}
				else if (map.get("email").isString()){
					email = new ArrayList<String>();
					email.add(map.get("email").toString());
				}
			}
			if (map.containsKey("url")){
				if (map.get("url").isArray()) {
					url = new Gson().fromJson(map.get("url").toString(), new TypeToken<List<String>>() {
					}.getType());
				}
				else if (map.get("url").isString()){
					url = new ArrayList<String>();
					url.add(map.get("url").toString());
				}
			}

		}
	}

	public String getName() {
		return name;
	}

	public String getCity() {
		return city;
	}

	public String getHtml() {
		return html;
	}

	public String getShareUrl() {
		return share_url;
	}

	public boolean hasShareUrl(){
		if (share_url!=null && !share_url.isEmpty())
			return true;
		else 
			return false;
	}

	public String getItinerary() {
		return itinerary;
	}

	public String getLongitude() {
		return longitude;
	}

	public String getLatitude() {
		return latitude;
	}

	public List<EventPhoto> getPhotos() {
		return photos;
	}

	public boolean hasPhotos() {
		if (photos==null || photos.size()<=0)
			return false;
		else
			return true;
	}

	public List<EventDate> getDates() {
		return dates;
	}

	/**
	 * Describes only the first date range and its first hour slot, and a null or empty list yields
	 * an empty string. Equal begin and end give Le followed by the single formatted day; otherwise
	 * the result is a Du ... au ... range. With begin 20:30:00 and end 22:00:00 the hour slot
	 * appends a new line and De 20h30 à 22h00, while an empty or null end gives A partir de 20h30.
	 */
	public String getDate() {
		String results = "";
		if (dates!=null && dates.size()>0) {
			EventDate date = dates.get(0);
			if (date.getBegin().equals(date.getEnd()))
				results+="Le " + getDate(date.getBegin());
			else {
				results+="Du " + getDate(date.getBegin());
				results+=" au " + getDate(date.getEnd());
			}
			if (date.getHours()!=null && date.getHours().size()>0){
				EventDate hour = date.getHours().get(0);
				if (hour.getEnd()==null||hour.getEnd().isEmpty()) {
					results +="\nA partir de " + getHour(hour.getBegin());
				} else {
					results +="\nDe " + getHour(hour.getBegin());
					results +=" à " + getHour(hour.getEnd());
				}
			}
		}
		return results;
	}

	/**
	 * Hands the text to Tools.getDate with input pattern yyyy-MM-dd and an output pattern of
	 * weekday, day number and month name.
	 */
	public static String getDate(String date){
		return Tools.getDate(date,"yyyy-MM-dd","EEEE d MMMM");
	}

	/**
	 * Keeps at most the first five characters and turns each colon into h, so 20:30:00 becomes
	 * 20h30 and 9:15 becomes 9h15; null or empty input gives an empty string.
	 */
	public static String getHour(String hour){
		if (hour==null || hour.isEmpty())
			return "";
		else if (hour.length() > 5)
			return hour.substring(0, 5).replace(":","h");
		else
			return hour.replace(":","h");
	}


	/**
	 * Shows only the first description entry; a null or empty list gives an empty string.
	 */
	public String getDescription() {
		if (description==null || description.size()<=0)
			return "";
		else
			return description.get(0);
	}

	/**
	 * Tests the coordinates, not the itinerary text: latitude and longitude must both be non-null
	 * and non-empty.
	 */
	public boolean hasItinerary(){
		if (longitude!=null && !longitude.isEmpty() && latitude!=null && !latitude.isEmpty()) {
			return true;
		}
		else
			return false;
	}

	public String getPhone() {
		return phone;
	}

	public boolean hasPhone(){
		if (phone!=null && !phone.isEmpty()){
			return true;
		}
		else
			return false;
	}

	public List<String> getEmail() {
		return email;
	}

	public boolean hasEmail(){
		if (email!=null && email.size()>0) {
			return true;
		}
		else
			return false;
	}

	public List<String> getUrl() {
		return url;
	}

	public boolean hasUrl(){
		if (url!=null && url.size()>0) {
			return true;
		}
		else
			return false;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}
}
