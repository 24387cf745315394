package com.dralelix.sdk.core;

/**
 * Class to encapsulate error data delivery
 * 
 */

public class DQError extends Error {

	/**
	 * Needed because Error is Serializable.
	 */
	private static final long serialVersionUID = 7789032102454303345L;
	
	/**
	 * Timeout error (i.e the requested resource couldn't be obtained in a predefined timeout period)
	 */
	public static final int E_TIMEOUT = 1;
	/**
	 * Unsupported feature error
	 */
	public static final int E_UNSUPPORTED = 2;
	/**
	 * Not enabled feature error
	 */
	public static final int E_NOTENABLED = 3;
	/**
	 * Bonding error.
	 */
	public static final int E_BOND_ERROR = 4;
	/**
	 * Generic error (could not encapsulate error in other fields or in unapplicable) 
	 */
	public static final int E_GENERIC = Integer.MAX_VALUE;
	
	/**
	 * The identificative code of this error
	 */
	public final int code;
	
	/**
	 * A textual description of the error encountered, eventually formatted to clarify what is going on
	 */
	public final String description;
	
	/**
	 * With no text, description is only the default for the code, e.g. "Bonding Error" for
	 * E_BOND_ERROR.
	 */
	public DQError(int code) {
		this(code, null);
	}
	
	/**
	 * 
	 * Constructs a new DQError object with a error code indicating a generic error and providing a description.
	 * 
	 * @param description a textual description for the error encountered.
	 */
	public DQError(String description) { this(E_GENERIC, description); }
	
	/**
	 * Constructs a new DQError object with a specific error code and a description to clarify things.
	 * 
	 * @param code the error code as provided in {@link DQError} static fields code.
	 * @param description a textual description for the error encountered. If the description supplied is <b>null</b> or <b>empty</b>
	 * the description will default to a generic one dependent of the specific error type. If the error type is {@link DQError#E_GENERIC},
	 * this will simply result in the message "Generic error".
	 */
	public DQError(int code, String description) {
		
		this.code = code;
		
		String defaultDesc;

		switch(code) {
			case E_TIMEOUT: defaultDesc = "Timeout"; break;
			case E_UNSUPPORTED: defaultDesc = "Unsupported Feature"; break;
			case E_NOTENABLED: defaultDesc = "Feature not enabled"; break;
			case E_BOND_ERROR: defaultDesc = "Bonding Error"; break;
			case E_GENERIC: defaultDesc = "Generic error"; break;
			// Codes not listed above keep their value in code but get the text "Unknown error".
			default: defaultDesc = "Unknown error";
		}
		
		// For example, (E_TIMEOUT, "Requesting info for serial X") gives "Timeout: Requesting info
		// for serial X", while a null or empty text gives just "Timeout".
		this.description = ((description != null) && (description.length()!=0))? defaultDesc+": "+description :defaultDesc;
		
	}
	
	/**
	 * CoreLogic uses this to decide whether a hardware error is also reported as a failed object
	 * connection.
	 */
	public boolean isBondingError() {
		return code == E_BOND_ERROR;
	}

}
