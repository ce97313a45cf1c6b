/*
 * Serializable holder for a content item's name, description, URL and image URL.
 */
package com.zennolor.app.hebd.ford;

import java.io.Serializable;

public class ContentInfo implements Serializable
{
    public String name;
    public String description;
    public String url;
    public String imageUrl;
}
