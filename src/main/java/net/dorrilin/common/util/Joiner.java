/*
 * Builds strings by putting the separator between the string forms of the parts. Instances are
 * immutable: skipNulls returns a new joiner, and the original still rejects nulls with a
 * NullPointerException from requireNonNull. The varargs join copies first and rest into one array
 * and delegates to the Iterable join. An empty iterable gives an empty string.
 */
package net.dorrilin.common.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;

// Joins parts with a separator (the subset of Guava's Joiner the code uses).
public final class Joiner
{
    private final String separator;
    private final boolean skipNulls;

    private Joiner(String separator, boolean skipNulls)
    {
        this.separator = separator;
        this.skipNulls = skipNulls;
    }

    public static Joiner on(String separator)
    {
        return new Joiner(separator, false);
    }

    public Joiner skipNulls()
    {
        return new Joiner(separator, true);
    }

    public String join(Iterable<?> parts)
    {
        StringBuilder builder = new StringBuilder();
        Iterator<?> iterator = parts.iterator();
        boolean first = true;
        while (iterator.hasNext())
        {
            Object part = iterator.next();
            if (part == null && skipNulls)
                continue;

            // The separator goes before every kept part but the first, so skipped nulls leave no
            // doubled separator: a, null, b joined on "," with skipNulls gives "a,b".
            if (!first)
                builder.append(separator);
            builder.append(Objects.requireNonNull(part).toString());
            first = false;
        }
        return builder.toString();
    }

    // join(key, qualifiers): the array's elements are joined after first, not the array itself
    public String join(Object first, Object... rest)
    {
        Object[] parts = new Object[rest.length + 1];
        parts[0] = first;
        System.arraycopy(rest, 0, parts, 1, rest.length);
        return join(Arrays.asList(parts));
    }
}
