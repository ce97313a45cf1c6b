package com.zennolor.ap.hebd.ford.media;

import java.io.Serializable;

/**
 * Plain serializable value. uri stays null and the size stays 0 by 0 until assigned.
 */
public class MediaSpec implements Serializable{

    public String uri = null;
    public String label = "";
    public boolean isSelected = false;
    public int width = 0;
    public int height = 0;

}
