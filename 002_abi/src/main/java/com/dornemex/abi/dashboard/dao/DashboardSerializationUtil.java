/*
 * Converts a DashboardModel to bytes and back by reflectively calling static methods named toBytes
 * and toModel on DashboardModelFactory through QingClassLoader.invokeInStaticMethod, passing this
 * class's own class loader. Both methods map failures the same way. A
 * PersistentModelParseException from the call is rethrown as is. A
 * QingEnctryptDataLicenseException becomes an EncryptedLicenseCheckException carrying only its
 * message. Any other Throwable, Errors included, is wrapped as a parse error.
 */
package com.dornemex.abi.dashboard.dao;

import com.dornemex.abi.common.secret.QingClassLoader;
import com.dornemex.abi.dashboard.exception.PersistentModelParseException;
import com.dornemex.abi.dashboard.model.DashboardModel;
import com.dornemex.abi.filesystem.exception.QingEnctryptDataLicenseException;
import com.dornemex.abi.manage.exception.EncryptedLicenseCheckException;

import java.io.InputStream;

/**
 * DashboardModel与value之间的转化工具
 */
public class DashboardSerializationUtil {

    /**
     * Each array must match the target method's parameter list in order, and the Object arrays
     * passed alongside follow the same order.
     */
    private static final Class<?>[] TOBYTES_PARAMTYPES = { DashboardModel.class, InputStream.class, InputStream.class };
    private static final Class<?>[] TOMODEL_PARAMTYPES = { InputStream.class };

    /**
     * DashboardModel --> excemple.dshb
     * 
     * @param model
     * @param originalStream
     * @param dbStream
     * @return
     * @throws PersistentModelParseException
     * @throws EncryptedLicenseCheckException 
     */
    public static byte[] toBytes(DashboardModel model, InputStream originalStream, InputStream dbStream)
            throws PersistentModelParseException, EncryptedLicenseCheckException {
        // The loader is passed to invokeInStaticMethod together with the factory class name,
        // method name and parameter types.
        ClassLoader classLoader = DashboardSerializationUtil.class.getClassLoader();
        try {
            byte[] bytes = (byte[]) QingClassLoader.invokeInStaticMethod(classLoader,
                    "com.dornemex.abi.dashboard.model.DashboardModelFactory", "toBytes", TOBYTES_PARAMTYPES,
                    new Object[] { model, originalStream, dbStream });
            return bytes;
        } catch (PersistentModelParseException e) {
            throw e;
        } catch (QingEnctryptDataLicenseException e) {
           throw new EncryptedLicenseCheckException(e.getMessage());
        } catch (Throwable e) {
            throw PersistentModelParseException.createParseError(e, e.getMessage());
        }

    }

    /**
     * excemple.dshb -->DashboardModel
     * 
     * @param dbStream
     * @return
     * @throws PersistentModelParseException
     * @throws EncryptedLicenseCheckException 
     */
    public static DashboardModel toModel(InputStream dbStream) throws PersistentModelParseException, EncryptedLicenseCheckException {
        DashboardModel model;
        ClassLoader classLoader = DashboardSerializationUtil.class.getClassLoader();
        try {
            // Same lookup as toBytes with a single stream parameter; the result is cast to
            // DashboardModel.
            model = (DashboardModel) QingClassLoader.invokeInStaticMethod(classLoader,
                    "com.dornemex.abi.dashboard.model.DashboardModelFactory", "toModel", TOMODEL_PARAMTYPES,
                    new Object[] { dbStream });
            return model;
        } catch (PersistentModelParseException e) {
            throw e;
        } catch (QingEnctryptDataLicenseException e) {
            throw new EncryptedLicenseCheckException(e.getMessage());
        } catch (Throwable e) {
            throw PersistentModelParseException.createParseError(e, e.getMessage());
        }
    }
}
