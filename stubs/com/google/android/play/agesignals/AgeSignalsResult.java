// Stand-in for the Play Age Signals result.
package com.google.android.play.agesignals;

import java.util.Date;

public class AgeSignalsResult {
    private Integer userStatus;
    private Integer ageLower;
    private Integer ageUpper;
    private String installId;
    private Date mostRecentApprovalDate;

    public static Builder builder() {
        return new Builder();
    }

    public Integer userStatus() {
        return userStatus;
    }

    public Integer ageLower() {
        return ageLower;
    }

    public Integer ageUpper() {
        return ageUpper;
    }

    public String installId() {
        return installId;
    }

    public Date mostRecentApprovalDate() {
        return mostRecentApprovalDate;
    }

    public static final class Builder {
        private final AgeSignalsResult result = new AgeSignalsResult();

        public Builder setUserStatus(Integer userStatus) {
            result.userStatus = userStatus;
            return this;
        }

        public Builder setAgeLower(Integer ageLower) {
            result.ageLower = ageLower;
            return this;
        }

        public Builder setAgeUpper(Integer ageUpper) {
            result.ageUpper = ageUpper;
            return this;
        }

        public Builder setInstallId(String installId) {
            result.installId = installId;
            return this;
        }

        public Builder setMostRecentApprovalDate(Date date) {
            result.mostRecentApprovalDate = date;
            return this;
        }

        public AgeSignalsResult build() {
            return result;
        }
    }
}
