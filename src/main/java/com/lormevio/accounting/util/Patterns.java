/*
 * Holds regex constants. EMAIL needs at least one dotted label after the domain, so "a@b" does not
 * match.
 */
package com.lormevio.accounting.util;

import java.util.regex.Pattern;

public class Patterns {

    /**
     * An e-mail address: name@domain.tld.
     */
    public static final Pattern EMAIL = Pattern.compile(
            "[a-zA-Z0-9+._%\\-]{1,256}@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
}
