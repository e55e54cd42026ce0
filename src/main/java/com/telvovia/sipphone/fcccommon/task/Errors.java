/*
 * Defines the error types that tasks put in their results, each able to describe itself in two
 * ways. The no-argument getDescription gives a short fixed English label that toString uses for
 * logs. getDescription(Context) looks up a user-facing string resource. Every type except
 * IllegalArgumentError and UnknownError wraps a Code enum, and both descriptions are chosen by
 * switching on that code. Several codes share one user message; for instance, every IO and TIMEOUT
 * code shows the offline text.
 */
package com.telvovia.sipphone.fcccommon.task;

import android.content.Context;

import com.telvovia.sipphone.fcccommon.R;

public class Errors {

    /**
     * Base type held in task results. Subclasses supply both descriptions.
     */
    public abstract static class AbsError {

        /**
         * Protected, because it is meant for the log text built by toString and not for display.
         */
        protected abstract String getDescription();

        /**
         * Returns localized text for the user, looked up from string resources through the given
         * context.
         */
        public abstract String getDescription(Context context);

        @Override
        public String toString() {
            // For example, a BindError with CODE_TIMEOUT prints as "Error: BindError, [Timeout]".
            return "Error: " + getClass().getSimpleName() + ", [" + getDescription() + "]";
        }
    }

    /**
     * Has no code, so both of its descriptions are constant.
     */
    public static class IllegalArgumentError
            extends AbsError {

        @Override
        protected String getDescription() {
            return "Arguments";
        }

        @Override
        public String getDescription(Context context) {
            return context.getString(R.string.err_invalid_argument);
        }
    }

    /**
     * Used when a cause cannot be placed more precisely. AbsAppConfigurationBasedTask uses it for
     * a null load result or a configuration of an unsupported type.
     */
    public static class UnknownError
            extends AbsError {

        @Override
        protected String getDescription() {
            return "Internal";
        }

        @Override
        public String getDescription(Context context) {
            return context.getString(R.string.err_internal);
        }
    }

    public static class AppConfigurationError
            extends AbsError {
        /**
         * In AbsAppConfigurationBasedTask, CODE_VERSION comes from the app-update check,
         * CODE_CORRUPTED from an invalid or unparsable configuration, and CODE_IO from other load
         * failures. The subclass timeout handlers use CODE_TIMEOUT while the load is pending.
         */
        public enum Code {
            CODE_VERSION,
            CODE_CORRUPTED,
            CODE_IO,
            CODE_TIMEOUT
        }

        /**
         * Fixed at construction. Both descriptions read it through getCode.
         */
        private final Code mCode;

        /**
         * The code must not be null, because switching on a null enum in either getDescription
         * throws NullPointerException.
         */
        public AppConfigurationError(Code errorCode) {
            mCode = errorCode;
        }

        public Code getCode() {
            return mCode;
        }

        /**
         * Gives one short log label per code, which is the bracketed part of toString.
         */
        @Override
        protected String getDescription() {
            String description;
            final Code code = getCode();
            switch (code) {
                case CODE_VERSION:
                    description = "Version";
                    break;
                case CODE_CORRUPTED:
                    description = "Corrupted";
                    break;
                case CODE_IO:
                    description = "IO";
                    break;
                case CODE_TIMEOUT:
                    description = "Timeout";
                    break;
                // Every current constant has its own case, so this default is not reached. It
                // would only catch a constant that has no case of its own.
                default:
                    description = "Unknown";
                    break;
            }
            return description;
        }

        @Override
        public String getDescription(Context context) {
            String description;
            final Code code = getCode();
            switch (code) {
                case CODE_VERSION:
                    description = context.getString(R.string.err_app_outdated);
                    break;
                case CODE_CORRUPTED:
                    description = context.getString(R.string.err_config_corrupted);
                    break;
                case CODE_IO:
                // IO and TIMEOUT fall through to one message, so the user sees the same offline
                // text for both.
                case CODE_TIMEOUT:
                    description = context.getString(R.string.err_connection_offline);
                    break;
                default:
                    // Applies only to a code without a case, and falls back to the generic
                    // internal-error text.
                    description = context.getString(R.string.err_internal);
                    break;
            }
            return description;
        }
    }

    /**
     * Carries only I/O and timeout codes, and both show the user the offline message.
     */
    public static class GatewayError
            extends AbsError {
        public enum Code {
            CODE_IO,
            CODE_TIMEOUT
        }

        private final Code mCode;

        /**
         * Like the other coded errors, expects a non-null code for its switches.
         */
        public GatewayError(Code errorCode) {
            mCode = errorCode;
        }

        public Code getCode() {
            return mCode;
        }

        @Override
        protected String getDescription() {
            String description;
            final Code code = getCode();
            switch (code) {
                case CODE_IO:
                    description = "IO";
                    break;
                case CODE_TIMEOUT:
                    description = "Timeout";
                    break;
                default:
                    description = "Unknown";
                    break;
            }
            return description;
        }

        @Override
        public String getDescription(Context context) {
            String description;
            final Code code = getCode();
            switch (code) {
                case CODE_IO:
                case CODE_TIMEOUT:
                    description = context.getString(R.string.err_connection_offline);
                    break;
                default:
                    description = context.getString(R.string.err_internal);
                    break;
            }
            return description;
        }
    }

    /**
     * Adds CODE_NO_SBC_URL to the I/O and timeout codes. That code is shown to the user as a
     * server error rather than as being offline.
     */
    public static class SbcError
            extends AbsError {
        public enum Code {
            CODE_NO_SBC_URL,
            CODE_IO,
            CODE_TIMEOUT
        }

        private final Code mCode;

        /**
         * A null code would make either description's switch throw NullPointerException.
         */
        public SbcError(Code errorCode) {
            mCode = errorCode;
        }

        public Code getCode() {
            return mCode;
        }

        @Override
        protected String getDescription() {
            String description;
            final Code code = getCode();
            switch (code) {
                case CODE_NO_SBC_URL:
                    description = "No SBC";
                    break;
                case CODE_IO:
                    description = "IO";
                    break;
                case CODE_TIMEOUT:
                    description = "Timeout";
                    break;
                default:
                    description = "Unknown";
                    break;
            }
            return description;
        }

        @Override
        public String getDescription(Context context) {
            String description;
            final Code code = getCode();
            switch (code) {
                // The missing-URL case reuses the general server-error message, so the user text
                // does not single it out.
                case CODE_NO_SBC_URL:
                    description = context.getString(R.string.err_server);
                    break;
                case CODE_IO:
                case CODE_TIMEOUT:
                    description = context.getString(R.string.err_connection_offline);
                    break;
                default:
                    description = context.getString(R.string.err_internal);
                    break;
            }
            return description;
        }
    }
    
    /**
     * CreateAccountTask produces CODE_DUPLICATE_FOUND, CODE_SERVER, CODE_IO and CODE_TIMEOUT; it
     * does not produce the other codes.
     */
    public static class CallProfileError
            extends AbsError {
        public enum Code {
            CODE_NOT_FOUND,
            CODE_DUPLICATE_FOUND,
            CODE_INVALID_CREDENTIALS,
            CODE_FORBIDDEN,
            CODE_SERVER,
            CODE_IO,
            CODE_TIMEOUT
        }

        /**
         * Fixed at construction and read through getCode by both descriptions.
         */
        private final Code mCode;

        public CallProfileError(Code errorCode) {
            mCode = errorCode;
        }

        public Code getCode() {
            return mCode;
        }

        @Override
        protected String getDescription() {
            String description;
            final Code code = getCode();
            switch (code) {
                case CODE_NOT_FOUND:
                    description = "Not found";
                    break;
                case CODE_DUPLICATE_FOUND:
                    description = "Duplicate";
                    break;
                case CODE_INVALID_CREDENTIALS:
                    description = "Credentials";
                    break;
                case CODE_FORBIDDEN:
                    description = "Forbidden";
                    break;
                case CODE_SERVER:
                    description = "Server";
                    break;
                case CODE_IO:
                    description = "IO";
                    break;
                case CODE_TIMEOUT:
                    description = "Timeout";
                    break;
                default:
                    description = "Unknown";
                    break;
            }
            return description;
        }

        /**
         * Every code except IO and TIMEOUT gets its own user message; those two share the offline
         * text.
         */
        @Override
        public String getDescription(Context context) {
            String description;
            final Code code = getCode();
            switch (code) {
                case CODE_NOT_FOUND:
                    description = context.getString(R.string.err_account_not_found);
                    break;
                case CODE_DUPLICATE_FOUND:
                    description = context.getString(R.string.err_account_duplicate);
                    break;
                case CODE_INVALID_CREDENTIALS:
                    description = context.getString(R.string.err_invalid_credentials);
                    break;
                case CODE_FORBIDDEN:
                    description = context.getString(R.string.err_forbidden);
                    break;
                case CODE_SERVER:
                    description = context.getString(R.string.err_server);
                    break;
                case CODE_IO:
                case CODE_TIMEOUT:
                    description = context.getString(R.string.err_connection_offline);
                    break;
                default:
                    description = context.getString(R.string.err_internal);
                    break;
            }
            return description;
        }
    }

    /**
     * BindPhoneNumberTask produces these codes. NOT_FOUND and FORBIDDEN come from matching server
     * error codes. SERVER comes from any other server code or an unparsable response, IO from any
     * other exception, and TIMEOUT from a timeout after the configuration load.
     */
    public static class BindError
            extends AbsError {
        public enum Code {
            CODE_NOT_FOUND,
            CODE_FORBIDDEN,
            CODE_SERVER,
            CODE_IO,
            CODE_TIMEOUT
        }

        private final Code mCode;

        /**
         * Expects a non-null code, since both descriptions switch on it.
         */
        public BindError(Code errorCode) {
            mCode = errorCode;
        }

        public Code getCode() {
            return mCode;
        }

        @Override
        protected String getDescription() {
            String description;
            final Code code = getCode();
            switch (code) {
                case CODE_NOT_FOUND:
                    description = "Not found";
                    break;
                case CODE_FORBIDDEN:
                    description = "Forbidden";
                    break;
                case CODE_SERVER:
                    description = "Server";
                    break;
                case CODE_IO:
                    description = "IO";
                    break;
                case CODE_TIMEOUT:
                    description = "Timeout";
                    break;
                default:
                    description = "Unknown";
                    break;
            }
            return description;
        }

        @Override
        public String getDescription(Context context) {
            String description;
            final Code code = getCode();
            switch (code) {
                // NOT_FOUND and FORBIDDEN keep separate log labels but show the user the same
                // failed-to-bind message.
                case CODE_NOT_FOUND:
                    description = context.getString(R.string.err_failed_to_bind);
                    break;
                case CODE_FORBIDDEN:
                    description = context.getString(R.string.err_failed_to_bind);
                    break;
                case CODE_SERVER:
                    description = context.getString(R.string.err_server);
                    break;
                // IO and TIMEOUT fall through to the shared offline message, as in the other coded
                // errors.
                case CODE_IO:
                case CODE_TIMEOUT:
                    description = context.getString(R.string.err_connection_offline);
                    break;
                default:
                    description = context.getString(R.string.err_internal);
                    break;
            }
            return description;
        }
    }
}
