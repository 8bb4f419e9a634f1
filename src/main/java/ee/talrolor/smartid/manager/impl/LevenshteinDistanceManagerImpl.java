/*
 * Computes the Levenshtein edit distance between two strings, meaning the fewest single-character
 * insertions, deletions and substitutions that turn one into the other. distance answers empty and
 * equal inputs directly and passes the rest to a two-row dynamic-programming routine.
 */
package ee.talrolor.smartid.manager.impl;

import ee.talrolor.smartid.manager.inter.LevenshteinDistanceManager;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class LevenshteinDistanceManagerImpl implements LevenshteinDistanceManager {
    @Override
    public int distance(String s, String t) {
        // A null argument is rejected with an exception before any work is done.
        Intrinsics.checkNotNullParameter(s, "s");
        Intrinsics.checkNotNullParameter(t, "t");

        int sIsEmpty;
        if (s.length() == 0) {
            sIsEmpty = 1;
        } else {
            sIsEmpty = 0;
        }

        // An empty s gives t's length, an empty t gives s's length, and equal strings give 0. The
        // strings are passed to computeLevenshteinDistance swapped, which does not change the
        // result because the distance is symmetric.
        return sIsEmpty != 0 ? t.length() :

                t.length() == 0 ? s.length() :

                        Intrinsics.areEqual(s, t) ^ true ? this.computeLevenshteinDistance(t, s) : 0;
    }

    private final int deletionCost(int[] cost, int i) {
        return cost[i + 1] + 1;
    }

    private final int min3(int a, int b, int c) {
        return RangesKt.coerceAtMost(RangesKt.coerceAtMost(a, b), c);
    }

    private final int substitutionCost(int[] cost, int i, String tb, int j, String sb) {
        return cost[i] + (tb.charAt(j) == sb.charAt(i) ? 0 : 1);
    }

    private final int insertionCost(int[] cost, int i) {
        return cost[i] + 1;
    }

    /**
     * cost holds the previous row and newcost the row being built. After each row the two arrays
     * are swapped, so cost ends up holding the last row. Example: sb "ab" and tb "b" start with
     * cost [0,1,2]; the single row gives [1,1,1], so the result is 1.
     */
    private final int computeLevenshteinDistance(String sb, String tb) {
        int n = sb.length();
        int m = tb.length();
        int[] cost = new int[n + 1];
        int[] newcost = new int[n + 1];

        int j;
        int k;
        for(k = n + 1 - 1; 0 <= k; --k) {
            cost[k] = k;
        }

        if (m > 0) {
            j = 0;

            do {
                newcost[0] = ++j;
                if (n > 0) {
                    int i = 0;

                    do {
                        ++i;
                        newcost[i] = this.min3(
                                this.deletionCost(cost, i - 1),
                                this.insertionCost(newcost, i - 1),
                                this.substitutionCost(cost, i - 1, tb, j - 1, sb)
                        );
                    } while (i < n);
                }

                int[] swap = cost;
                cost = newcost;
                newcost = swap;
            } while (j < m);

        }

        return cost[n];
    }
}
