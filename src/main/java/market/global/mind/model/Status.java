/*
 * Result status read from code and message properties; the checks below compare the code
 * case-insensitively, so "OK" and "ok" both count as success.
 */
package market.global.mind.model;

public class Status extends BaseModel {
	private String code = "";
	private String message = "";
	
	@Override
	public void setProperty(String property, String value) throws Exception {
		if (property.equals("code")) {
			this.code = value;
		} else if (property.equals("message")) {
			this.message = value;
		} else {
			super.setProperty(property, value);
		}
	}

	public String toString() {
		return this.code + " (" + this.message + ")";
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isOK() {
		return "ok".equalsIgnoreCase(this.code);
	}
	
	public boolean isError() {
		return "error".equalsIgnoreCase(this.code);
	}
	
	/**
	 * "not_synchronized" is a code of its own, distinct from both success and error.
	 */
	public boolean isNotSynchronized() {
		return "not_synchronized".equalsIgnoreCase(this.code);
	}
	
}
