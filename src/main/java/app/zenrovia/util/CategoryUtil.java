/*
 * Classifies a category record by comparing its type string, ignoring case, against fixed names; a
 * null type throws NullPointerException.
 */
package app.zenrovia.util;

import app.zenrovia.database.CategoryDatabase;

public class CategoryUtil {

    public static boolean isCategorySocial(CategoryDatabase.CategoryRecord category) {

        return category.getType().equalsIgnoreCase("social activities");
    }

    public static boolean isCategorySports(CategoryDatabase.CategoryRecord category) {
        return category.getType().equalsIgnoreCase("sports");
    }
}
