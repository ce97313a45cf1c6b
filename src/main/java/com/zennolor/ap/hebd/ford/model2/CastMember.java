package com.zennolor.ap.hebd.ford.model2;

import java.io.Serializable;

/**
 * A person of a programme's cast, with the profile that the cast detail request returns.
 */
public class CastMember implements Serializable {
    public String thumbnailUrl = null;
    public String name = null;
    public String details = null;
    public String birthYear = null;
    public String birthMonthDay = null;
    public String birthplace = null;
    public String id = null;
    public String birthday = null;
    public String description = null;
    public String image = null;
}
