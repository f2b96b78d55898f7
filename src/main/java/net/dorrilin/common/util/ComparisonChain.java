package net.dorrilin.common.util;

// Compares field by field until one differs. Unlike Guava's, each call updates this chain and returns it,
// so callers may also ignore the returned value; nulls sort first.
public final class ComparisonChain
{
    private int result;

    private ComparisonChain() {}

    public static ComparisonChain start()
    {
        return new ComparisonChain();
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public ComparisonChain compare(Comparable<?> left, Comparable<?> right)
    {
        if (result == 0 && left != right)
        {
            if (left == null)
                result = -1;
            else if (right == null)
                result = 1;
            else
                result = Integer.signum(((Comparable) left).compareTo(right));
        }
        return this;
    }

    public ComparisonChain compareTrueFirst(boolean left, boolean right)
    {
        if (result == 0)
            result = Boolean.compare(right, left);
        return this;
    }

    public int result()
    {
        return result;
    }
}
