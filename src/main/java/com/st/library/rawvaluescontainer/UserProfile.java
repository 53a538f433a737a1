package com.st.library.rawvaluescontainer;

/**
 * The visitor id of the user and the date it was made.
 */
public class UserProfile {

    private final String id;
    private final String idDate;

    public UserProfile(String id, String idDate) {
        this.id = id;
        this.idDate = idDate;
    }

    public UserProfile() {
        this("", "");
    }

    public String getId() {
        return id;
    }

    public String getIdDate() {
        return idDate;
    }
}
