/*
 * Four public text fields that the index server's answer fills; no method here checks or copies
 * them.
 */
package com.welteren.gcd10000.core.entity;

/**
 * Access to the cloud storage, as the index server hands it out.
 */
public class OBS_AUTH {

    public String endpoint;
    public String bucket;
    public String accesskey;
    public String secretkey;
}
