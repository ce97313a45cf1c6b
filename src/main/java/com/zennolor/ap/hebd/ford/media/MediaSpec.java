package com.zennolor.ap.hebd.ford.media;

import java.io.Serializable;

/**
 * Plain serializable value. uri stays null and status and progress stay 0 until assigned.
 */
public class MediaSpec implements Serializable{

    public String uri = null;
    public String label = "";
    public boolean isSelected = false;
    public int status = 0;
    public int progress = 0;

}
