/*
 * Holds a user reference and a type next to the custom properties inherited from BaseObject. An
 * instance can only be created through the nested Builder, whose build() copies the collected
 * values into a fresh object.
 */
package com.ixtazo.lib.ersdk.elements.userdata;

import android.support.annotation.Nullable;

import com.ixtazo.lib.ersdk.elements.bundle.BaseObject;

public class UserData extends BaseObject {

    @Nullable private String userReference;

    @Nullable private String type;


    private UserData() {  }

//region Builder
    public static class Builder extends BaseBuilder<UserData> {

        private String userReference;
        private String type;


        public Builder setUserReference(final String userReference) {
            this.userReference = userReference;
            return this;
        }
        public Builder setType(final String type) {
            this.type = type;
            return this;
        }

        @Override
        public UserData build() {
            final UserData userData = new UserData();

            if (userReference != null)  userData.userReference  = userReference;
            if (type != null)           userData.type           = type;
            // Custom properties gathered through the BaseBuilder are attached last, whether or not
            // the two string fields were set.
            userData.setCustomProperties(getCustomProperties());

            return userData;
        }
    };
//endregion

}
