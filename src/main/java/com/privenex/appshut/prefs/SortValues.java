/*
 * String values stored for the six sort orders: name, date and size, each ascending and
 * descending.
 */
package com.privenex.appshut.prefs;

public interface SortValues {
    public final static String  BY_NAME_DESC = "nameDesc",
            BY_DATE_DESC = "dateDesc",
            BY_NAME_ASC = "nameAsc",
            BY_DATE_ASC = "dateAsc",
            BY_SIZE_ASC = "sizeAsc",
            BY_SIZE_DESC = "sizeDesc";

}
