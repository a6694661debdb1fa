/*
 * Row holder filled by SceneGuideDao. Package and class names start as empty strings and type as
 * null until their setters run, and only type has a getter.
 */
package com.briroro.recorder;

public class SceneGuideRecord {
	private String packageName = "";
	private String className = "";
	private int recordId;
	private String type;

	public void setRecordId(int recordId) {
		this.recordId = recordId;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
