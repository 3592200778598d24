/*
 * Event payload that wraps one Bundle plus the custom properties held by BaseObject. The private
 * constructor means instances come only from the Builder. The Builder starts either from a Bundle
 * or from an existing EventData, copying its bundle reference and custom properties, and build()
 * copies both into a new object.
 */
package com.ixtazo.lib.ersdk.elements;

import android.support.annotation.NonNull;

import com.ixtazo.lib.ersdk.elements.bundle.BaseObject;
import com.ixtazo.lib.ersdk.elements.bundle.Bundle;

public class EventData extends BaseObject {

    @NonNull
    private Bundle bundle;

    private EventData(@NonNull Bundle bundle) {
        this.bundle = bundle;
    }

    public static class Builder extends BaseBuilder<EventData> {
        private static final String TAG = "EventData.Builder";

        private Bundle bundle; // mandatory field


        public Builder(@NonNull Bundle bundle) {
            super();
            this.bundle = bundle;
        }

        public Builder(@NonNull EventData eventDataTOEdit) {

            // Takes the same Bundle object, not a copy, so the edited and original events share
            // it.
            this.bundle = eventDataTOEdit.bundle;
            editCustomProperties(eventDataTOEdit);
        }

        public Bundle getBundle() {
            return bundle;
        }

        @Override
        public EventData build() {
            EventData newEventData = new EventData(this.bundle);
            newEventData.setCustomProperties(getCustomProperties());
            return newEventData;
        }


    }
}
