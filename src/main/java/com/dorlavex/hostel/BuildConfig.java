package com.dorlavex.hostel;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
