package com.telvovia.commonlib.contacts;

/**
 * Email entry of a contact.
 */
public interface ContactEmail {
    /**
     * The address book's email type.
     */
    int getType();

    String getEmail();
}
