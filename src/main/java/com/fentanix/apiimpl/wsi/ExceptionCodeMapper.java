/*
 * Turns an internal exception code into the fault name reported to WSI clients. A static table,
 * filled once when the class loads, holds the name for each mapped code, and toErrorNameString
 * looks the code up. For WSI versions up to 300, five of those names are replaced by SERVER_ERROR.
 * SERVER_ERROR is also the default for any code the table does not contain.
 */
package com.fentanix.apiimpl.wsi;

import com.fentanix.api.exception.ExceptionCode;

import java.util.HashMap;

/**
 * Static class to map our exception codes into WSI strings for fault reporting.
 * For WSI versions up to 3.0 (see uses of pWsiVer), these names are reported as SERVER_ERROR instead:
 *   OBJECT_REFERENCED -> SERVER_ERROR
 *   OBJECT_REFERENCES_OTHERS -> SERVER_ERROR
 *   OBJECT_MODIFIED -> SERVER_ERROR
 *   OBJECT_NOT_LOCKED -> SERVER_ERROR
 *   RESERVATION_EXISTS  -> SERVER_ERROR
 */

public class ExceptionCodeMapper
{    
    /**
     * Raw map from ExceptionCode to fault-name String. In this class it is written only by the
     * static block below, so lookups see a table that stops changing once the class is
     * initialized.
     */
    private static HashMap exceptionToString = new HashMap();
    
	// init table mapping 
	static
	{
        // Many codes share one fault name, so a client cannot always recover the exact code; here
        // a JNDI error is reported as AUTHENTICATION_FAILURE.
        exceptionToString.put(ExceptionCode.API_UNEXPECTED_JNDI_ERROR, "AUTHENTICATION_FAILURE");
        // Most DB_ codes collapse to DATABASE_ERROR. The exceptions are DB_BAD_DATATYPE, which
        // gives BAD_OBJECT, and DB_NOT_UNIQUE, which gives NOT_UNIQUE, the same name as
        // E_NOT_UNIQUE.
        exceptionToString.put(ExceptionCode.DB_BAD_BATCH_RESULT, "DATABASE_ERROR");
        exceptionToString.put(ExceptionCode.DB_BAD_DATABASE_VENDOR, "DATABASE_ERROR");
        exceptionToString.put(ExceptionCode.DB_BAD_DATATYPE, "BAD_OBJECT");
        exceptionToString.put(ExceptionCode.DB_BAD_INPUT_BINDING_INDEX, "DATABASE_ERROR");
        exceptionToString.put(ExceptionCode.DB_BAD_OUTPUT_BINDING_TYPE, "DATABASE_ERROR");
        exceptionToString.put(ExceptionCode.DB_CANT_EXTRACT_CONNECTION_PARAMETERS, "DATABASE_ERROR");
        exceptionToString.put(ExceptionCode.DB_COLUMN_DOES_NOT_EXIST, "DATABASE_ERROR");
        exceptionToString.put(ExceptionCode.DB_CONNECTION_REESTABLISHED, "DATABASE_ERROR");
        exceptionToString.put(ExceptionCode.DB_ERROR, "DATABASE_ERROR");
        exceptionToString.put(ExceptionCode.DB_FINISH_EXECUTE, "DATABASE_ERROR");
        exceptionToString.put(ExceptionCode.DB_INVALID_EXECUTION, "DATABASE_ERROR");
        exceptionToString.put(ExceptionCode.DB_INVALID_STATEMENT, "DATABASE_ERROR");
        exceptionToString.put(ExceptionCode.DB_NOTHING_TO_INSERT, "DATABASE_ERROR");
        exceptionToString.put(ExceptionCode.DB_NOT_UNIQUE, "NOT_UNIQUE");
        exceptionToString.put(ExceptionCode.DB_NO_COUNT_IN_RESULT, "DATABASE_ERROR");
        exceptionToString.put(ExceptionCode.DB_NO_INSERT_TABLE, "DATABASE_ERROR");
        exceptionToString.put(ExceptionCode.DB_NO_RESULT, "DATABASE_ERROR");
        exceptionToString.put(ExceptionCode.DB_OBJECT_DOES_NOT_EXIST, "DATABASE_ERROR");
        exceptionToString.put(ExceptionCode.DB_OUT_OF_MEMORY, "DATABASE_ERROR");
        exceptionToString.put(ExceptionCode.DB_SEQUENCE_EXHAUSTED, "DATABASE_ERROR");
        exceptionToString.put(ExceptionCode.DB_ROWLENGTH_LIMIT_EXCEEDED, "DATABASE_ERROR");
        exceptionToString.put(ExceptionCode.DB_TABLE_DOES_NOT_EXIST, "DATABASE_ERROR");
        exceptionToString.put(ExceptionCode.DB_UNABLE_TO_ALTER_COLUMN, "DATABASE_ERROR");
        exceptionToString.put(ExceptionCode.DB_UNEXPECTED_SQL_RESULT, "DATABASE_ERROR");
        exceptionToString.put(ExceptionCode.DB_NO_TABLESPACE_VERSIONS, "DATABASE_ERROR");
        // E_ codes mostly map to their own name without the prefix. Argument and id problems
        // become INVALID_REQUEST, E_METHOD_NOT_IMPLEMENTED and E_OBJECT_NOT_LOCKABLE become
        // NOT_SUPPORTED, and E_NOT_AUTHENTICATED becomes AUTHENTICATION_FAILURE.
        exceptionToString.put(ExceptionCode.E_ACCESS_DENIED, "ACCESS_DENIED");
        exceptionToString.put(ExceptionCode.E_BAD_CLASSID, "BAD_CLASSID");
        exceptionToString.put(ExceptionCode.E_BAD_INDEX, "BAD_INDEX");
        exceptionToString.put(ExceptionCode.E_BAD_OBJECT, "BAD_OBJECT");
        exceptionToString.put(ExceptionCode.E_BAD_PROPERTYID, "BAD_PROPERTYID");
        exceptionToString.put(ExceptionCode.E_BAD_VALUE, "BAD_VALUE");
        exceptionToString.put(ExceptionCode.E_CONSTRAINT_VIOLATED, "CONSTRAINT_VIOLATED");
        exceptionToString.put(ExceptionCode.E_DATABASE_ERROR, "DATABASE_ERROR");
        exceptionToString.put(ExceptionCode.E_DATABASE_FULL, "DATABASE_FULL");
        exceptionToString.put(ExceptionCode.E_DATATYPE_MISMATCH, "DATATYPE_MISMATCH");
        exceptionToString.put(ExceptionCode.E_DEADLOCK_ERROR, "DEADLOCK_ERROR");
        exceptionToString.put(ExceptionCode.E_HEAP_FAILURE, "HEAP_FAILURE");
        exceptionToString.put(ExceptionCode.E_INVALID_ARGUMENT, "INVALID_REQUEST");
        exceptionToString.put(ExceptionCode.E_INVALID_ENUM_VALUE, "INVALID_REQUEST");
        exceptionToString.put(ExceptionCode.E_INVALID_ID, "INVALID_REQUEST");
        exceptionToString.put(ExceptionCode.E_INVALID_REQUEST, "INVALID_REQUEST");
        exceptionToString.put(ExceptionCode.E_METHOD_NOT_IMPLEMENTED, "NOT_SUPPORTED");
        exceptionToString.put(ExceptionCode.E_NOT_AUTHENTICATED, "AUTHENTICATION_FAILURE");
        exceptionToString.put(ExceptionCode.E_NOT_SUPPORTED, "NOT_SUPPORTED");
        exceptionToString.put(ExceptionCode.E_NOT_UNIQUE, "NOT_UNIQUE");
        exceptionToString.put(ExceptionCode.E_NULL_ARGUMENT, "INVALID_REQUEST");
        exceptionToString.put(ExceptionCode.E_NULL_OR_INVALID_PARAM_VALUE, "INVALID_REQUEST");
        exceptionToString.put(ExceptionCode.E_OBJECT_DELETED, "OBJECT_DELETED");
        // This entry and E_OBJECT_NOT_LOCKED, E_OBJECT_REFERENCED, E_OBJECT_REFERENCES_OTHERS and
        // E_RESERVATION_EXISTS below give the names that toErrorNameString replaces with
        // SERVER_ERROR for versions up to 300.
        exceptionToString.put(ExceptionCode.E_OBJECT_MODIFIED, "OBJECT_MODIFIED");
        exceptionToString.put(ExceptionCode.E_OBJECT_NOT_FOUND, "OBJECT_NOT_FOUND");
        exceptionToString.put(ExceptionCode.E_OBJECT_NOT_LOCKABLE, "NOT_SUPPORTED");
        exceptionToString.put(ExceptionCode.E_OBJECT_NOT_LOCKED, "OBJECT_NOT_LOCKED");
        exceptionToString.put(ExceptionCode.E_OBJECT_REFERENCED, "OBJECT_REFERENCED");
        exceptionToString.put(ExceptionCode.E_OBJECT_REFERENCES_OTHERS, "OBJECT_REFERENCES_OTHERS");
        exceptionToString.put(ExceptionCode.E_REQUIRED_VALUE_ABSENT, "REQUIRED_VALUE_ABSENT");
        exceptionToString.put(ExceptionCode.E_RESERVATION_EXISTS, "RESERVATION_EXISTS");
        exceptionToString.put(ExceptionCode.E_TRANSACTION_TIMEOUT, "TRANSACTION_TIMEOUT");
        // Retrieval addressing and filter errors are reported as client request errors, while a
        // non-object result is reported as a type mismatch.
        exceptionToString.put(ExceptionCode.RETRIEVE_BAD_OBJECT_ADDRESS, "INVALID_REQUEST");
        exceptionToString.put(ExceptionCode.RETRIEVE_BAD_PROPERTY_FILTER_TYPE, "INVALID_REQUEST");
        exceptionToString.put(ExceptionCode.RETRIEVE_NOT_OBJECT, "DATATYPE_MISMATCH");
        // Anonymous access being refused and bad credentials both surface as
        // AUTHENTICATION_FAILURE, the same as E_NOT_AUTHENTICATED.
        exceptionToString.put(ExceptionCode.SECURITY_ANONYMOUS_DISALLOWED, "AUTHENTICATION_FAILURE");
        exceptionToString.put(ExceptionCode.SECURITY_INVALID_CREDENTIALS, "AUTHENTICATION_FAILURE");
        // A missing WSI value is reported with the same name as E_REQUIRED_VALUE_ABSENT.
        exceptionToString.put(ExceptionCode.TRANSPORT_WSI_VALUE_EXPECTED, "REQUIRED_VALUE_ABSENT");
	}
	    
	/**
	 * Return WSI string associated with given exception code. Returns SERVER_ERROR as default.
	 * @param ec exception code
	 * @param pWsiVer the WSI version detected.
	 * @return string corresponding to the given code, or SERVER_ERROR by default and for the names listed in the class comment up to version 3.0
	 */
	
	public static String toErrorNameString( ExceptionCode ec, int pWsiVer )
	{
		// The cast is needed because the map is raw. A code with no entry, including a null code,
		// gives null here and falls through to the default below.
		String ent = (String) exceptionToString.get(ec) ;
		// The check compares the looked-up name, not the code. For example, E_OBJECT_MODIFIED with
		// pWsiVer 300 ends as SERVER_ERROR, but with 301 it stays OBJECT_MODIFIED. An unmapped
		// code skips these string checks altogether.
		if ( (ent != null) && ( pWsiVer <= 300) )
		{
		    // see class comment.
		    if ( ent.equals( "OBJECT_REFERENCED" ))
		        ent = null;
		    else
		    if ( ent.equals( "OBJECT_REFERENCES_OTHERS" ))
		        ent = null;
		    else 
		    if ( ent.equals( "OBJECT_MODIFIED" ))
		        ent = null;
		    else
		    if ( ent.equals( "OBJECT_NOT_LOCKED" ))
		        ent = null;
		    else
		    if ( ent.equals( "RESERVATION_EXISTS" ))
		        ent = null;
		}
		// default for unmapped codes
		if (ent == null) ent =  "SERVER_ERROR";
		// The result is never null, because every path without a mapped name ends as SERVER_ERROR.
		return        ent;
	}
}
