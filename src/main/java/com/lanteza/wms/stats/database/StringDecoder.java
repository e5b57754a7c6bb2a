/*
 * Rebuilds a string by XORing each character with the key masked to its low bits, adding one to
 * the key after each character. The chain of switches fixes the start index, the length and the
 * mask. Their selectors are constants, so each switch always takes the branch traced in the
 * comments below.
 */
package com.lanteza.wms.stats.database;

public class StringDecoder
{
    // Reverses the XOR masking of an encoded string, stepping the key once per character.
    public static String decode(int key, String encoded)
    {
        int base = 4;
        int shift = base;
        int state = -1;
        state++;
        String selector = "0";
        int start;
        // The selector is "0", so case 0 runs: shift becomes 5, start 0 and state 12.
        switch (Integer.parseInt(selector))
        {
            case 0:
            {
                shift++;
                start = 0;
                state += 12;
                selector = "17";
                break;
            }
            default:
            {
                state += 11;
                start = 0;
                break;
            }
        }
        char[] chars;
        char[] source;
        // State 12 takes the default branch, so the new array from toCharArray is edited in place
        // and the input string is left unchanged.
        switch (state)
        {
            case 0:
            {
                state += 5;
                start = 1;
                chars = null;
                source = null;
                break;
            }
            default:
            {
                chars = source = encoded.toCharArray();
                state = 0;
                selector = "0";
                break;
            }
        }
        char[] buffer;
        int length;
        // The selector was reset to "0", so length is the input length and state becomes 4.
        switch (Integer.parseInt(selector))
        {
            case 0:
            {
                length = source.length;
                buffer = chars;
                state += 4;
                break;
            }
            default:
            {
                state += 14;
                length = 1;
                buffer = null;
                break;
            }
        }
        int index;
        // State 4 takes the default branch: base becomes 4 << 5 = 128, and shift becomes -1.
        switch (state)
        {
            case 0:
            {
                state += 11;
                index = 1;
                break;
            }
            default:
            {
                index = start;
                base <<= shift;
                shift = -1;
                break;
            }
        }
        // Addition binds tighter than XOR, so mask = (128 - 1) ^ 0x20 = 127 ^ 32 = 95.
        int mask = base + shift ^ 0x20;
        char[] result;
        while (true)
        {
            result = buffer;
            // For empty input the length is 0, so the loop stops at once and the empty string is
            // returned.
            if (index == length)
            {
                break;
            }
            int position = index;
            // AND binds tighter than XOR; with key 3 the first character is XORed with 3 & 95 = 3
            // and the second with 4 & 95 = 4.
            int value = key & mask ^ result[position];
            key++;
            index++;
            result[position] = (char) value;
        }
        // Interning returns the pooled instance, so equal decoded strings share one object.
        return String.valueOf(result, 0, length).intern();
    }
}
