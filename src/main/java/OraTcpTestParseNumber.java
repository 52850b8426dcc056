/*
 * Splits a string into at most two items by a delimiter and keeps them as strings. The long array
 * is only allocated here and stays all zero in this code.
 */
import java.util.StringTokenizer;

class OraTcpTestParseNumber {
    String[] valueStr;
    long[]   valueLong;
    static final int MAX_ITEM = 2;

    OraTcpTestParseNumber(String string) {
        valueStr    = new String[MAX_ITEM];
        valueLong   = new long[MAX_ITEM];
        valueStr[0] = string;
    }

    OraTcpTestParseNumber(String string, String delim) {
        valueStr = new String[MAX_ITEM];
        valueLong = new long[MAX_ITEM];

        StringTokenizer stok = new StringTokenizer(string, delim);
        int itemIndex = 0;

        // An empty or delimiter-only string makes this nextToken call throw. Tokens past MAX_ITEM
        // are dropped, so "1:2:3" with ":" keeps "1" and "2".
        valueStr[itemIndex++] = stok.nextToken();

        while (stok.hasMoreTokens()  && itemIndex < MAX_ITEM) {
            valueStr[itemIndex++] = stok.nextToken();
        }
    }
}
