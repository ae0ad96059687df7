package com.yzx.api;

/** Stands in for the cloud-call SDK's call type. */
public enum CallType {
    VIDEO
}
