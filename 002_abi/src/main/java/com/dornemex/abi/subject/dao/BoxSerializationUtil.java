/*
 * Converts a Box to bytes and back by calling the static toBytes and toModel methods of
 * BoxModelFactory, which are looked up by class and method name through QingClassLoader using this
 * class's own class loader. Both methods handle errors the same way: a
 * QingEnctryptDataLicenseException becomes an EncryptedLicenseCheckException, the method's own
 * declared exception is rethrown unchanged, and any other Throwable is wrapped in that declared
 * exception with its cause kept.
 */
package com.dornemex.abi.subject.dao;

import com.dornemex.abi.common.secret.QingClassLoader;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.data.exception.ModelPersistenceException;
import com.dornemex.abi.data.model.designtime.Box;
import com.dornemex.abi.filesystem.exception.QingEnctryptDataLicenseException;
import com.dornemex.abi.manage.exception.EncryptedLicenseCheckException;

import java.io.InputStream;

public class BoxSerializationUtil {
	
	/**
	 * The lookup by name needs exactly these types in this order, and they must line up with the
	 * argument array built in toBytes.
	 */
	private static final Class[] TOBYTES_PARAMTYPES = new Class[] {Box.class, InputStream.class, InputStream.class};
	
	/**
	 * Boolean.TYPE is the primitive boolean class, so the target must take a primitive boolean;
	 * the autoboxed argument in the Object array is unboxed when the method is invoked.
	 */
	private static final Class[] TOMODEL_PARAMTYPES = new Class[] {InputStream.class, Boolean.TYPE};
	
	public static byte[] toBytes(Box model, InputStream boxStream, InputStream table2DataSourceMapStream) throws ModelPersistenceException, EncryptedLicenseCheckException {
		ClassLoader classloader = BoxSerializationUtil.class.getClassLoader();
		try {
			return (byte[]) QingClassLoader.invokeInStaticMethod(classloader, 
					"com.dornemex.abi.data.model.designtime.BoxModelFactory", 
					"toBytes", TOBYTES_PARAMTYPES, 
					new Object[]{model, boxStream, table2DataSourceMapStream});
		} catch (QingEnctryptDataLicenseException e) {
			// Only the message is carried over; the original exception is not attached as a cause.
			throw new EncryptedLicenseCheckException(e.getMessage());
		} catch (ModelPersistenceException e) {
			// Caught before Throwable so an existing ModelPersistenceException is not wrapped a
			// second time.
			throw e;
		} catch (Throwable e) {
			throw new  ModelPersistenceException(e.getMessage(), e);
		}
	}
	
	public static Box toModel(InputStream stream, boolean isRemoveUnknownSourceNames) throws ModelParseException, EncryptedLicenseCheckException {
		ClassLoader classloader = BoxSerializationUtil.class.getClassLoader();
		try {
			return (Box) QingClassLoader.invokeInStaticMethod(classloader, 
					"com.dornemex.abi.data.model.designtime.BoxModelFactory", 
					"toModel", TOMODEL_PARAMTYPES, 
					new Object[]{stream, isRemoveUnknownSourceNames});
		} catch (QingEnctryptDataLicenseException e) {
			throw new EncryptedLicenseCheckException(e.getMessage());
		} catch (ModelParseException e) {
			// Caught before Throwable so an existing ModelParseException is not wrapped a second
			// time.
			throw e;
		} catch (Throwable e) {
			throw new ModelParseException(e.getMessage(), e);
		}
	}
}
