package com.zennolor.ap.hebd.ford.util;

/**
 * Base class of the constant holders.
 */
public class BaseConstants {
}
