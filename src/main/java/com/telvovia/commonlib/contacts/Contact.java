package com.telvovia.commonlib.contacts;

/**
 * A contact from the device address book, with its phone numbers and emails.
 */
public interface Contact {
    long getId();

    String getLookupKey();

    String getName();

    int getPhoneNumbersCount();

    /**
     * Valid for an index below getPhoneNumbersCount().
     */
    ContactPhoneNumber getPhoneNumberAt(final int index);

    int getEmailsCount();

    /**
     * Valid for an index below getEmailsCount().
     */
    ContactEmail getEmailAt(final int index);
}
