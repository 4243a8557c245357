package com.welnenia.freerdpcore.services;

import org.robolectric.annotation.Implements;

// SKELETON: replaced by the native engine stand-in.
@Implements(LibWelneNia.class)
public class ShadowLibWelneNia {
}
