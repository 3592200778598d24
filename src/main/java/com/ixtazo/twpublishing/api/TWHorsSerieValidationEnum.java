package com.ixtazo.twpublishing.api;

/**
 * How special editions (hors-séries) are validated (TWAppManager.getHorsSerieValidation): by an
 * in-app purchase only, or by in-app purchase and subscription.
 */
public enum TWHorsSerieValidationEnum {
    INAPP,
    BOTH
}
