/*
 * Defines two enums: ObjectType sorts entries into media folders, user or plain folders, image,
 * video or audio items, or UNKNOWN.
 */
package com.zennolor.ap.hebd.ford.dlna.common;

public class DlnaConstants {
    public static enum ObjectType {
        FOLDER_IMAGE,
        FOLDER_VIDEO,
        FOLDER_AUDIO,
        FOLDER_USER,
        FOLDER,
        IMAGE,
        VIDEO,
        AUDIO,
        UNKNOWN;
    }

    public static enum ContainerKind {
        CONTENTS_TYPE_CONTAINER, mContentsType, CONTENTS_TYPE_ITEM;
    }
}
