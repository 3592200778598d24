package com.ixtazo.lib.ersdk.elements.bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the tracked elements: each may carry custom properties, which are serialized with it.
 */
public abstract class BaseObject {

    private Map<String, Object> customProperties;

    protected void setCustomProperties(Map<String, Object> customProperties) {
        this.customProperties = customProperties;
    }

    /**
     * Base of the element builders.
     *
     * @param <T>
     *         The element built.
     */
    public static abstract class BaseBuilder<T extends BaseObject> {

        private Map<String, Object> customProperties;

        public BaseBuilder() {
        }

        public Map<String, Object> getCustomProperties() {
            return customProperties;
        }

        /**
         * Starts from a copy of the custom properties of the element being edited, so that the
         * element keeps its own.
         */
        protected void editCustomProperties(BaseObject objectToEdit) {
            if (objectToEdit.customProperties != null) {
                customProperties = new HashMap<>(objectToEdit.customProperties);
            }
        }

        public BaseBuilder<T> addCustomProperty(String key, Object value) {
            if (customProperties == null) {
                customProperties = new HashMap<>();
            }
            customProperties.put(key, value);
            return this;
        }

        public abstract T build();

    }
}
