package com.ixtazo.twpublishing.api.parser.publication;

/**
 * Gson holder for one Quote entry of a {@link Content} in a publicationTDM file. The app reads none
 * of its values, so it declares no fields.
 */
public class Quote {

}
