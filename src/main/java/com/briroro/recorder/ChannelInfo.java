package com.briroro.recorder;

import com.google.gson.annotations.SerializedName;

/**
 * Several JSON keys differ from the field names: "_id", "display_name" and "stream_key".
 */
public class ChannelInfo {


	@SerializedName(a = "name")
	public String name;

	@SerializedName(a = "_id")
	public String id;

	@SerializedName(a = "display_name")
	public String displayName;

	@SerializedName(a = "url")
	public String url;

	@SerializedName(a = "logo")
	public String logo;

	@SerializedName(a = "stream_key")
	public String streamKey;

	@SerializedName(a = "email")
	public String email;

}
