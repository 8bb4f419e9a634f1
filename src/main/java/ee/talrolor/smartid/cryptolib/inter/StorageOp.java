package ee.talrolor.smartid.cryptolib.inter;

import ee.talrolor.smartid.cryptolib.dto.CryptoRuntimeException;
import ee.talrolor.smartid.cryptolib.dto.StorageException;

import java.lang.reflect.Type;

/**
 * Defines interface to persistent storage operations.
 */
public interface StorageOp {
    /**
     * Reads data stored under given key from datastore.
     *
     * @param key              Used as a reference for reading data
     * @param genericReturnType Type of returned object
     *
     * @return Returns instance of requested type
     *
     * @throws CryptoRuntimeException Indicates retrieval errors
     */
    <T> T retrieveData(String key, Type genericReturnType) throws CryptoRuntimeException;

    /**
     * Stores given object to datastore under given key.
     *
     * @param key         Used as a reference for data
     * @param objectToBeStored Object which should be stored
     *
     * @throws StorageException            Indicates storage errors
     */
    void storeData(String key, Object objectToBeStored) throws StorageException;

    /**
     * Removes data stored under given the key.
     *
     * @param key Reference to stored data
     *
     * @throws StorageException            Indicates storage errors
     */
    void removeData(String key) throws StorageException;
}
