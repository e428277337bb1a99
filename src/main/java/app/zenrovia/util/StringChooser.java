/*
 * Picks the first non-empty string from a chain of alternatives that are evaluated lazily in
 * insertion order. choose starts a chain and each or appends to the same instance. orNull walks
 * the list, stops at the first non-empty result, and prints and skips any alternative that throws.
 * For example, choose("").or(() -> name).or("Unknown") yields "Unknown" when name is null.
 */
package app.zenrovia.util;

import android.text.TextUtils;

import java.util.LinkedList;
import java.util.concurrent.Callable;

public class StringChooser {
    private LinkedList<Callable<String>> strings = new LinkedList<>();

    private StringChooser(Callable<String> firstStringEvaluator){
        addAlternative(firstStringEvaluator);
    }

    private void addAlternative(Callable<String> alternativeEvaluator){
        strings.add(alternativeEvaluator);
    }

    public static StringChooser choose(final String firstString){
        return new StringChooser(() -> firstString);
    }

    public static StringChooser choose(Callable<String> firstStringEvaluator){
        return new StringChooser(firstStringEvaluator);
    }

    public StringChooser or(final String alternative){
        return or(() -> alternative);
    }

    public StringChooser or(Callable<String> alternative){
        addAlternative(alternative);
        // Returning this lets calls chain, but it also means every or call changes the shared
        // list.
        return this;
    }

    public String orNull(){
        for (Callable<String> stringEvaluator: strings){
            try {
                String s = stringEvaluator.call();
                // TextUtils.isEmpty treats null and "" alike, so both fall through to the next
                // alternative.
                if (!TextUtils.isEmpty(s)){
                    return s;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Null is returned only when every alternative is empty, null or throws.
        return null;
    }
}
