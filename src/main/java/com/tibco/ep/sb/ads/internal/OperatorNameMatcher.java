/*
 * Compiles an operator-name pattern into a regular expression once, then tests whole names against
 * it.
 */
package com.tibco.ep.sb.ads.internal;

import java.util.regex.Pattern;

/**
 * Matches operator names against an operator name that may contain '*' wildcards.
 * <p>
 * Each '*' matches any run of characters, including none; every other character matches itself.
 * A pattern without '*' matches only the identical name, so "default." + name is a different
 * name from name.
 * </p>
 */
class OperatorNameMatcher
{
    /**
     * The pattern as a regular expression: the literal pieces between the '*'s, quoted, joined
     * by ".*".
     */
    private final Pattern m_pattern;

    /**
     * @param pattern operator name, which may contain '*' wildcards
     */
    OperatorNameMatcher(String pattern)
    {
        StringBuilder regex = new StringBuilder();
        // The limit -1 keeps empty pieces, so a leading or trailing '*' still becomes ".*".
        String[] pieces = pattern.split("\\*", -1);
        // For example, "default.*" splits into ["default.", ""] and becomes the quoted "default."
        // followed by ".*" and an empty quote. It matches "default.example" but not "example", and
        // the quoting keeps the '.' literal.
        for (int i = 0; i < pieces.length; i++)
        {
            if (i > 0)
            {
                regex.append(".*");
            }
            regex.append(Pattern.quote(pieces[i]));
        }
        // DOTALL lets each '*' match line terminators as well.
        m_pattern = Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    /**
     * @param operatorName the operator name to test
     * @return {@code true} if the whole name matches the pattern
     */
    boolean matches(String operatorName)
    {
        // matches requires the whole name to fit the pattern, not just a substring.
        return m_pattern.matcher(operatorName).matches();
    }
}
