// Stand-in for the community module's start-up configuration: folders, domains and versions.
package com.cyberlink.beautycircle.model;

public final class InitConfig {
    public final String downloadFolder;
    public final String ymkDomain;
    public final String bcDomain;
    public final String apiVersion;
    public final String appVersion;
    public final String sdkVersion;

    private InitConfig(Builder b) {
        downloadFolder = b.downloadFolder;
        ymkDomain = b.ymkDomain;
        bcDomain = b.bcDomain;
        apiVersion = b.apiVersion;
        appVersion = b.appVersion;
        sdkVersion = b.sdkVersion;
    }

    public static final class Builder {
        private String downloadFolder;
        private String ymkDomain;
        private String bcDomain;
        private String apiVersion;
        private String appVersion;
        private String sdkVersion;

        public Builder setDownloadFolder(String v) {
            downloadFolder = v;
            return this;
        }

        public Builder setYmkDomain(String v) {
            ymkDomain = v;
            return this;
        }

        public Builder setBcDomain(String v) {
            bcDomain = v;
            return this;
        }

        public Builder setApiVersion(String v) {
            apiVersion = v;
            return this;
        }

        public Builder setAppVersion(String v) {
            appVersion = v;
            return this;
        }

        public Builder setSdkVersion(String v) {
            sdkVersion = v;
            return this;
        }

        public InitConfig build() {
            return new InitConfig(this);
        }
    }
}
