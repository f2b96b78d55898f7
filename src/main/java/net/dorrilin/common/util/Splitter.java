/*
 * Immutable splitter: omitEmptyStrings and trimResults each return a new instance. split trims
 * before the empty check, so "a, ,b" split on "," with both options gives a and b.
 */
package net.dorrilin.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

// Splits text on a separator (the subset of Guava's Splitter the code uses).
public final class Splitter
{
    private final String separator;
    private final boolean omitEmptyStrings;
    private final boolean trimResults;

    private Splitter(String separator, boolean omitEmptyStrings, boolean trimResults)
    {
        this.separator = separator;
        this.omitEmptyStrings = omitEmptyStrings;
        this.trimResults = trimResults;
    }

    public static Splitter on(String separator)
    {
        return new Splitter(separator, false, false);
    }

    public Splitter omitEmptyStrings()
    {
        return new Splitter(separator, true, trimResults);
    }

    public Splitter trimResults()
    {
        return new Splitter(separator, omitEmptyStrings, true);
    }

    public Iterable<String> split(CharSequence sequence)
    {
        List<String> parts = new ArrayList<>();
        // Pattern.quote makes the separator literal, and limit -1 keeps trailing empty parts, so
        // "a,," yields a, "" and "" unless empties are omitted.
        for (String part : sequence.toString().split(Pattern.quote(separator), -1))
        {
            if (trimResults)
                part = part.trim();
            if (omitEmptyStrings && part.isEmpty())
                continue;
            parts.add(part);
        }
        return parts;
    }
}
