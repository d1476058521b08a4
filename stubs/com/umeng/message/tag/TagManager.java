// Stand-in for Umeng push's TagManager (the push service can't be had here): keeps the tags itself.
package com.umeng.message.tag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class TagManager {
    private final Set<String> tags = new LinkedHashSet<>();

    public synchronized void reset() {
        this.tags.clear();
    }

    public synchronized Result add(String... newTags) {
        Collections.addAll(this.tags, newTags);
        return new Result("added " + Arrays.toString(newTags) + ", tags now " + this.tags);
    }

    public synchronized List<String> list() {
        return new ArrayList<>(this.tags);
    }

    public static class Result {
        private final String text;

        Result(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return this.text;
        }
    }
}
