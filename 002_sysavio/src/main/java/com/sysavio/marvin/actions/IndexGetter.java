/*
 * Lists the key strings of all Index constants in declaration order, through one shared instance
 * created lazily on first request.
 */
package com.sysavio.marvin.actions;

import java.util.ArrayList;
import java.util.List;

/**
 * Returns list of available Indexes.
 *
 */
public class IndexGetter {
    static IndexGetter instance;

    public List<String> getClassList(){
        List<String> classes = new ArrayList<String>();
        for (Index i : Index.values()){
            classes.add(i.toString());
        }
        return classes;
    }

    public static synchronized IndexGetter getInstance() {
        if (instance == null) {
            instance = new IndexGetter();
        }
        return instance;
    }

    /**
     * Replaces the shared instance; passing null makes the next getInstance call create a fresh
     * one.
     */
    public static void setInstance(IndexGetter instance) {
        IndexGetter.instance = instance;
    }

}
