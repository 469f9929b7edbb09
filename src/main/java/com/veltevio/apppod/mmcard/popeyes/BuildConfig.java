package com.veltevio.apppod.mmcard.popeyes;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
