/*
 * Gson model of a signed-in user's profile, with id and country code at the top and the device id
 * nested under "device". Under "credential" sit a label and a parameters object holding the
 * streaming-subscription flag. Reading that flag takes
 * getCredential().getParameters().isStreamingSubscription(), and each link in the chain is null
 * when its key is missing.
 */
package com.torlemex.musicbox.externalServices.Qobuz.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserProfile {

    @Expose
    @SerializedName("id")
    private String id;
    @Expose
    @SerializedName("country_code")
    private String countryCode;
    @Expose
    @SerializedName("device")
    private Device device;
    @Expose
    @SerializedName("credential")
    private Credential credential;

    public String getId() {
        return id;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public Device getDevice() {
        return device;
    }

    public Credential getCredential() {
        return credential;
    }

    public static class Device {

        @Expose
        @SerializedName("id")
        private String id;

        public String getId() {
            return id;
        }
    }

    public static class Credential {

        @Expose
        @SerializedName("label")
        private String label;
        @Expose
        @SerializedName("parameters")
        private Parameters parameters;

        public String getLabel() {
            return label;
        }

        public Parameters getParameters() {
            return parameters;
        }
    }

    public static class Parameters {

        /**
         * A primitive, so it reads false when the key is absent as well as when it is false.
         */
        @Expose
        @SerializedName("streaming_subscription")
        private boolean streamingSubscription;

        public boolean isStreamingSubscription() {
            return streamingSubscription;
        }
    }
}
