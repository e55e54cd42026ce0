/*
 * Keeps a fixed table of countries, each with a name resource id, two- and three-letter country
 * codes and an international calling code, and lets callers look entries up by calling code or by
 * either country code. The table is private and static, and every lookup hands back a fresh copy
 * made by duplicate(), so callers can change what they get without touching the shared table.
 * Lookup by number depends on the table being sorted by calling code, with a shortcut for code 1,
 * which two entries share. getCurrentCountryCallingCode reads the device's SIM or network country
 * through TelephonyManager and then uses the two-letter lookup. The nested entry type can be saved
 * to the library's own stream format, which starts with a version byte, or to an Android Parcel.
 */
package com.telvovia.commonlib.utils;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;

import com.telvovia.commonlib.R;
import com.telvovia.commonlib.io.SerializableInputStream;
import com.telvovia.commonlib.io.SerializableItf;
import com.telvovia.commonlib.io.SerializableOutputStream;

import java.io.IOException;

/**
 * Holds only static members: the lookup methods and the shared table, which is built when the
 * class loads.
 */
public class CountriesCallingCodes {
    /**
     * Position of the US entry in COUNTRIES_CALLING_CODES. It has to stay 0 while the US row is
     * first in the table; if the table is reordered, this index must follow the US row, or code 1
     * will return whichever row sits at this position.
     */
    private static final int USA_COUNTRY_CALLING_CODE_INDEX = 0;
    /**
     * Calling code shared by the first two table rows (US and CA); findCountryCallingCode checks
     * for it before its binary search.
     */
    private static final int USA_COUNTRY_CALLING_CODE = 1;
    /**
     * Lower bound on the number of digits in a calling code; the shortest entries in the table (1
     * and 7) have one digit.
     */
    public static final int MIN_COUNTRY_CALLING_CODE_LENGTH = 1;
    /**
     * Upper bound on the number of digits in a calling code; the longest entries in the table,
     * such as 6189162, have exactly seven.
     */
    public static final int MAX_COUNTRY_CALLING_CODE_LENGTH = 7;

    /**
     * One country row: a string resource id for its name, its two- and three-letter codes and its
     * numeric calling code. It can be written in two formats: a versioned layout for the library's
     * streams and an unversioned layout for Parcels.
     */
    public static class CountryCallingCode implements SerializableItf, Parcelable {
        /**
         * Leading byte written by writeToStream; readFromStream throws IOException for any other
         * value, so a format change needs a new constant and a branch on read.
         */
        private static final byte SERIALIZABLE_FORMAT_VERSION_1 = 1;
        /**
         * Parcelable factory used when an entry is read back from a Parcel; both createFromParcel
         * variants end up in the Parcel constructor.
         */
        public static final ClassLoaderCreator<CountryCallingCode> CREATOR =
                new ClassLoaderCreator<CountryCallingCode>() {
                    @Override
                    public CountryCallingCode createFromParcel(Parcel source) {
                        // The one-argument form passes a null class loader; the Parcel constructor
                        // reads only ints and Strings and never uses the loader.
                        return createFromParcel(source, null);
                    }

                    @Override
                    public CountryCallingCode createFromParcel(Parcel source, ClassLoader loader) {
                        return new CountryCallingCode(source, loader);
                    }

                    @Override
                    public CountryCallingCode[] newArray(int size) {
                        // Makes an array of null slots of the given size for the Parcel framework
                        // to fill.
                        return new CountryCallingCode[size];
                    }
                };

        /**
         * Android string resource id of the country's name; it stays 0 when an entry is made by
         * the copy constructor from null.
         */
        private int mCountryNameResId = 0;
        /**
         * Two-letter code that findCountryCallingCodeByIso2 matches against; null by default.
         */
        private String mCountryCodeIso2 = null;
        /**
         * Three-letter code that findCountryCallingCodeByIso3 matches against; null by default.
         */
        private String mCountryCodeIso3 = null;
        /**
         * International calling code without a leading plus, for example 44; the table is kept in
         * ascending order of this field.
         */
        private int mCallingCode = 0;

        /**
         * Stores the four values as given, with no check; the table rows are built through this
         * constructor.
         */
        public CountryCallingCode(int countryNameResId, String countryCodeIso2, String countryCodeIso3, int callingCode) {
            super();
            mCountryNameResId = countryNameResId;
            mCountryCodeIso2 = countryCodeIso2;
            mCountryCodeIso3 = countryCodeIso3;
            mCallingCode = callingCode;
        }

        /**
         * Reads the fields in exactly the order writeToParcel writes them (int, String, String,
         * int); changing the order on one side alone would shift every field.
         */
        public CountryCallingCode(Parcel parcel, ClassLoader classLoader) {
            super();
            mCountryNameResId = parcel.readInt();
            mCountryCodeIso2 = parcel.readString();
            mCountryCodeIso3 = parcel.readString();
            mCallingCode = parcel.readInt();
        }

        /**
         * Copy constructor; with a null argument, assign does nothing, so the new entry keeps the
         * defaults: 0, null, null, 0.
         */
        public CountryCallingCode(CountryCallingCode countryCallingCode) {
            super();
            assign(countryCallingCode);
        }

        /**
         * Every lookup method returns the result of this call rather than the table row, so
         * changes made with assign or readFromStream on a result never reach the shared table.
         */
        @NonNull
        public CountryCallingCode duplicate() {
            return new CountryCallingCode(this);
        }

        /**
         * Overwrites all four fields from the argument and ignores a null argument. The Strings
         * are shared by reference, which causes no aliasing because Java Strings cannot change.
         */
        public void assign(CountryCallingCode countryCallingCode) {
            if (countryCallingCode != null) {
                mCountryNameResId = countryCallingCode.mCountryNameResId;
                mCountryCodeIso2 = countryCallingCode.mCountryCodeIso2;
                mCountryCodeIso3 = countryCallingCode.mCountryCodeIso3;
                mCallingCode = countryCallingCode.mCallingCode;
            }
        }

        public int getCountryNameResId() {
            return mCountryNameResId;
        }

        public String getCountryCodeIso2() {
            return mCountryCodeIso2;
        }

        public String getCountryCodeIso3() {
            return mCountryCodeIso3;
        }

        public int getCallingCode() {
            return mCallingCode;
        }

        /**
         * No file descriptors are written, so the Parcelable content flags are 0.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        // SerializableItf

        @Override
        public void writeToStream(final SerializableOutputStream ostream) throws IOException {
            // Stream layout: version byte, name resource id, two-letter code, three-letter code,
            // calling code. readFromStream reads back the same sequence.
            ostream.writeByte(SERIALIZABLE_FORMAT_VERSION_1);
            ostream.writeInt(mCountryNameResId);
            ostream.writeString(mCountryCodeIso2);
            ostream.writeString(mCountryCodeIso3);
            ostream.writeInt(mCallingCode);
        }

        @Override
        public void readFromStream(final SerializableInputStream istream) throws IOException {
            // The version is checked before any field is assigned, so an IOException for an
            // unknown version leaves this object as it was.
            final byte version = istream.readByte();
            if (version != SERIALIZABLE_FORMAT_VERSION_1) {
                throw new IOException("Unsupported version: " + version);
            }
            // These reads must stay in the same order as the writes in writeToStream; each value
            // is read positionally.
            mCountryNameResId = istream.readInt();
            mCountryCodeIso2 = istream.readString();
            mCountryCodeIso3 = istream.readString();
            mCallingCode = istream.readInt();
        }

        // Parcelable

        @Override
        public void writeToParcel(Parcel parcel, int flag) {
            // Unlike the stream format, the Parcel layout has no version byte; it is the four
            // fields in the order the Parcel constructor reads them.
            parcel.writeInt(mCountryNameResId);
            parcel.writeString(mCountryCodeIso2);
            parcel.writeString(mCountryCodeIso3);
            parcel.writeInt(mCallingCode);
        }

        /**
         * Debug text with only the two-letter code and the calling code; for the first table row
         * it gives "CountryCallingCode: US [1]".
         */
        @Override
        public String toString() {
            StringBuilder str = new StringBuilder();
            str.append("CountryCallingCode: ");
            str.append(mCountryCodeIso2);
            str.append(" [");
            str.append(mCallingCode);
            str.append("]");
            return str.toString();
        }
    }

    /**
     * Finds the entry whose calling code equals callingCode and returns a copy, or null if the
     * table has no such code. A code that appears once, such as 33, always finds its single row;
     * 999, which is absent, ends the loop and gives null.
     */
    public static CountryCallingCode findCountryCallingCode(int callingCode) {
        int low = 0;
        int high = COUNTRIES_CALLING_CODES.length - 1;
        // Code 1 is shared by several entries; always prefer the USA one
        if (callingCode == USA_COUNTRY_CALLING_CODE) {
            return COUNTRIES_CALLING_CODES[USA_COUNTRY_CALLING_CODE_INDEX].duplicate();
        }
        // Binary search, the table is sorted by calling code
        while (high >= low) {
            final int middle = (low + high) / 2;
            // The table is private to this class, so the nested class's private field can be read
            // directly here without the getter.
            if (COUNTRIES_CALLING_CODES[middle].mCallingCode == callingCode) {
                return COUNTRIES_CALLING_CODES[middle].duplicate();
            }
            // The middle value is too small, so the answer can only lie to the right; low moves
            // past middle. If it is too large, high moves before it. The window shrinks on each
            // pass, so the loop ends.
            if (COUNTRIES_CALLING_CODES[middle].mCallingCode < callingCode) {
                low = middle + 1;
            } else {
                high = middle - 1;
            }
        }
        // Reached when high drops below low without a match, meaning the code is not in the table.
        return null;
    }

    /**
     * Looks up an entry by two-letter code with TextUtils.equalsIgnoreCase, so "us" and "US" find
     * the same row. It returns a copy of the first match in table order. For a code that appears
     * on more than one row this is the row with the lower calling code: "KZ" gives 76, "PR" gives
     * 1787 and "VA" gives 379.
     */
    public static CountryCallingCode findCountryCallingCodeByIso2(String countryCode) {
        // Null or any length other than two returns null without scanning; this also covers the
        // empty string.
        if (countryCode == null || countryCode.length() != 2) {
            return null;
        }
        // Linear scan, because the table is sorted by calling code and not by country code.
        for (int i = 0; i < COUNTRIES_CALLING_CODES.length; i++) {
            if (TextUtils.equalsIgnoreCase(countryCode, COUNTRIES_CALLING_CODES[i].mCountryCodeIso2)) {
                return COUNTRIES_CALLING_CODES[i].duplicate();
            }
        }
        return null;
    }

    /**
     * Same as the two-letter lookup but on the three-letter field: only strings of length three
     * are tried, and the first match in calling-code order wins, so "KAZ" gives the 76 row.
     */
    public static CountryCallingCode findCountryCallingCodeByIso3(String countryCode) {
        if (countryCode == null || countryCode.length() != 3) {
            return null;
        }
        for (int i = 0; i < COUNTRIES_CALLING_CODES.length; i++) {
            if (TextUtils.equalsIgnoreCase(countryCode, COUNTRIES_CALLING_CODES[i].mCountryCodeIso3)) {
                return COUNTRIES_CALLING_CODES[i].duplicate();
            }
        }
        return null;
    }

    /**
     * Finds the calling-code entry for the device's current country, or returns null when the
     * country cannot be found or has no row in the table.
     */
    public static CountryCallingCode getCurrentCountryCallingCode(Context context) {

        try {
            // With a null context or a missing telephony service this line throws, and the catch
            // below turns that into a null result.
            final TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String countryCode = manager.getSimCountryIso();
            // The SIM's country is tried first; the country of the current network is used only
            // when the SIM gives nothing.
            if (TextUtils.isEmpty(countryCode)) {
                countryCode = manager.getNetworkCountryIso();
            }
            // Only a non-empty code is passed on; findCountryCallingCodeByIso2 then accepts it
            // only if it has two letters and ignores case.
            if (!TextUtils.isEmpty(countryCode)) {
                return findCountryCallingCodeByIso2(countryCode);
            }
        }
        catch (Exception e) {
        }

        // Reached when neither source gives a country or when an exception was caught; the catch
        // block swallows every Exception.
        return null;
    }

    /**
     * Gives back a new array of copies of every row, in table order (ascending calling code, US
     * before CA), so callers may sort, filter or change it without affecting later lookups.
     */
    public static CountryCallingCode[] getCountriesCallingCodes() {
        // The copy is built element by element with duplicate(); copying only the array would
        // still share the row objects with the table.
        final CountryCallingCode[] copy = new CountryCallingCode[COUNTRIES_CALLING_CODES.length];
        for (int i = 0; i < copy.length; i++) {
            copy[i] = COUNTRIES_CALLING_CODES[i].duplicate();
        }
        return copy;
    }

    /**
     * Shared lookup table, sorted in ascending numeric order of calling code as
     * findCountryCallingCode's binary search requires. New rows must go in numeric order: 1242
     * goes after 998, not next to 1. The US row must stay at USA_COUNTRY_CALLING_CODE_INDEX. Some
     * country codes appear on more than one row with different calling codes (KZ, PR, VA), and
     * only the first of each is reachable by country-code lookup.
     */
    private static final CountryCallingCode[] COUNTRIES_CALLING_CODES = {
            new CountryCallingCode(R.string.country_US, "US", "USA", 1),
            new CountryCallingCode(R.string.country_CA, "CA", "CAN", 1),
            new CountryCallingCode(R.string.country_RU, "RU", "RUS", 7),
            new CountryCallingCode(R.string.country_EG, "EG", "EGY", 20),
            new CountryCallingCode(R.string.country_ZA, "ZA", "ZAF", 27),
            new CountryCallingCode(R.string.country_GR, "GR", "GRC", 30),
            new CountryCallingCode(R.string.country_NL, "NL", "NLD", 31),
            new CountryCallingCode(R.string.country_BE, "BE", "BEL", 32),
            new CountryCallingCode(R.string.country_FR, "FR", "FRA", 33),
            new CountryCallingCode(R.string.country_ES, "ES", "ESP", 34),
            new CountryCallingCode(R.string.country_HU, "HU", "HUN", 36),
            new CountryCallingCode(R.string.country_IT, "IT", "ITA", 39),
            new CountryCallingCode(R.string.country_RO, "RO", "ROU", 40),
            new CountryCallingCode(R.string.country_CH, "CH", "CHE", 41),
            new CountryCallingCode(R.string.country_AT, "AT", "AUT", 43),
            new CountryCallingCode(R.string.country_GB, "GB", "GBR", 44),
            new CountryCallingCode(R.string.country_DK, "DK", "DNK", 45),
            new CountryCallingCode(R.string.country_SE, "SE", "SWE", 46),
            new CountryCallingCode(R.string.country_NO, "NO", "NOR", 47),
            new CountryCallingCode(R.string.country_PL, "PL", "POL", 48),
            new CountryCallingCode(R.string.country_DE, "DE", "DEU", 49),
            new CountryCallingCode(R.string.country_PE, "PE", "PER", 51),
            new CountryCallingCode(R.string.country_MX, "MX", "MEX", 52),
            new CountryCallingCode(R.string.country_CU, "CU", "CUB", 53),
            new CountryCallingCode(R.string.country_AR, "AR", "ARG", 54),
            new CountryCallingCode(R.string.country_BR, "BR", "BRA", 55),
            new CountryCallingCode(R.string.country_CL, "CL", "CHL", 56),
            new CountryCallingCode(R.string.country_CO, "CO", "COL", 57),
            new CountryCallingCode(R.string.country_VE, "VE", "VEN", 58),
            new CountryCallingCode(R.string.country_MY, "MY", "MYS", 60),
            new CountryCallingCode(R.string.country_AU, "AU", "AUS", 61),
            new CountryCallingCode(R.string.country_ID, "ID", "IDN", 62),
            new CountryCallingCode(R.string.country_PH, "PH", "PHL", 63),
            new CountryCallingCode(R.string.country_NZ, "NZ", "NZL", 64),
            new CountryCallingCode(R.string.country_SG, "SG", "SGP", 65),
            new CountryCallingCode(R.string.country_TH, "TH", "THA", 66),
            new CountryCallingCode(R.string.country_KZ, "KZ", "KAZ", 76),
            new CountryCallingCode(R.string.country_KZ, "KZ", "KAZ", 77),
            new CountryCallingCode(R.string.country_JP, "JP", "JPN", 81),
            new CountryCallingCode(R.string.country_KR, "KR", "KOR", 82),
            new CountryCallingCode(R.string.country_VN, "VN", "VNM", 84),
            new CountryCallingCode(R.string.country_CN, "CN", "CHN", 86),
            new CountryCallingCode(R.string.country_TR, "TR", "TUR", 90),
            new CountryCallingCode(R.string.country_IN, "IN", "IND", 91),
            new CountryCallingCode(R.string.country_PK, "PK", "PAK", 92),
            new CountryCallingCode(R.string.country_AF, "AF", "AFG", 93),
            new CountryCallingCode(R.string.country_LK, "LK", "LKA", 94),
            new CountryCallingCode(R.string.country_MM, "MM", "MMR", 95),
            new CountryCallingCode(R.string.country_IR, "IR", "IRN", 98),
            new CountryCallingCode(R.string.country_MA, "MA", "MAR", 212),
            new CountryCallingCode(R.string.country_DZ, "DZ", "DZA", 213),
            new CountryCallingCode(R.string.country_TN, "TN", "TUN", 216),
            new CountryCallingCode(R.string.country_LY, "LY", "LBY", 218),
            new CountryCallingCode(R.string.country_GM, "GM", "GMB", 220),
            new CountryCallingCode(R.string.country_SN, "SN", "SEN", 221),
            new CountryCallingCode(R.string.country_MR, "MR", "MRT", 222),
            new CountryCallingCode(R.string.country_ML, "ML", "MLI", 223),
            new CountryCallingCode(R.string.country_GN, "GN", "GIN", 224),
            new CountryCallingCode(R.string.country_CI, "CI", "CIV", 225),
            new CountryCallingCode(R.string.country_BF, "BF", "BFA", 226),
            new CountryCallingCode(R.string.country_NE, "NE", "NER", 227),
            new CountryCallingCode(R.string.country_TG, "TG", "TGO", 228),
            new CountryCallingCode(R.string.country_BJ, "BJ", "BEN", 229),
            new CountryCallingCode(R.string.country_MU, "MU", "MUS", 230),
            new CountryCallingCode(R.string.country_LR, "LR", "LBR", 231),
            new CountryCallingCode(R.string.country_SL, "SL", "SLE", 232),
            new CountryCallingCode(R.string.country_GH, "GH", "GHA", 233),
            new CountryCallingCode(R.string.country_NG, "NG", "NGA", 234),
            new CountryCallingCode(R.string.country_TD, "TD", "TCD", 235),
            new CountryCallingCode(R.string.country_CF, "CF", "CAF", 236),
            new CountryCallingCode(R.string.country_CM, "CM", "CMR", 237),
            new CountryCallingCode(R.string.country_CV, "CV", "CPV", 238),
            new CountryCallingCode(R.string.country_ST, "ST", "STP", 239),
            new CountryCallingCode(R.string.country_GQ, "GQ", "GNQ", 240),
            new CountryCallingCode(R.string.country_GA, "GA", "GAB", 241),
            new CountryCallingCode(R.string.country_CG, "CG", "COG", 242),
            new CountryCallingCode(R.string.country_CD, "CD", "COD", 243),
            new CountryCallingCode(R.string.country_AO, "AO", "AGO", 244),
            new CountryCallingCode(R.string.country_GW, "GW", "GNB", 245),
            new CountryCallingCode(R.string.country_SC, "SC", "SYC", 248),
            new CountryCallingCode(R.string.country_SD, "SD", "SDN", 249),
            new CountryCallingCode(R.string.country_RW, "RW", "RWA", 250),
            new CountryCallingCode(R.string.country_ET, "ET", "ETH", 251),
            new CountryCallingCode(R.string.country_SO, "SO", "SOM", 252),
            new CountryCallingCode(R.string.country_DJ, "DJ", "DJI", 253),
            new CountryCallingCode(R.string.country_KE, "KE", "KEN", 254),
            new CountryCallingCode(R.string.country_TZ, "TZ", "TZA", 255),
            new CountryCallingCode(R.string.country_UG, "UG", "UGA", 256),
            new CountryCallingCode(R.string.country_BI, "BI", "BDI", 257),
            new CountryCallingCode(R.string.country_MZ, "MZ", "MOZ", 258),
            new CountryCallingCode(R.string.country_ZM, "ZM", "ZMB", 260),
            new CountryCallingCode(R.string.country_MG, "MG", "MDG", 261),
            new CountryCallingCode(R.string.country_YT, "YT", "MYT", 262),
            new CountryCallingCode(R.string.country_ZW, "ZW", "ZWE", 263),
            new CountryCallingCode(R.string.country_NA, "NA", "NAM", 264),
            new CountryCallingCode(R.string.country_MW, "MW", "MWI", 265),
            new CountryCallingCode(R.string.country_LS, "LS", "LSO", 266),
            new CountryCallingCode(R.string.country_BW, "BW", "BWA", 267),
            new CountryCallingCode(R.string.country_SZ, "SZ", "SWZ", 268),
            new CountryCallingCode(R.string.country_KM, "KM", "COM", 269),
            new CountryCallingCode(R.string.country_SH, "SH", "SHN", 290),
            new CountryCallingCode(R.string.country_ER, "ER", "ERI", 291),
            new CountryCallingCode(R.string.country_AW, "AW", "ABW", 297),
            new CountryCallingCode(R.string.country_FO, "FO", "FRO", 298),
            new CountryCallingCode(R.string.country_GL, "GL", "GRL", 299),
            new CountryCallingCode(R.string.country_GI, "GI", "GIB", 350),
            new CountryCallingCode(R.string.country_PT, "PT", "PRT", 351),
            new CountryCallingCode(R.string.country_LU, "LU", "LUX", 352),
            new CountryCallingCode(R.string.country_IE, "IE", "IRL", 353),
            new CountryCallingCode(R.string.country_IS, "IS", "ISL", 354),
            new CountryCallingCode(R.string.country_AL, "AL", "ALB", 355),
            new CountryCallingCode(R.string.country_MT, "MT", "MLT", 356),
            new CountryCallingCode(R.string.country_CY, "CY", "CYP", 357),
            new CountryCallingCode(R.string.country_FI, "FI", "FIN", 358),
            new CountryCallingCode(R.string.country_BG, "BG", "BGR", 359),
            new CountryCallingCode(R.string.country_LT, "LT", "LTU", 370),
            new CountryCallingCode(R.string.country_LV, "LV", "LVA", 371),
            new CountryCallingCode(R.string.country_EE, "EE", "EST", 372),
            new CountryCallingCode(R.string.country_MD, "MD", "MDA", 373),
            new CountryCallingCode(R.string.country_AM, "AM", "ARM", 374),
            new CountryCallingCode(R.string.country_BY, "BY", "BLR", 375),
            new CountryCallingCode(R.string.country_AD, "AD", "AND", 376),
            new CountryCallingCode(R.string.country_MC, "MC", "MCO", 377),
            new CountryCallingCode(R.string.country_SM, "SM", "SMR", 378),
            new CountryCallingCode(R.string.country_VA, "VA", "VAT", 379),
            new CountryCallingCode(R.string.country_UA, "UA", "UKR", 380),
            new CountryCallingCode(R.string.country_RS, "RS", "SRB", 381),
            new CountryCallingCode(R.string.country_ME, "ME", "MNE", 382),
            new CountryCallingCode(R.string.country_XK, "XK", "KOS", 383),
            new CountryCallingCode(R.string.country_HR, "HR", "HRV", 385),
            new CountryCallingCode(R.string.country_SI, "SI", "SVN", 386),
            new CountryCallingCode(R.string.country_BA, "BA", "BIH", 387),
            new CountryCallingCode(R.string.country_MK, "MK", "MKD", 389),
            new CountryCallingCode(R.string.country_CZ, "CZ", "CZE", 420),
            new CountryCallingCode(R.string.country_SK, "SK", "SVK", 421),
            new CountryCallingCode(R.string.country_LI, "LI", "LIE", 423),
            new CountryCallingCode(R.string.country_FK, "FK", "FLK", 500),
            new CountryCallingCode(R.string.country_BZ, "BZ", "BLZ", 501),
            new CountryCallingCode(R.string.country_GT, "GT", "GTM", 502),
            new CountryCallingCode(R.string.country_SV, "SV", "SLV", 503),
            new CountryCallingCode(R.string.country_HN, "HN", "HND", 504),
            new CountryCallingCode(R.string.country_NI, "NI", "NIC", 505),
            new CountryCallingCode(R.string.country_CR, "CR", "CRC", 506),
            new CountryCallingCode(R.string.country_PA, "PA", "PAN", 507),
            new CountryCallingCode(R.string.country_PM, "PM", "SPM", 508),
            new CountryCallingCode(R.string.country_HT, "HT", "HTI", 509),
            new CountryCallingCode(R.string.country_BL, "BL", "BLM", 590),
            new CountryCallingCode(R.string.country_BO, "BO", "BOL", 591),
            new CountryCallingCode(R.string.country_GY, "GY", "GUY", 592),
            new CountryCallingCode(R.string.country_EC, "EC", "ECU", 593),
            new CountryCallingCode(R.string.country_PY, "PY", "PRY", 595),
            new CountryCallingCode(R.string.country_SR, "SR", "SUR", 597),
            new CountryCallingCode(R.string.country_UY, "UY", "URY", 598),
            new CountryCallingCode(R.string.country_AN, "AN", "ANT", 599),
            new CountryCallingCode(R.string.country_TL, "TL", "TLS", 670),
            new CountryCallingCode(R.string.country_AQ, "AQ", "ATA", 672),
            new CountryCallingCode(R.string.country_BN, "BN", "BRN", 673),
            new CountryCallingCode(R.string.country_NR, "NR", "NRU", 674),
            new CountryCallingCode(R.string.country_PG, "PG", "PNG", 675),
            new CountryCallingCode(R.string.country_TO, "TO", "TON", 676),
            new CountryCallingCode(R.string.country_SB, "SB", "SLB", 677),
            new CountryCallingCode(R.string.country_VU, "VU", "VUT", 678),
            new CountryCallingCode(R.string.country_FJ, "FJ", "FJI", 679),
            new CountryCallingCode(R.string.country_PW, "PW", "PLW", 680),
            new CountryCallingCode(R.string.country_WF, "WF", "WLF", 681),
            new CountryCallingCode(R.string.country_CK, "CK", "COK", 682),
            new CountryCallingCode(R.string.country_NU, "NU", "NIU", 683),
            new CountryCallingCode(R.string.country_WS, "WS", "WSM", 685),
            new CountryCallingCode(R.string.country_KI, "KI", "KIR", 686),
            new CountryCallingCode(R.string.country_NC, "NC", "NCL", 687),
            new CountryCallingCode(R.string.country_TV, "TV", "TUV", 688),
            new CountryCallingCode(R.string.country_PF, "PF", "PYF", 689),
            new CountryCallingCode(R.string.country_TK, "TK", "TKL", 690),
            new CountryCallingCode(R.string.country_FM, "FM", "FSM", 691),
            new CountryCallingCode(R.string.country_MH, "MH", "MHL", 692),
            new CountryCallingCode(R.string.country_KP, "KP", "PRK", 850),
            new CountryCallingCode(R.string.country_HK, "HK", "HKG", 852),
            new CountryCallingCode(R.string.country_MO, "MO", "MAC", 853),
            new CountryCallingCode(R.string.country_KH, "KH", "KHM", 855),
            new CountryCallingCode(R.string.country_LA, "LA", "LAO", 856),
            new CountryCallingCode(R.string.country_PN, "PN", "PCN", 870),
            new CountryCallingCode(R.string.country_BD, "BD", "BGD", 880),
            new CountryCallingCode(R.string.country_TW, "TW", "TWN", 886),
            new CountryCallingCode(R.string.country_MV, "MV", "MDV", 960),
            new CountryCallingCode(R.string.country_LB, "LB", "LBN", 961),
            new CountryCallingCode(R.string.country_JO, "JO", "JOR", 962),
            new CountryCallingCode(R.string.country_SY, "SY", "SYR", 963),
            new CountryCallingCode(R.string.country_IQ, "IQ", "IRQ", 964),
            new CountryCallingCode(R.string.country_KW, "KW", "KWT", 965),
            new CountryCallingCode(R.string.country_SA, "SA", "SAU", 966),
            new CountryCallingCode(R.string.country_YE, "YE", "YEM", 967),
            new CountryCallingCode(R.string.country_OM, "OM", "OMN", 968),
            new CountryCallingCode(R.string.country_AE, "AE", "ARE", 971),
            new CountryCallingCode(R.string.country_IL, "IL", "ISR", 972),
            new CountryCallingCode(R.string.country_BH, "BH", "BHR", 973),
            new CountryCallingCode(R.string.country_QA, "QA", "QAT", 974),
            new CountryCallingCode(R.string.country_BT, "BT", "BTN", 975),
            new CountryCallingCode(R.string.country_MN, "MN", "MNG", 976),
            new CountryCallingCode(R.string.country_NP, "NP", "NPL", 977),
            new CountryCallingCode(R.string.country_TJ, "TJ", "TJK", 992),
            new CountryCallingCode(R.string.country_TM, "TM", "TKM", 993),
            new CountryCallingCode(R.string.country_AZ, "AZ", "AZE", 994),
            new CountryCallingCode(R.string.country_GE, "GE", "GEO", 995),
            new CountryCallingCode(R.string.country_KG, "KG", "KGZ", 996),
            new CountryCallingCode(R.string.country_UZ, "UZ", "UZB", 998),
            new CountryCallingCode(R.string.country_BS, "BS", "BHS", 1242),
            new CountryCallingCode(R.string.country_BB, "BB", "BRB", 1246),
            new CountryCallingCode(R.string.country_AI, "AI", "AIA", 1264),
            new CountryCallingCode(R.string.country_AG, "AG", "ATG", 1268),
            new CountryCallingCode(R.string.country_VG, "VG", "VGB", 1284),
            new CountryCallingCode(R.string.country_VI, "VI", "VIR", 1340),
            new CountryCallingCode(R.string.country_KY, "KY", "CYM", 1345),
            new CountryCallingCode(R.string.country_BM, "BM", "BMU", 1441),
            new CountryCallingCode(R.string.country_GD, "GD", "GRD", 1473),
            new CountryCallingCode(R.string.country_MF, "MF", "MAF", 1599),
            new CountryCallingCode(R.string.country_TC, "TC", "TCA", 1649),
            new CountryCallingCode(R.string.country_MS, "MS", "MSR", 1664),
            new CountryCallingCode(R.string.country_MP, "MP", "MNP", 1670),
            new CountryCallingCode(R.string.country_GU, "GU", "GUM", 1671),
            new CountryCallingCode(R.string.country_AS, "AS", "ASM", 1684),
            new CountryCallingCode(R.string.country_LC, "LC", "LCA", 1758),
            new CountryCallingCode(R.string.country_DM, "DM", "DMA", 1767),
            new CountryCallingCode(R.string.country_VC, "VC", "VCT", 1784),
            new CountryCallingCode(R.string.country_PR, "PR", "PRI", 1787),
            new CountryCallingCode(R.string.country_DO, "DO", "DOM", 1809),
            new CountryCallingCode(R.string.country_TT, "TT", "TTO", 1868),
            new CountryCallingCode(R.string.country_KN, "KN", "KNA", 1869),
            new CountryCallingCode(R.string.country_JM, "JM", "JAM", 1876),
            new CountryCallingCode(R.string.country_PR, "PR", "PRI", 1939),
            new CountryCallingCode(R.string.country_VA, "VA", "VAT", 39066),
            new CountryCallingCode(R.string.country_IM, "IM", "IMN", 441624),
            new CountryCallingCode(R.string.country_CC, "CC", "CCK", 6189162),
            new CountryCallingCode(R.string.country_CX, "CX", "CXR", 6189164)};
}
