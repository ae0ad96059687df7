package com.tencent.smtt.export.external.interfaces;

/** Stands in for Tencent X5's WebResourceError: why a request failed. */
public interface WebResourceError {
    CharSequence getDescription();
}
