/*
 * Joins strings with a separator placed only between items, so no separator leads or trails and a
 * single item comes back unchanged.
 */
package com.my.mcsocial;

import java.util.List;

class MCSUtils {
    /**
     * ["1", "2", "3"] with "," gives "1,2,3"; an empty list gives "".
     */
    static String listToString(List<String> list, String separator) {
        StringBuilder sb = new StringBuilder();
        for (String item : list) {
            if (sb.length() > 0) sb.append(separator);
            sb.append(item);
        }
        return sb.toString();
    }
}
