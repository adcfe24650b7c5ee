/*
 * Mutable category entry with a title, an id and a color, matching ArticleCategory field for
 * field. Why keeps a list of these in its categories field.
 */
package com.galtevex.aircosmos.model;

public class WhyCategory
{
    private String cat_title;
    private String cat_id;
    private String color;

    public WhyCategory() {
    }

    public String getCatId() {
        return cat_id;
    }

    public void setCatId(String cat_id) {
        this.cat_id = cat_id;
    }

    public String getCatTitle() {
        return cat_title;
    }

    public void setCatTitle(String cat_title) {
        this.cat_title = cat_title;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

}
