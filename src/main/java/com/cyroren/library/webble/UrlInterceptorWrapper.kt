package com.cyroren.library.webble

/**
 * An internal class wrapping the UrlInterceptor.
 * Lets the interceptor be set or replaced after the web client holding this wrapper has been created.
 */
internal class UrlInterceptorWrapper(
    var value: UrlInterceptor? = null,
)
