/*
 * Read-only record of a classified listing: contact phone, picture address, title, price,
 * description, status, postal code, type, creation time and community. Values are read back
 * through getters, and hasPicture is the only derived check.
 */
package com.galtevex.aircosmos.model;

//Look out, all fields are Strings in this Object, although some are more i.e Dates
public class Advertisement {

    private String id;
    private String phone;
    private String url;
    private String title;
    private String price;
    private String desc;
    private String status_name;
    private String postal_code;
    private String type_name;
    private String created_at;
    private String community_id;
    private String type_id;



    public Advertisement() {
    }

    /**
     * True only when url is both non-null and non-empty, so an empty picture address counts as no
     * picture, while a whitespace-only one still counts as a picture.
     */
    public boolean hasPicture(){
        if (url!=null && !url.isEmpty()) {
            return true;
        }
        else
            return false;
    }

    public String getId() {
        return id;
    }

    public String getPhone() {
        return phone;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public String getDesc() {
        return desc;
    }

    public String getStatusName() {
        return status_name;
    }

    public String getPostalCode() {
        return postal_code;
    }

    public String getTypeName() {
        return type_name;
    }

    public String getCreatedAt() {
        return created_at;
    }

    public String getCommunityId() {
        return community_id;
    }

    public String getUrl() {
        return url;
    }

    public String getTypeId() {
        return type_id;
    }
}
