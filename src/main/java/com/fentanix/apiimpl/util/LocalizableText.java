/*
 * Holds named message templates, each with a resource-bundle key and an English fallback, and
 * turns them into localized strings with their arguments filled in. Every constant is built
 * through the private constructor, which records it in a static map by key, so getLocalizableText
 * and deserialization can find the shared instance. toString looks up the pattern for the current
 * user's locale in the res/LocalizableText bundle, uses the English text when the bundle or key is
 * missing, and fills placeholders with MessageFormat. Only the key and the English string are
 * serialized, and readResolve replaces the copy it reads with the registered constant for that
 * key.
 */
package com.fentanix.apiimpl.util;

import com.fentanix.api.util.UserContext;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Describes a piece of localizable text. This provides storage for the text string to be localized. The localized
 * version is looked up in a resource bundle by key; if an instance of this class has no entry in the resource bundle
 * the default English string will be used instead.
 * 
 * To make additions/modification to this list you must: - create a static instance of this class providing it with a
 * key and its corresponding English string. - If you add a new string to this list, add a corresponding string to the
 * apporpriate resource file.
 */
public class LocalizableText implements Serializable {

    /**
     * Used only to report pattern formatting failures in toStringHelper.
     */
    private static final BaseLogger stLogger = BaseLogger.getBaseLogger(LocalizableText.class, SubSystem.API);

    /*
     * Map from LocalizableText name to LocalizableText instance
     */
    private static Map mapNameToLocalizableTextInstance = new HashMap();

    /**
     * Base name of resource bundle.
     */

    private static final String RES_BASE_NAME = "res/LocalizableText";

    /**
     * Default locale of the end server
     */
    public static final Locale stDefaultLocale = Locale.getDefault();

    /**
     * Key string that identifies a localizable text. It is also the property used internally to extract the localized
     * version of the string from a property file.
     */
    protected String mKey;

    /**
     * Default English version of the string, in case there is no translated version.
     */
    protected String mEnglishString;

    /**
     * Private, so apart from deserialization the only instances are the constants declared in this
     * class.
     */
    private LocalizableText(String key, String englishString) {
        this.mKey = key;
        this.mEnglishString = englishString;
        // The map is declared above the constants, so static initialization creates it before any
        // constant's constructor reaches this put; moved below them, this line would throw
        // NullPointerException. A second instance with the same key replaces the first in the map.
        mapNameToLocalizableTextInstance.put(this.mKey, this);
    }

    protected String getBaseName() {
        return RES_BASE_NAME;
    }

    /*
     * IMEX messages
     */
    public static final LocalizableText IMEX_MISSING_INCLUDE_OPTION = new LocalizableText("IMEX_MISSING_INCLUDE_OPTION",
            "Missing include options for object: {0}");
    /**
     * A pattern without placeholders, like this one, comes out unchanged whether or not arguments
     * are passed, because MessageFormat ignores extra arguments. When arguments are passed,
     * MessageFormat treats a single quote as an escape, so an apostrophe added to any pattern here
     * would be dropped unless it is doubled.
     */
    public static final LocalizableText IMEX_EXPORT_INTERRUPTED = new LocalizableText("IMEX_EXPORT_INTERRUPTED",
            "The export process was interrupted by the application.");
    public static final LocalizableText IMEX_EXPORT_CAN_NOT_FETCH = new LocalizableText("IMEX_EXPORT_CAN_NOT_FETCH",
            "The export process could not fetch an object that was in the export manifest file. The object will not be present in export data set and can not be imported {0}");
    public static final LocalizableText IMEX_INVALID_OBJECT_ID = new LocalizableText("IMEX_INVALID_OBJECT_ID",
            "An invalid object id was found in the export manifest file {0} This object will not be exported.");
    public static final LocalizableText IMEX_UNSUPPORTED_OBJECT = new LocalizableText("IMEX_UNSUPPORTED_OBJECT",
            "An unsupported object was found and will not be imported {0}");
    public static final LocalizableText IMEX_OBJECT_NOT_IMPORTED_FAILURE = new LocalizableText(
            "IMEX_OBJECT_NOT_IMPORTED_FAILURE", "Object has failed the import process because of an error {0}");
    public static final LocalizableText IMEX_IMPORT_PREPARING = new LocalizableText("IMEX_IMPORT_PREPARING",
            "An import run is preparing to start");
    public static final LocalizableText IMEX_IMPORT_RUN_START = new LocalizableText("IMEX_IMPORT_RUN_START",
            "An import run has started");
    /**
     * Takes six arguments in the order shown. If only three are passed, MessageFormat leaves {3},
     * {4} and {5} in the text as literal placeholders.
     */
    public static final LocalizableText IMEX_IMPORT_RUN_COMPLETE = new LocalizableText("IMEX_IMPORT_RUN_COMPLETE",
            "An import run has completed; status: {0}, objects processed {1}, updates {2}, creates {3}, failures {4}, skipped {5}");
    /**
     * A Date passed for {4} or {5} has no format type in the pattern, so MessageFormat renders it
     * as a short date and time in the locale chosen by toStringHelper.
     */
    public static final LocalizableText IMEX_IMPORT_OBJECT_NOT_NEWER = new LocalizableText(
            "IMEX_IMPORT_OBJECT_NOT_NEWER",
            "The following object will not be imported because a newer object exists at the destination, and you set the update option to not import source objects that are older than the destination objects : objectName={0}, objectId={1}, className={2}, classId={3}, lastModifiedInDataSet={4}, lastModifiedInDestination={5}");
    public static final LocalizableText IMEX_IMPORT_OBJECT_NOT_NEWER_SYNC = new LocalizableText(
            "IMEX_IMPORT_OBJECT_NOT_NEWER_SYNC",
            "The following object will not be imported because an object exists at the destination with the same last modified date, and you set the update option to not import source objects unless they are newer : objectName={0}, objectId={1}, className={2}, classId={3}, lastModifiedInDataSet={4}, lastModifiedInDestination={5}");
    public static final LocalizableText IMEX_IMPORT_MISSING_DATE_LAST_MODIFIED = new LocalizableText(
            "IMEX_IMPORT_MISSING_DATE_LAST_MODIFIED",
            "The target object can not be updated. The DateLastModified property is missing from the export data set {0}");
    public static final LocalizableText IMEX_IMPORT_CONTROLLER_SKIP = new LocalizableText("IMEX_IMPORT_CONTROLLER_SKIP",
            "The import controller has determined that an object should be skipped and not imported. {0}");
    public static final LocalizableText IMEX_IMPORT_RESERVATION_EXISTS = new LocalizableText(
            "IMEX_IMPORT_RESERVATION_EXISTS",
            "An object can not be imported as a new version in the version series because a reservation already exist for this version series {0}");
    public static final LocalizableText IMEX_IMPORT_DUP_DTOK = new LocalizableText("IMEX_IMPORT_DUP_DTOK",
            "The following object will not be imported because it already exists at the destination, and you set the update option to never import existing object at the destination : objectName={0}, objectId={1}, className={2}, classId={3}, lastModifiedInDataSet={4}, lastModifiedInDestination={5}");
    public static final LocalizableText IMEX_IMPORT_DUP_OUT_OF_SYNC = new LocalizableText("IMEX_IMPORT_DUP_OUT_OF_SYNC",
            "The following object will not be imported because it already exist at the destination, and you set the update option to never import existing object at the destination. The last modified date for the source object and destination object do not match. The data for these objects may not be the same : objectName={0}, objectId={1}, className={2}, classId={3}, lastModifiedInDataSet={4}, lastModifiedInDestination={5}");
    public static final LocalizableText IMEX_IMPORT_MISSING_OBJECT = new LocalizableText("IMEX_IMPORT_MISSING_OBJECT",
            "The following object cannot be imported because one of the objects it references does not exist at the destination : objectName={0}, objectId={1}, className={2}, classId={3}, {4}");
    public static final LocalizableText IMEX_IMPORT_CONFIG_OPTION = new LocalizableText("IMEX_IMPORT_CONFIG_OPTION",
            "Import configuration option name: {0} value: {1}");
    public static final LocalizableText IMEX_IMPORT_OPTION_SET = new LocalizableText("IMEX_IMPORT_OPTION_SET",
            "Import option {0} is set");
    public static final LocalizableText IMEX_IMPORT_OPTION_NOT_SET = new LocalizableText("IMEX_IMPORT_OPTION_NOT_SET",
            "Import option {0} is NOT set");
    public static final LocalizableText IMEX_IMPORT_CONTROLLER = new LocalizableText("IMEX_IMPORT_CONTROLLER",
            "Import Controller: {0}");
    public static final LocalizableText IMEX_IMPORT_UPDATE = new LocalizableText("IMEX_IMPORT_UPDATE",
            "Import Update: {0}");
    public static final LocalizableText IMEX_IMPORT_OPTIONAL_STORAGE_POLICY = new LocalizableText(
            "IMEX_IMPORT_OPTIONAL_STORAGE_POLICY", "Import optional storage policy (class[/name]): ({0})");
    public static final LocalizableText IMEX_EXPORT_PREPARING = new LocalizableText("IMEX_EXPORT_PREPARING",
            "An export run is preparing to start");
    public static final LocalizableText IMEX_EXPORT_RUN_START = new LocalizableText("IMEX_EXPORT_RUN_START",
            "An export run has started");
    public static final LocalizableText IMEX_EXPORT_RUN_COMPLETE = new LocalizableText("IMEX_EXPORT_RUN_COMPLETE",
            "An export run has completed; status: {0}, objects processed {1} failures {2}");
    /**
     * An Integer passed for {0} gets locale-aware grouping, so 1234 prints as 1,234 under
     * Locale.US.
     */
    public static final LocalizableText IMEX_EXPORT_OBJECT_COUNT = new LocalizableText("IMEX_EXPORT_OBJECT_COUNT",
            "Exported {0} item(s) of type {1}");
    public static final LocalizableText IMEX_EXPORT_CONFIG_OPTION = new LocalizableText("IMEX_EXPORT_CONFIG_OPTION",
            "Export configuration option name: {0} value: {1}");
    public static final LocalizableText IMEX_EXPORT_OPTION_SET = new LocalizableText("IMEX_EXPORT_OPTION_SET",
            "Export option {0} is set");
    public static final LocalizableText IMEX_EXPORT_OPTION_NOT_SET = new LocalizableText("IMEX_EXPORT_OPTION_NOT_SET",
            "Export option {0} is NOT set");
    public static final LocalizableText IMEX_EXPORT_OBJECT_REPROCESSED = new LocalizableText(
            "IMEX_EXPORT_OBJECT_REPROCESSED",
            "Object {0} was reprocessed with more pre-requisite included due to includeOption change after it has been written out. You may want to re-arrange exporting objects with most inclusive includeOptions first.");
    public static final LocalizableText IMEX_BUILD_VERSION = new LocalizableText("IMEX_BUILD_VERSION",
            "Build version: {0}");
    public static final LocalizableText IMEX_JAVA_VERSION = new LocalizableText("IMEX_JAVA_VERSION",
            "Java version: {0}");
    public static final LocalizableText IMEX_EXPORT_CONTROLLER = new LocalizableText("IMEX_EXPORT_CONTROLLER",
            "Export Controller: {0}");
    public static final LocalizableText IMEX_IMPORT_STOP_ON_EXCEPTION = new LocalizableText(
            "IMEX_IMPORT_STOP_ON_EXCEPTION",
            "The import process is stopping because an exception is being thrown");
    public static final LocalizableText IMEX_EXPORT_STOP_ON_EXCEPTION = new LocalizableText(
            "IMEX_EXPORT_STOP_ON_EXCEPTION", "The export process is stopping because an exception is being thrown {0}");
    public static final LocalizableText IMEX_CAN_NOT_FIND_SUPERCLASS = new LocalizableText(
            "IMEX_CAN_NOT_FIND_SUPERCLASS",
            "A class defintion can not be imported because the super class can not be located {0}");
    public static final LocalizableText IMEX_CAN_NOT_FIND_CLASS_DESCRIPTION = new LocalizableText(
            "IMEX_CAN_NOT_FIND_CLASS_DESCRIPTION",
            "An object can not be imported because the class description can not be located {0}");

    /**
     * The backslash-escaped double quotes are ordinary characters to MessageFormat and survive
     * formatting; only single quotes are special.
     */
    public static final LocalizableText IMEX_IMPORT_SYSTEM_PROP_NO_RIGHTS = new LocalizableText(
            "IMEX_IMPORT_SYSTEM_PROP_NO_RIGHTS",
            "The current import process is attempting to update system properties and the current user does not have security right to do this for object store {0}. Some or all of this import may fail until the current user is assigned the \"modify certain system properties\" right on the object store.");

    public static final LocalizableText IMEX_EXPORT_CAN_NOT_FETCH_CONTROLLER_PREREQ = new LocalizableText(
            "IMEX_EXPORT_CAN_NOT_FETCH_CONTROLLER_PREREQ",
            "The export process could not fetch an object that it was given as from the calling application through the export controller. The object will not be present in export data set and can not be imported {0}");

    /**
     * The pattern is just the two arguments joined by a space; called with no arguments, toString
     * returns the literal text {0} {1}.
     */
    public static final LocalizableText IMEX_NO_STACK = new LocalizableText("IMEX_NO_STACK", "{0} {1}");

    public static final LocalizableText IMEX_UNRESOLVED_CIRCULAR_REFERENCE_CHAIN = new LocalizableText(
            "IMEX_UNRESOLVED_CIRCULAR_REFERENCE_CHAIN",
            "The following objects involved in circular reference chain can not be imported. {0}");
    public static final LocalizableText IMEX_IMPORT_DUP_NO_DLM_SOURCE = new LocalizableText(
            "IMEX_IMPORT_DUP_NO_DLM_SOURCE",
            "The following object will not be imported because it already exists at the destination, and it has not been modified at the source object store since it was created. : objectName={0}, objectId={1}, className={2}, classId={3}");
    public static final LocalizableText IMEX_IMPORT_DUP_NO_DLM_DEST = new LocalizableText("IMEX_IMPORT_DUP_NO_DLM_DEST",
            "The following object will not be imported because it already exists at the destination, and you set the update option to never import existing object at the destination : objectName={0}, objectId={1}, className={2}, classId={3}, lastModifiedInDataSet={4}");

    public static final LocalizableText IMEX_IMPORT_RETENTION_NO_RIGHTS = new LocalizableText(
            "IMEX_IMPORT_RETENTION_NO_RIGHTS",
            "The current import process is attempting to update retention and the current user does not have security right to do this for object store {0}. Some or all of this import may fail until the current user is assigned the \"modify retention\" right on the object store.");

    public static final LocalizableText IMEX_IMPORT_OBJECT_RETENTION_EARLIER = new LocalizableText(
            "IMEX_IMPORT_OBJECT_RETENTION_EARLIER",
            "The retention date of the source object is earlier than the retention date of the target object, the retention date of the target object will be left unaltered : objectId={0}, className={1}, classId={2}, sourceRetentionDate={3}, destinationRetentionDate={4}");

    /*
     * Localizable text for all other purposes
     */
    public static final LocalizableText LT_EXAMPLE = new LocalizableText("LT_EXAMPLE",
            "This is some sample localizable text.");

    /**
     * The serial version UID number of this class as required by Java Serialization.
     */
    private static final long serialVersionUID = -4846791583317622768L;

    public String getKey() {
        return this.mKey;
    }

    public String getDefaultEnglishString() {
        return this.mEnglishString;
    }

    /**
     * Calling this static method initializes the class first, which runs every constant's
     * constructor, so any key declared here is found. An unknown key yields null.
     */
    public static LocalizableText getLocalizableText(String key) {
        return (LocalizableText) mapNameToLocalizableTextInstance.get(key);
    }

    public String toString(Object[] args) {
        // The locale is read from UserContext on each call, so the same constant can render
        // differently for different users.
        return toStringHelper(RES_BASE_NAME, UserContext.get().getLocale(), args);
    }

    @Override
    public String toString() {
        // With no arguments the pattern is returned as it was found, and placeholders such as {0}
        // stay in the text.
        return toStringHelper(RES_BASE_NAME, UserContext.get().getLocale(), null);
    }

    /**
     * Main driver for doing everything and client's API exposure. All the toString calls are converted to calling this
     * method with appropriate args.
     */
    private synchronized String toStringHelper(String baseName, Locale le, Object[] args) {

        // If the bundle name, locale or key is missing, or the bundle has no entry for the key,
        // the default English string is used.
        String patternString;

        // toStringHelper is synchronized on the instance, so concurrent toString calls on one
        // constant run one at a time.
        try {
            if (baseName == null || le == null || mKey == null) {
                patternString = mEnglishString;
            } else {
                // getBundle tries parent locales and the default locale before it throws
                // MissingResourceException; getString throws the same exception for a missing key,
                // and both cases reach the catch below.
                ResourceBundle bundle = ResourceBundle.getBundle(baseName, le);
                patternString = bundle.getString(mKey);
            }
        } catch (MissingResourceException ex) {
            patternString = mEnglishString;
            // The English text is formatted with Locale.US, so numbers and dates match the
            // language of the fallback text. Example: for a German user with no bundle entry, 1234
            // renders as 1,234 rather than 1.234.
            le = Locale.US;
        }

        // Now format the string by poking all the args whenever required
        // If for some reason we fail to format the string we log it and return the default string.
        String formattedString;
        try {
            if (args != null && args.length > 0) {
                // The MessageFormat constructor throws IllegalArgumentException for a malformed
                // pattern, such as one with an unmatched brace, and the catch below handles it.
                MessageFormat form = new MessageFormat(patternString, le);
                formattedString = form.format(args);
            } else {
                formattedString = patternString;
            }
        } catch (Exception ex) {
            // On failure the raw English pattern is returned without its arguments, so its
            // placeholders stay in the text.
            formattedString = mEnglishString;
            // Logging is wrapped so that a failure there cannot escape from toString.
            try {
                stLogger.error("Failed formating resource string: " + patternString, ex);
            } catch (Exception exx) {
            }
        }
        return formattedString;
    }

    /*
     * ------------------------------------------------------------------------ Serialization methods
     * -----------------------------------------------------------------------
     */

    private static final ObjectStreamField[] serialPersistentFields = { // no serializable fields
    };

    /**
     * Because serialPersistentFields is empty, no field is written by default; the key and then
     * the English string are written here by hand, and readObject must read them in the same
     * order.
     */
    private void writeObject(ObjectOutputStream s) throws IOException {
        s.writeObject(this.mKey);
        s.writeObject(this.mEnglishString);
    }

    /**
     * Reads the values in the order writeObject wrote them; the instance built here is only
     * temporary, because readResolve replaces it.
     */
    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        this.mKey = (String) s.readObject();
        this.mEnglishString = (String) s.readObject();
    }

    /**
     * Returns the registered constant for the key, so comparisons by identity with the static
     * fields still hold after deserialization. If no constant has that key, the deserialized value
     * becomes null.
     */
    private Object readResolve() throws ObjectStreamException {
        return getLocalizableText(this.mKey);
    }

}
