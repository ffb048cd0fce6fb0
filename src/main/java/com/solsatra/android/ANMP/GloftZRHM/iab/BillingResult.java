/*
 * Pairs a billing response code with a readable message built from GMPUtils' description of that
 * code; code 0 is success, 7 is cancelled, and every other code is a failure.
 */
package com.solsatra.android.ANMP.GloftZRHM.iab;

public class BillingResult {
	
	int code;
	String message;
	
	public BillingResult(int responseCode, String message) {
		this.code = responseCode;
		// A null or whitespace-only message becomes the description alone; otherwise "timeout"
		// with code 7 becomes "timeout (response: " plus the description of 7 plus ")".
		if(message == null || message.trim().length() == 0 )
			this.message = GMPUtils.getInstance().getResponseDescription(responseCode);
		else
			this.message = message + " (response: " + GMPUtils.getInstance().getResponseDescription(responseCode) + ")";
	}
	
	public int getCode() { 
		return code; 
	}
	
	public String getMessage() { 
		return message; 
	}
	
	public boolean isSuccess() { 
		return code == 0; 
	}
	
	public boolean isFailure() { 
		return !isSuccess(); 
	}
	
	public boolean isCancelled() { 
		return code == 7; 
	}
	
	@Override
	public String toString() { 
		return "GMPResult: " + getMessage(); 
	}
}
