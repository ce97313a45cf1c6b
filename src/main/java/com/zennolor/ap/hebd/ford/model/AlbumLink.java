package com.zennolor.ap.hebd.ford.model;

import java.io.Serializable;

/**
 * Represents a link to an album page.
 *
 * The type field distinguishes:
 *   - type="1"
 *   - type="2": minValue and maxValue define the valid range for an album ID
 *
 * The selected boolean is false by default.
 */
public class AlbumLink implements Serializable {

    /** Display label for this link. */
    public String label;

    /** Link type: "1" or "2". */
    public String type;

    /** URL template for the album; may contain the literal placeholder [albumId]. */
    public String urlTemplate;

    /** Minimum valid album ID integer string. */
    public String minValue;

    /** Maximum valid album ID integer string. */
    public String maxValue;

    public String extra;

    public String id;

    /** True when this link has been selected. Defaults to false. */
    public boolean selected = false;

    /**
     * Returns true if this link is a type-1 link.
     */
    public boolean isTypeOne() {
        // Constant-first equals is null-safe: a null type gives false.
        return "1".equals(type);
    }

    /**
     * Returns true if this link is a type-2 link.
     */
    public boolean isTypeTwo() {
        return "2".equals(type);
    }

    /**
     * Checks whether the provided string is a valid album ID within the permitted range for this link.
     *
     * Converts value to a decimal integer and verifies it falls within the inclusive range [minValue, maxValue].
     *
     * @param value the string representation of the album ID to check
     * @return true if the value is a parseable integer within the range; false otherwise
     */
    public boolean isInRange(String value) {
        boolean inRange = false;
        try {
            // A null, empty, non-numeric or out-of-int-range value, or a bad minValue or maxValue,
            // throws and is caught, so the result is false.
            int id = Integer.valueOf(value);
            int min = Integer.valueOf(minValue);
            int max = Integer.valueOf(maxValue);

            // Both bounds are inclusive: with min "1" and max "10", "1" and "10" pass and "11"
            // fails.
            if ((min <= id) && (id <= max)) {
                inRange = true;
            }
        } catch (Exception e) {
            // do nothing
        }
        return inRange;
    }

    /**
     * Construct a URL for this link.
     *
     * Every occurrence of the literal string "[albumId]" in urlTemplate is replaced with albumId.
     *
     * @param albumId the album ID to substitute into the URL template
     * @return the constructed URL string, or null if replacement fails
     */
    public String buildUrl(final String albumId) {
        try {
            // Literal replacement, not a regex, so the brackets need no escaping. A null
            // urlTemplate or albumId throws and is caught, so null is returned.
            return urlTemplate.replace("[albumId]", albumId);
        } catch (Exception e) {
            return null;
        }
    }
}
