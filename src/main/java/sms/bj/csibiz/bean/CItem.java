package sms.bj.csibiz.bean;

/**
 * A spinner entry: the id is sent, the value is shown.
 */
public class CItem {
	private String id;
	private String value;

	public CItem(String id, String value) {
		this.id = id;
		this.value = value;
	}

	public String getID() {
		return id;
	}

	@Override
	public String toString() {
		return value;
	}
}
