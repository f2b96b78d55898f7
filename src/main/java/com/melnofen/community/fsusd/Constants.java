package com.melnofen.community.fsusd;

public abstract class Constants extends net.dorrilin.common.Constants {

    // OAuth client for exchanging Google sign-in codes (Api.java); placeholders: no credentials are kept in source.
    public static final String GOOGLE_CLIENT_ID = "";
    public static final String GOOGLE_CLIENT_SECRET = "";
}
