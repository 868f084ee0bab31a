/*
 * A plain holder for an Open Graph story's namespace, action and object properties; params starts
 * as an empty map.
 */
package com.my.mcsocial;

import java.util.HashMap;
import java.util.Map;

/**
 * An Open Graph story: the app's namespace, the action, and the object's properties.
 */
public class MCSOpenGraphRequest {
    public String namespace;
    public String action;
    public Map<String, String> params = new HashMap<String, String>();
}
