package com.zennolor.ap.hebd.ford.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Holds service-level configuration and feature flags for a single service.
 *
 * Static data includes rate tables (bitrateRates, speedRates, fareRates) shared across all instances. Per-instance data covers channel lists, tariff entries and feature flags.
 *
 * All fields are public. Methods that return channel IDs, names, or rates return null or -1 when the requested entry is not found.
 */
public class ServiceConfig {

    // --- Static rate tables (shared across all instances) ---

    /** Rate table keyed by bitrate code. */
    public static HashMap<String, Double> bitrateRates = null;

    /** Rate table keyed by speed code. */
    public static HashMap<String, Double> speedRates = null;

    /** Rate table keyed by fare code. */
    public static HashMap<String, Double> fareRates = null;

    public String serviceName;

    /** True when this service is enabled. */
    public boolean enabled = false;

    /** True when this service is active. */
    public boolean active = false;

    /**
     * Lookups scan this list in order and return the first match, so duplicate numbers or names
     * resolve to the earliest entry.
     */
    public ArrayList<ChannelEntry> channels = new ArrayList<ChannelEntry>();

    /** True when this service supports recording. */
    public boolean recordable = false;

    /** True when this service is playable. */
    public boolean playable = false;

    /**
     * Flags without an initializer still start false, the Java default.
     */
    public boolean subscribed;

    public boolean trial;

    public boolean purchased = false;

    public boolean downloaded;

    public boolean streaming = false;

    public boolean premium = false;

    public boolean hdEnabled = false;

    public boolean drmEnabled = false;

    public ArrayList<Tariff> tariffs = new ArrayList<Tariff>();


    public ArrayList<Tariff> extraTariffs = new ArrayList<Tariff>();

    public boolean sponsored;

    public boolean live;

    public boolean downloadable;

    public boolean extended;


    public static class ChannelEntry {
        /** Channel display name. */
        public String name;
        /** Channel number. */
        public int number;
        /** Channel identifier. */
        public String id;
        /** True when this channel is the default channel. */

        public boolean isDefault;
    }

    static {
        // Built once when the class loads. The maps are public, static and non-final, so any
        // change to them affects every instance.
        bitrateRates = new HashMap<String, Double>();
        bitrateRates.put("HG",0.37d);
        bitrateRates.put("HX",0.555d);
        bitrateRates.put("HE",0.834d);
        bitrateRates.put("HL",1.117d);
        bitrateRates.put("HM",1.689d);
        bitrateRates.put("HB",2.022d);
        speedRates = new HashMap<String, Double>();
        speedRates.put("XP",0.5d);
        speedRates.put("SP",1.0d);
        speedRates.put("LP",2.0d);
        fareRates = new HashMap<String, Double>();
        fareRates.put("EP",4d);
        fareRates.put("FR",4d);
        fareRates.put("F",0.2d);
    }

    /**
     * Constructs a ServiceConfig instance with empty collections and flags at their defaults.
     */
    public ServiceConfig()
    {
    }

    /**
     *  Return the display name of the default channel, or null if no default channel is defined.
     */
    public String getDefaultName()
    {
        // If several entries are flagged isDefault, the first one in the list wins.
        for (int ix=0; ix < channels.size(); ix++)
        {
            if (channels.get(ix).isDefault)
            {
                return (channels.get(ix).name);
            }
        }
        return (null);
    }

    /**
     * @return the number of the default channel, or -1 if no default channel is defined.
     */
    public int getDefaultNumber()
    {
        for (int ix=0; ix < channels.size(); ix++)
        {
            if (channels.get(ix).isDefault)
            {
                return (channels.get(ix).number);
            }
        }
        // A channel whose number is really -1 cannot be told apart from the not-found result.
        return (-1);
    }

    /**
     * Return the channel ID that matches the provided channel number, or null if not found.
     */
    public String getIdByNumber(int nDefaultNumber)
    {
        for (int ix=0; ix < channels.size(); ix++)
        {
            if (channels.get(ix).number == nDefaultNumber)
            {
                return (channels.get(ix).id);
            }
        }
        return (null);
    }


    /**
     * Return the display name that matches the provided channel number, or null if no channel with that number exists.
     *
     * @param nDefaultNumber the channel number to look up
     * @return the channel display name, or null if not found
     */
    public String getNameByNumber(int nDefaultNumber)
    {
        for (int ix=0; ix < channels.size(); ix++)
        {
            if (channels.get(ix).number == nDefaultNumber)
            {
                return (channels.get(ix).name);
            }
        }
        return (null);
    }

    /**
     * Return the channel ID that matches the provided display name, or null if no channel with that name exists.
     *
     * @param defaultName the channel display name to look up
     * @return the channel ID string, or null if not found
     */
    public String getIdByName(String defaultName)
    {
        for (int ix=0; ix < channels.size(); ix++)
        {
            // Every entry checked before a match needs a non-null name, or equals throws
            // NullPointerException.
            if (channels.get(ix).name.equals(defaultName))
            {
                return (channels.get(ix).id);
            }
        }
        return (null);
    }

    /**
     * Return whether this service is enabled.
     *
     * @return true if this service is enabled
     */
    public boolean isEnabled()
    {
        return (enabled);
    }

    /**
     * Return whether this service is active.
     *
     * @return true if this service is active
     */
    public boolean isActive()
    {
        return (active);
    }

    /**
     * Return whether recording is supported for this service.
     *
     * @return true if recording is supported
     */
    public boolean isRecordable()
    {
        return (recordable);
    }

    /**
     * Return whether this service is playable.
     *
     * @return true if this service is playable
     */
    public boolean isPlayable()
    {
        return (playable);
    }

    /**
     * Return whether this service is a live service.
     *
     * @return true if this service is live
     */
    public boolean isLive()
    {
        return (live);
    }

    /**
     * Return whether downloading is supported for this service.
     *
     * @return true if downloading is supported
     */
    public boolean isDownloadable()
    {
        return (downloadable);
    }

    /**
     * Return whether this service is extended.
     *
     * @return true if this service is extended
     */
    public boolean isExtended()
    {
        return (extended);
    }

    /**
     * Return the rate for the provided tariff code.
     *
     * If the code is not found in the main tariff list, and extended is set, the secondary tariff list is searched, where the code "4KDR TS" also matches an entry with code "4KDR". Returns -1.0 if no matching tariff code is found.
     *
     * @param code the tariff code to look up
     * @return the rate, or -1.0 if not found
     */
    public double getRate(String code)
    {
        // The float -1.0f widens exactly to -1.0, so the comparison below works. A tariff whose
        // real rate is -1.0 looks like not found and triggers the second search.
        double value = -1.0f;

        for (Tariff a : tariffs)
        {
            if (a.code.equals(code))
            {
                value = a.rate;
                break;
            }
        }

        // extraTariffs is consulted only when the main list has no match and extended is set. code
        // must be non-null here, since it is dereferenced below.
        if ((value == -1.0f) && isExtended())
        {
            for (Tariff a : extraTariffs)
            {
                // A lookup for "4KDR TS" takes the first "4KDR" entry, so an exact "4KDR TS" entry
                // listed after it is never reached.
                if(code.equals("4KDR TS")&&(a.code.equals("4KDR")))
                {
                    value = a.rate;
                    break;
                }
                else if (a.code.equals(code))
                {
                    value = a.rate;
                    break;
                }
            }
        }
        return value;
    }

    /**
     * Encapsulates a single tariff code and its corresponding rate.
     *
     * The {@code code} field is used for lookup; the {@code rate} field holds the rate value.
     */
    public static class Tariff {
        /**
         * The tariff code identifier. Null until populated.
         */
        public String code;
        /**
         * The rate associated with this tariff code. Zero until populated.
         */
        public double rate;
    }

    /** A recorder that a reservation's recording can be copied (dubbed) to. */
    public static class DubbingTarget {
        public int id;
        public String name;
        public String deviceId;
    }

    /** A recording quality that the recorder offers, by its name. */
    public static class RecQuality {
        public String name;
    }

    public ArrayList<DubbingTarget> dubbingTargets = new ArrayList<DubbingTarget>();
    /** Id of the dubbing target chosen when the user has chosen none, -1 for none. */
    public int defaultDubbingTarget = -1;
    public ArrayList<RecQuality> recQualities = new ArrayList<RecQuality>();
    public ArrayList<RecQuality> recQualities4k = new ArrayList<RecQuality>();
    /** The recorder sends the programme list page by page. */
    public boolean paging = false;
    /** The recorder needs no caution before photos are sent to it. */
    public boolean photoCautionDisabled = false;

    public boolean isEncryptionSupported() {
        return drmEnabled;
    }

    /** 4K recording: the recorder has the extended tariffs. */
    public boolean is4kSupported() {
        return isExtended();
    }

    public boolean supports4k() {
        return is4kSupported();
    }

    public boolean isDubbingSupported() {
        return !dubbingTargets.isEmpty();
    }

    /** Dubbing of a reserved recording also needs the recorder to take reservations. */
    public boolean isRecDubbingSupported() {
        return isRecordable() && isDubbingSupported();
    }

    public int getDefaultDubbingTarget() {
        return defaultDubbingTarget;
    }

    /** The recorder accepts uploads while its service is enabled. */
    public boolean isAvailable() {
        return isEnabled();
    }

    public boolean isPagingSupported() {
        return paging;
    }

    public boolean isPhotoCautionDisabled() {
        return photoCautionDisabled;
    }

    /** The number of the default channel entry, where sent photos are put. */
    public int getValue() {
        return getDefaultNumber();
    }
}
