package com.telvovia.commonlib.contacts;

/**
 * Phone entry of a contact.
 */
public interface ContactPhoneNumber {
    /**
     * The address book's phone type.
     */
    int getType();

    /**
     * The number in uniform form.
     */
    String getPhoneNumber();

    /**
     * The base form of the uniform number, used to match numbers written differently.
     */
    String getBasePhoneNumber();
}
