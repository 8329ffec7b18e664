/*
 * Lets SDK code ask for the application context, either as a nullable value or as a required one.
 */
package com.velvovik.internal.services;

import android.content.Context;

/**
 * Holds the application context. getContext() is null until the SDK is attached; get() throws then.
 */
public interface ContextService {
    Context getContext();

    Context get();
}
