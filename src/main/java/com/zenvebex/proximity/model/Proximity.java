package com.zenvebex.proximity.model;

/**
 * Enum representing the proximity of a beacon, expressed in content-oriented values instead of technical information.
 */
public enum Proximity {

    /**
     * value is what fromInt matches on. The name field holds display text, while the built-in
     * name() still returns the identifier, e.g. "GONE".
     */
    GONE("Gone", 0),
    IMMEDIATE("Immediate", 1),
    NEAR("Near", 2),
    FAR("Far", 3);

    public final String name;
    public final int value;

    Proximity(String name, int value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Gets the <code>Proximity</code> by the given int value
     *
     * @param value the proximity value
     * @return the matched <code>Proximity</code>, otherwise GONE
     */
    public static Proximity fromInt(int value) {
        for (Proximity proximity : values()) {
            if (proximity.value == value) {
                return proximity;
            }
        }

        // Any value outside 0..3 falls back to GONE.
        return GONE;
    }

    /**
     * Gets the <code>Proximity</code> by the estimated distance.
     *
     * @param distance the estimated distance
     * @return GONE for a negative distance, otherwise the matched <code>Proximity</code>
     */
    public static Proximity fromDistance(double distance) {
        // Ranges are below 0 GONE, [0, 0.5) IMMEDIATE, [0.5, 4.0] NEAR, above 4.0 FAR. NaN fails
        // every comparison and ends as FAR.
        if (distance < 0.0) {
            return GONE;
        } else if (distance < 0.5) {
            return IMMEDIATE;
        } else if (distance <= 4.0) {
            return NEAR;
        }

        return FAR;
    }
}
