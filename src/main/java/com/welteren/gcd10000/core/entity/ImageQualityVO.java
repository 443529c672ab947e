/*
 * Serializable holder of one channel's picture quality reply.
 */
package com.welteren.gcd10000.core.entity;

import java.io.Serializable;

/**
 * A channel's picture quality, as the device's JSON reply
 * {"result","channel","video":{"codec","quality"}} gives it.
 */
public class ImageQualityVO implements Serializable {

    private static final long serialVersionUID = 1L;

    public String result;
    public String channel;
    /**
     * Created up front, so getVideo returns a usable object even when the reply has no video part,
     * unless something assigns this field.
     */
    public Video video = new Video();

    public Video getVideo() {
        return video;
    }

    public static class Video implements Serializable {

        private static final long serialVersionUID = 1L;

        public String codec;
        public String quality;

        /**
         * The only setter in Video; codec is set through its public field.
         */
        public void setQuality(String quality) {
            this.quality = quality;
        }
    }
}
