/*
 * Converts a positive int to a Roman numeral by greedy subtraction over a sorted table that
 * includes the subtractive pairs such as 900 and 4. Zero and negative input produce an empty
 * string.
 */
package com.dravanex.checklist.helper;

import java.util.TreeMap;

/**
 * Role: provide roman numerals
 * <br>Class: com.dravanex.checklist.helper.RomanNumerals
 */
public class RomanNumerals
{
    /**
     * The TreeMap keeps the keys sorted, which is what makes floorKey return the largest symbol
     * value that fits.
     */
    final static TreeMap<Integer, String> romanValues = new TreeMap<>();
    static
    {
        romanValues.put(1000, "M");
        romanValues.put(900, "CM");
        romanValues.put(500, "D");
        romanValues.put(400, "CD");
        romanValues.put(100, "C");
        romanValues.put(90, "XC");
        romanValues.put(50, "L");
        romanValues.put(40, "XL");
        romanValues.put(10, "X");
        romanValues.put(9, "IX");
        romanValues.put(5, "V");
        romanValues.put(4, "IV");
        romanValues.put(1, "I");
    }

    public static String toRoman(int number)
    {
        try {
            // For 14, floorKey gives 10, producing "X" plus toRoman(4), which hits the exact key 4
            // and returns "IV", giving "XIV". For 0 or less, floorKey returns null and the
            // unboxing throws, which the catch below turns into "".
            int l =  romanValues.floorKey(number);
            if ( number == l ) {
                return romanValues.get(number);
            }
            // The remainder is always at least 1 here, so each recursive call finds a key and
            // shrinks the number.
            return romanValues.get(l) + toRoman(number-l);
        }
        catch(Exception e)
        {
        }
        return "";
    }
}
