package com.linkwil.easycamsdk;

/**
 * Stands in for the EasyCam SDK's (native) rectangle of an intelligent-video event. The project only passes arrays of
 * it on; the stand-in cameras report no such events.
 */
public class IVPRect {
}
