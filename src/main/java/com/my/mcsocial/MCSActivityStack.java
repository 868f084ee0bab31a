/*
 * Keeps activities in most-recent-first order without duplicates. push adds to the front only if
 * absent, pop removes, and peek returns the front or null when empty.
 */
package com.my.mcsocial;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

class MCSActivityStack {
    
    private final List<Activity> mStack = new LinkedList<Activity>();
    
    void push(Activity a){
        if (!mStack.contains(a)) {
            mStack.add(0, a);
        }
    }
    
    void pop(Activity a) {
        mStack.remove(a);
    } 
    
    Activity peek() {
        if (mStack.size() == 0) return null;
        return mStack.get(0);
    }
}
