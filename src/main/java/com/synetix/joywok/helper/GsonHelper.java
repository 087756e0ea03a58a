package com.synetix.joywok.helper;

import com.google.gson.Gson;

/**
 * One shared Gson for reading the backend's JSON into the data classes.
 */
public class GsonHelper {
    private static Gson gson;

    public static synchronized Gson gsonInstance() {
        if (gson == null) {
            gson = new Gson();
        }
        return gson;
    }
}
