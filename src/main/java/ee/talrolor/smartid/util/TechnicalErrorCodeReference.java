package ee.talrolor.smartid.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A class that has the different static values found under the default Smart-ID specific error code scheme.
 */
public interface TechnicalErrorCodeReference {
    // Separator between the parts of a technical error code
    char TECHNICAL_ERROR_CODE_SEPARATOR = 'X';

    /**
     * Source retention: the annotation only marks the class ids below for readers and tools. It is
     * dropped at compile time and cannot be read at runtime.
     */
    @Retention(value= RetentionPolicy.SOURCE)
    @interface ServiceTechnicalErrorCodeClassId {}

    // Different classIds for classes.

    // Special classId for classes external to the Smart-ID service
    @ServiceTechnicalErrorCodeClassId
    String CLASS_ID_FOR_EXTERNAL_CLASS = "0";
    @ServiceTechnicalErrorCodeClassId
    String CLASS_ID_FOR_SPLIT_KEY_SERVICE = "1";
    @ServiceTechnicalErrorCodeClassId
    String CLASS_ID_FOR_TRANSACTION_AND_RP_REQUEST_MANAGER_IMPL = "2";

    @ServiceTechnicalErrorCodeClassId
    String CLASS_ID_FOR_ACCOUNT_CREATION_MANAGER_IMPL = "3";
    @ServiceTechnicalErrorCodeClassId
    String CLASS_ID_FOR_GET_ACCOUNT_STATUS_MANAGER_IMPL = "4";
    @ServiceTechnicalErrorCodeClassId
    String CLASS_ID_FOR_DELETE_ACCOUNT_MANAGER_IMPL = "5";

    @ServiceTechnicalErrorCodeClassId
    String CLASS_ID_FOR_SAFETY_NET_WORKER_IMPL = "6";
    /**
     * No constant here uses "7". Keep every id unique, since it names one class in a technical
     * error code.
     */
    @ServiceTechnicalErrorCodeClassId
    String CLASS_ID_FOR_PRNG_TEST_MANAGER_IMPL = "8";

    @ServiceTechnicalErrorCodeClassId
    String CLASS_ID_FOR_DEVICE_CREDENTIAL_MANAGER_IMPL = "9";

    /**
     * Ids are strings, so "10" is a different value from "1" followed by "0". Adding ids needs no
     * change to their type.
     */
    @ServiceTechnicalErrorCodeClassId
    String CLASS_ID_FOR_SERVICE_PROPERTIES_MANAGER_IMPL = "10";

    @ServiceTechnicalErrorCodeClassId
    String CLASS_ID_FOR_REGISTRATION_TOKEN_MANAGER_IMPL = "11";

    @ServiceTechnicalErrorCodeClassId
    String CLASS_ID_FOR_CALLBACK_MANAGER_IMPL = "12";

    @ServiceTechnicalErrorCodeClassId
    String CLASS_ID_FOR_PUSH_NOTIFICATION_TOKEN_MANAGER_IMPL = "13";

    @ServiceTechnicalErrorCodeClassId
    String CLASS_ID_FOR_UPDATE_DEVICE_MANAGER_IMPL = "14";

    @ServiceTechnicalErrorCodeClassId
    String CLASS_ID_FOR_DEVICE_ATTESTATION_MANAGER_IMPL = "15";

    @ServiceTechnicalErrorCodeClassId
    String CLASS_ID_FOR_SYS_INTEGRITY_WORKER_IMPL = "16";

    // Component ID of the Smart-ID Service
    String COMPONENT_ID_FOR_SERVICE = "1";
}
