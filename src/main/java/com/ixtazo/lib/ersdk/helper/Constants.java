package com.ixtazo.lib.ersdk.helper;

public class Constants {

    /**
     * The parameters of the survey page's email call (JSON).
     */
    public static class Email {
        public String to;
        public String subject;
    }

}
