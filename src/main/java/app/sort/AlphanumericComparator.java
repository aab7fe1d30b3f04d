/*
 * Sorts ServerInfo entries by name, walking both names one character at a time up to the shorter
 * name's length. Digits that sit at the same positions in both names are gathered into number
 * chunks, which are compared by integer value once both runs end. Other characters are compared as
 * one-character strings through the stored comparator. Remaining ties are broken by name length,
 * then by a number that ends both names.
 */
package app.sort;


import app.evlemex.ServerInfo;

import java.text.Collator;
import java.util.Comparator;

// Orders entries by name, comparing runs of digits by their numeric value.
public final class AlphanumericComparator implements Comparator {
    /**
     * Receives one-character strings only; the constructor fills it with a Collator.
     */
    public final Comparator collator;

    @Override
    public final int compare(Object o1, Object o2) {
        ServerInfo a = (ServerInfo) o1;
        ServerInfo b = (ServerInfo) o2;
        Comparator collator = this.collator;
        int lenDif;
        int index = 0;
        int aLen = a.name.length();
        int bLen = b.name.length();
        // lenDif holds the shorter length, so the substring calls never read past either name.
        if ((aLen - bLen) <= 0) {
            lenDif = aLen;
        } else {
            lenDif = bLen;
        }

        String chunkA = "";
        String chunkB = "";
        while (index < lenDif) {
            String aChar = a.name.substring(index, index + 1);
            String bChar = b.name.substring(index, index + 1);
            if (Character.isDigit(aChar.charAt(0)) && Character.isDigit(bChar.charAt(0))) {
                chunkA = chunkA + aChar;
                chunkB = chunkB + bChar;
            } else {
                // When one name's number goes on while the other's has stopped, the longer number
                // is larger: "a12" against "a1b" returns 1 at index 2.
                if (chunkA.length() != 0 && chunkB.length() != 0 && (Character.isDigit(aChar.charAt(0)) || Character.isDigit(bChar.charAt(0)))) {
                    if (Character.isDigit(aChar.charAt(0))) {
                        return 1;
                    }
                    if (Character.isDigit(bChar.charAt(0))) {
                        return -1;
                    }
                } else if (chunkA.length() != 0 && chunkB.length() != 0) {
                    // a number ended in both names: compare the numbers first
                    int numberDifference = Integer.valueOf(chunkA).intValue() - Integer.valueOf(chunkB).intValue();
                    if (numberDifference != 0) {
                        return numberDifference;
                    }
                    chunkA = "";
                    chunkB = "";
                }
                // Reached for a non-digit pair, or for a digit facing a non-digit while no number
                // is open.
                int difference = collator.compare(aChar, bChar);
                if (difference != 0) {
                    return difference;
                }
            }
            index += 1;
        }
        // A number that ends the shorter name is compared by value when the longer name's number
        // ends there too: "x9" sorts after "x1y". If that number goes on, it is the larger.
        if (aLen != bLen && chunkA.length() != 0 && chunkB.length() != 0
                && !Character.isDigit((aLen < bLen ? b.name : a.name).charAt(lenDif))) {
            int numberDifference = Integer.valueOf(chunkA).intValue() - Integer.valueOf(chunkB).intValue();
            if (numberDifference != 0) {
                return numberDifference;
            }
        }
        // Names of equal length ending in a number are decided by that number, so "v10" against
        // "v09" gives 10 - 9 = 1.
        if (aLen != bLen || chunkA.length() == 0 || chunkB.length() == 0) {
            return Integer.compare(aLen, bLen);
        }
        return Integer.valueOf(chunkA).intValue() - Integer.valueOf(chunkB).intValue();
    }

    public AlphanumericComparator(Collator collator) {
        this.collator = collator;
    }
}
