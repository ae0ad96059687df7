package com.yzx.api;

/** Stands in for the cloud-call SDK's camera choice. */
public enum UCSCameraType {
    ALL, LOCALCAMERA, REMOTECAMERA
}
