/*
 * Defines the integer error codes that the resource and resource-directory exceptions in this
 * package hand to their base constructors; being package-private, it is visible only inside this
 * package. Specific failures use codes 1030001 to 1030011, and wrapped unexpected errors use
 * 1039000 or 1040000.
 */
package com.dornemex.abi.resource.exception;

class ErrorCode {
	public static final int RESOURCE_DUPLICATE_NAME = 1030001;
	public static final int RESOURCE_NOT_FOUND = 1030002;
	public static final int RESOURCE_NO_DATASOURCE = 1030010;
	public static final int RESOURCE_NO_DATASOURCE_FOR_ANALYSIS = 1030011;
	public static final int RESOURCE_DIRECTORY_NOT_FOUND = 1030003;
	public static final int RESOURCE_DIRECTORY_NAME_DUPLICATE = 1030004;
	public static final int RESOURCE_DIRECTORY_NO_PERMISSION = 1030005;
	public static final int RESOURCE_DIRECTORY_DEPTH_EXCEEDED = 1030006;
	public static final int RESOURCE_DIRECTORY_HAS_RESOURCES = 1030007;

	public static final int RESOURCE_PROGRAM_EXCEPTION = 1039000;
	public static final int RESOURCE_DIRECTORY_PROGRAM_EXCEPTION = 1040000;



}
