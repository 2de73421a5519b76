/*
 * Stand-in for the maker's commons library, which is not to be had here: only the member this
 * project calls.
 */
package net.evsavan.commons.lang;

public final class Checks {

    private Checks() {
    }

    /**
     * True when value is null, empty or only white space.
     */
    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
