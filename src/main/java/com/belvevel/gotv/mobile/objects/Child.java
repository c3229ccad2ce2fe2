package com.belvevel.gotv.mobile.objects;

/**
 * One row of a list: a channel, a show, a category or a title. Which fields are filled depends on
 * the screen; image holds either a URL or a drawable resource id written as text.
 */
public class Child {
    /**
     * Screens fill only some fields. The rest stay 0 or null, so readers must allow for null
     * strings.
     */
    private int id;
    private String name;
    /**
     * ExpandListAdapter treats null and "" the same and shows its placeholder for both.
     */
    private String image;
    private int epgId;
    private int status;
    private String subtitle;
    private String description;
    private String date;
    private String nameAux;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getEpgId() {
        return epgId;
    }

    public void setEpgId(int epgId) {
        this.epgId = epgId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getNameAux() {
        return nameAux;
    }

    public void setNameAux(String nameAux) {
        this.nameAux = nameAux;
    }
}
