package com.zennolor.ap.hebd.ford.jni;

import com.zennolor.ap.hebd.ford.media.DownloadEntry;
import com.zennolor.ap.hebd.ford.media.EntryDetails;
import com.zennolor.ap.hebd.ford.media.ServiceInfo;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.util.ArrayList;

/**
 * EditObject request
 */
public class EditObjectRequest {
    /**
     * Create Album type
     */
    public static final String FORD_EDIT_TYPE_CREATE_ALBUM = "CreateAlbum";
    /**
     * Destroy Album type
     */
    public static final String FORD_EDIT_TYPE_DESTROY_ALBUM = "DestroyAlbum";
    /**
     * Update Album Title type
     */
    public static final String FORD_EDIT_TYPE_UPDATE_ALBUM_TITLE = "UpdateAlbumTitle";
    /**
     * Update Album Destroy Child Item type
     */
    public static final String FORD_EDIT_TYPE_UPDATE_ALBUM_DESTROY_CHILD_ITEM = "UpdateAlbumDestroyChildItem";
    /**
     * Update Album Create Child Item type
     */
    public static final String FORD_EDIT_TYPE_UPDATE_ALBUM_CREATE_CHILD_ITEM = "UpdateAlbumCreateChildItem";
    /**
     * Update Other Album Create Child Item type
     */
    public static final String FORD_EDIT_TYPE_UPDATE_OTHER_ALBUM_CREATE_CHILD_ITEM = "UpdateOtherAlbumCreateChildItem";
    /**
     * Update Item Message type
     */
    public static final String FORD_EDIT_TYPE_UPDATE_ITEM_MESSAGE = "UpdateItemMessage";

    /**
     * EditObject request limit per time
     */
    public static final int EDITOBJECT_REQUEST_ITEM_NUMBER_LIMIT = 100;

    /**
     * Opening DIDL-Lite root tag with its namespace declarations, left unclosed. Every builder
     * appends its own elements and then "</DIDL-Lite>", so each result is one complete document.
     */
    private String mTemplate =
            "<DIDL-Lite " +
                    "xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" " +
                    "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" " +
                    "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" " +
                    "xmlns:pxn=\"urn:schemas-panasonic-com:pxn\" " +
                    "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                    "xsi:schemaLocation=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/ http://www.upnp.org/schemas/av/didl-lite-v2-20060531.xsd urn:schemas-upnp-org:metadata-1-0/upnp/ http://www.upnp.org/schemas/av/upnp-v2-20060531.xsd\" " +
                    "xmlns:vli=\"urn:schemas-panasonic-com:vli\">";

    private String mEditType;
    /**
     * Each make call replaces this value entirely, so getEditParam returns only the most recent
     * one. It stays null until a make method has run.
     */
    private String mEditParam;

    /**
     * Get editParam
     * @return editParam
     */
    public String getEditParam() {
        return mEditParam;
    }

    /**
     * Generate the Parameter of Create Album
     * @param name name of album
     */
    public void makeEditParamForCreateAlbum(String name) {
        // The container has no id attribute, so the album is described by its title alone. The
        // title is escaped so characters such as & or < keep the XML well formed.
        mEditParam = mTemplate
                + "<container>"
                + "<dc:title>" + AppUtils.escapeXml(name) + "</dc:title>"
                + "</container>"
                + "</DIDL-Lite>";
    }

    /**
     * Generate the Parameter of Destroy Album
     * @param objectID ObjectID of album
     */
    public void makeEditParamForDestroyAlbum(String objectID) {
        mEditParam = mTemplate
                + "<container id=\"" + AppUtils.escapeXml(objectID) + "\">"
                + "</container>"
                + "</DIDL-Lite>";
    }

    /**
     * Generate the Parameter of Create Child Item
     * @param albumList the list of albums to add
     * @param contentList the list of contents to add
     */
    public void makeEditParamForUpdateAlbumCreateChildItem(ArrayList<ServiceInfo> albumList, ArrayList<DownloadEntry> contentList) {
        // An empty album list adds no container elements, and an empty content list leaves
        // pxn:commonParam empty. For example, album "a" and items "x" and "y" give <container
        // id="a"/><pxn:commonParam><item id="x"/><item id="y"/></pxn:commonParam>.
        String albumParam = "";
        for (int i = 0; i < albumList.size(); i++) {
            albumParam += "<container id=\"" + albumList.get(i).getUrl() + "\"/>";
        }

        String contentParam = "";
        for (int i = 0; i < contentList.size(); i++) {
            contentParam += "<item id=\"" + contentList.get(i).getContent().getId() + "\"/>";
        }

        // The album containers come first as siblings, and the items sit inside pxn:commonParam
        // after them.
        mEditParam = mTemplate
                + albumParam
                + "<pxn:commonParam>"
                + contentParam
                + "</pxn:commonParam>"
                + "</DIDL-Lite>";
    }

    /**
     * Generate the Parameter of Destroy Child Item
     * @param albumID album id to remove
     * @param itemIDList item id list to remove
     */
    public void makeEditParamForUpdateAlbumDestroyChildItem(String albumID, ArrayList<String> itemIDList) {
        // This is the same layout as the create-child call, but with exactly one container.
        String containterParam = "<container id=\"" + albumID + "\"/>";

        String itemParam = "";
        for (int i = 0; i < itemIDList.size(); i++) {
            itemParam += "<item id=\"" + itemIDList.get(i) + "\"/>";
        }

        mEditParam = mTemplate
                + containterParam
                + "<pxn:commonParam>"
                + itemParam
                + "</pxn:commonParam>"
                + "</DIDL-Lite>";
    }

    /**
     * Generate the Parameter of Update Album name
     * @param albumID Update Object ID
     * @param newName New album name to set
     */
    public void makeEditParamForUpdateAlbumTitle(String albumID, String newName) {
        // Both the id and the new title are escaped before they go into the XML.
        mEditParam = mTemplate
                + "<container id=\"" + AppUtils.escapeXml(albumID) + "\">"
                + "<dc:title>" + AppUtils.escapeXml(newName) + "</dc:title>"
                + "</container>"
                + "</DIDL-Lite>";
    }

    /**
     * Generate the Parameter of Update Item Message
     * @param items Update items list
     * @param title message text shared by all items
     */
    public void makeEditParamForUpdateItemMessage(ArrayList<EntryDetails> items, String title) {
        String itemParam = "";

        for (int i = 0; i < items.size(); i++) {
            // EntryDetails getters are reused here: getTitle carries the item id, and getCategory
            // and getSummary carry the two colours.
            String itemId = items.get(i).getTitle();
            String color = items.get(i).getCategory();
            String bgColor = items.get(i).getSummary();
            // The colour element is written only when both colours are present. If either one is
            // null, the item is emitted with no child element.
            if ((color != null) && (bgColor != null)) {
                itemParam += "<item id=\"" + itemId + "\">"
                        + "<pxn:shortMessage "
                        + "color=\"" + color + "\" "
                        + "bgColor=\"" + bgColor + "\""
                        + "/>"
                        + "</item>";
            } else {
                itemParam += "<item id=\"" + itemId + "\">"
                        + "</item>";
            }
        }


        // A null or empty title still produces an empty shortMessage element inside commonParam
        // rather than leaving it out. escapeXml is reached only with non-empty text.
        if ((title == null) || title.isEmpty()) {
            mEditParam = mTemplate
                    + itemParam
                    + "<pxn:commonParam>"
                    + "<pxn:shortMessage>"
                    + "</pxn:shortMessage>"
                    + "</pxn:commonParam>"
                    + "</DIDL-Lite>";
        } else {
            mEditParam = mTemplate
                    + itemParam
                    + "<pxn:commonParam>"
                    + "<pxn:shortMessage>"
                    + AppUtils.escapeXml(title)
                    + "</pxn:shortMessage>"
                    + "</pxn:commonParam>"
                    + "</DIDL-Lite>";
        }
    }
}
